package com.lanrovia.mobile.android.domain;

/**
 * The provider a radio station comes from.
 */
public class RadioProvider {
}

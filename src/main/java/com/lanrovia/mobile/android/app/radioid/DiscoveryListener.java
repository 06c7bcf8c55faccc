/*
 * Callback through which a station list reports the station the user picked.
 */
package com.lanrovia.mobile.android.app.radioid;

interface DiscoveryListener {

    void onRadioStationChanged(RadioStation station);

}

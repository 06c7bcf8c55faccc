/*
 * Pager adapter for two fixed tabs, player and discovery, kept by position. The constructor fills
 * both entries with new fragments, so getCount is 2 and titles are available at once.
 * instantiateItem then replaces each entry with the fragment the FragmentManager returned, which
 * may be a restored instance, so getItem and the titles refer to the live fragment.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Resources resources;

    /**
     * Insertion-ordered and keyed by position; getCount returns its size, so only positions 0 and
     * 1 exist.
     */
    private final Map<Integer, Tab> tabs = new LinkedHashMap<Integer, Tab>();

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.resources = context.getResources();
        this.tabs.put(0, createTab(0, null));
        this.tabs.put(1, createTab(1, null));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // For positions other than 0 and 1, createTab returns null and the map is left unchanged.
        Tab tab = createTab(position, fragment);
        if (tab != null) {
            tabs.put(position, tab);
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for any position outside 0 and 1.
        Tab tab = tabs.get(position);
        return tab != null ? tab.fragment : null;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Tab tab = tabs.get(position);
        return tab != null ? tab.name : null;
    }

    /**
     * A null fragment gets a fresh instance; otherwise the given fragment is wrapped. The title
     * comes from string resources.
     */
    private Tab createTab(int position, Fragment fragment) {
        switch (position) {
            case 0:
                return new Tab(resources.getString(R.string.tab_title_player),
                               fragment == null ? new PlayerFragment() : fragment);
            case 1:
                return new Tab(resources.getString(R.string.tab_title_discovery),
                               fragment == null ? new DiscoveryFragment() : fragment);
            default:
                return null;
        }
    }

    private class Tab {
        private final String name;
        private final Fragment fragment;

        private Tab(String name, Fragment fragment) {
            this.name = name;
            this.fragment = fragment;
        }
    }

}

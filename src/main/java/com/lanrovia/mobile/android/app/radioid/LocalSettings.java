/*
 * Persists the last listened radio station in shared preferences by storing only its id and
 * resolving it back to a station through the radio station service; both accessors are
 * synchronized on the instance.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.content.SharedPreferences;

import org.apache.commons.lang3.Validate;

class LocalSettings {

    private static final String LAST_LISTENED_RADIO_STATION_ID_SETTINGS_KEY = "radioStation.lastListened";

    private final SharedPreferences preferences;

    private final RadioStationService radioStationService;

    public LocalSettings(SharedPreferences preferences, RadioStationService radioStationService) {
        Validate.notNull(preferences, "Preferences not provided");
        Validate.notNull(radioStationService, "Radio station service not provided");

        this.preferences = preferences;

        this.radioStationService = radioStationService;
    }

    synchronized RadioStation getRadioStation() {
        // With no stored id the lookup uses 0; what that yields is up to the station service.
        int radioStationId = preferences.getInt(LAST_LISTENED_RADIO_STATION_ID_SETTINGS_KEY, 0);
        return radioStationService.getRadioStation(radioStationId);
    }

    /**
     * The station must be non-null, since its id is read directly.
     */
    synchronized void setRadioStation(RadioStation station) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LAST_LISTENED_RADIO_STATION_ID_SETTINGS_KEY, station.getId());
        // apply() makes the value visible to reads at once but writes it to disk asynchronously.
        editor.apply();
    }

}

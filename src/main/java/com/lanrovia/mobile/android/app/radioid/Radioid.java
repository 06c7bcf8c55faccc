/*
 * Application object that owns the audio manager, the selected radio station and some per-process
 * UI state, and hands them to activities through getRadioid. onCreate builds the settings from
 * private shared preferences and starts the TaskMonitor service. On API 14 to 20 it also registers
 * a screen-lock receiver. It then creates the audio manager once, with a track provider whose
 * next() builds a track from the current station's audio URL. Station changes go through
 * setRadioStation, which persists the choice and pushes the station name to the notification
 * service. Accessors synchronize on the application instance, and the analytics helpers lazily
 * create one tracker and swallow any failure.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanrovia.mobile.android.app.radioid.notification.NotificationManager;
import com.lanrovia.mobile.android.app.radioid.notification.NotificationService;
import com.lanrovia.mobile.android.app.radioid.notification.ScreenLockReceiver;
import com.lanrovia.mobile.android.audio.AudioManager;
import com.lanrovia.mobile.android.audio.AudioManagerRegistry;
import com.lanrovia.mobile.android.audio.Player;
import com.lanrovia.mobile.android.audio.PlayingTrack;
import com.lanrovia.mobile.android.audio.TrackLoadedEventListener;
import com.lanrovia.mobile.android.audio.TrackProvider;
import com.lanrovia.mobile.android.domain.Track;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.Collections;

public class Radioid extends AudioApplication {
    private static final Log log = LogFactory.getLog(Radioid.class);

    private AudioManager audioManager;
    private RadioStation radioStation;
    private boolean initialized;
    private int activeTab;

    private NotificationService service;

    private LocalSettings settings;

    /**
     * Guards the one-time setup in onCreate, so repeated calls do not start the service or
     * register the receiver again.
     */
    private boolean servicesInitialized;

    /**
     * Created lazily by getTracker and reused for every event afterwards.
     */
    private Tracker tracker;

    /**
     * Returns null in three cases: no activity, no application, or an application that is not a
     * Radioid, so every caller must null-check the result.
     */
    static Radioid getRadioid(Activity activity) {
        Radioid radioid = null;
        if (activity == null) {
            log.warn("Activity not provided");
            return null;
        }
        Application application = activity.getApplication();
        if (application == null) {
            log.warn("Application not available");
        } else {
            radioid = application instanceof Radioid ? (Radioid) application : null;
        }
        return radioid;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        // The preferences file is named after getName(), the runtime simple class name, so
        // renaming or subclassing the class points to a different file.
        SharedPreferences preferences = getSharedPreferences(getName(), MODE_PRIVATE);
        if (preferences != null) {
            // settings stays null if preferences are unavailable, yet restoring the last listened
            // station below dereferences it, so a null preferences object here fails later.
            settings = new LocalSettings(preferences, RadioStationService.getService());
        }
        if (!servicesInitialized) {
            startService(new Intent(this, TaskMonitor.class));
            // The receiver is registered only for API 14 through 20, the same range for which
            // IceCreamSandwichNotificationService reports support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                BroadcastReceiver broadcastReceiver = new ScreenLockReceiver(this);
                registerReceiver(broadcastReceiver, intentFilter);
            }
            if (audioManager == null) {
                // currentTrack is ignored, and radioStation is read when next() is called rather
                // than captured here, so a station chosen later is used on the next load.
                audioManager = AudioManagerRegistry.getAudioManager(this, new TrackProvider() {
                    @Override
                    public void next(PlayingTrack currentTrack, TrackLoadedEventListener trackLoadedEventListener) {
                        // Stream switching is delegated to the currently selected station
                        trackLoadedEventListener.onLoaded(new Track(1L, Radioid.this.radioStation.getAudioUrl(),
                                Radioid.this.radioStation.getName(), null, Collections.emptyList(), null, null,
                                new com.lanrovia.mobile.android.domain.RadioStation(1L, null, null, null, null, null,
                                        null, 0.0) {
                                    @Override
                                    public synchronized void shiftStreams() {
                                        Radioid.this.radioStation.shiftStreams();
                                    }
                                }));
                    }
                }, false);
                // The station is assigned directly rather than through setRadioStation, so at
                // startup nothing is persisted and the notification title is not updated.
                RadioStation lastListenedRadioStation = this.settings.getRadioStation();
                if (lastListenedRadioStation == null) {
                    lastListenedRadioStation = RadioStationService.getService().getDefaultRadioStation();
                }
                this.radioStation = lastListenedRadioStation;
            }
            this.servicesInitialized = true;
        }
    }

    @Override
    public String getName() {
        // This name also serves as the fallback notification title when no station or track text
        // is set.
        return getClass().getSimpleName();
    }

    @Override
    public synchronized MediaSession getMediaSession() {
        // This depends on onCreate having created audioManager first.
        return audioManager.getMediaSession();
    }

    @Override
    public Class<? extends Activity> getMainActivityType() {
        return MainActivity.class;
    }

    @Override
    public int getLargeNotificationIconId() {
        return R.drawable.icon_notification_large;
    }

    @Override
    public int getSmallNotificationIconId() {
        return R.drawable.icon_notification_small;
    }

    @Override
    public NotificationService getNotificationService() {
        return NotificationManager.getNotificationService(this);
    }

    @Override
    public synchronized AudioManager getAudioManager() {
        return audioManager;
    }

    synchronized RadioStation getRadioStation() {
        return this.radioStation;
    }

    /**
     * A null station is rejected with a warning and the previous station stays. Otherwise the
     * station is stored, then persisted when settings exist, then set as the notification's
     * primary title.
     */
    synchronized void setRadioStation(RadioStation radioStation) {
        if (radioStation == null) {
            log.warn("Radio station cannot be changed to 'null'");
            return;
        }
        this.radioStation = radioStation;
        if (settings != null) {
            settings.setRadioStation(radioStation);
        }
        NotificationService notificationService = getNotificationService();
        if (notificationService == null) {
            log.warn("Cannot obtain notification service");
        } else {
            notificationService.setMediaSource(radioStation.getName());
        }
    }

    synchronized Player getPlayer() {
        return audioManager.getPlayer();
    }

    synchronized boolean isInitialized() {
        return this.initialized;
    }

    synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    synchronized int getActiveTab() {
        return this.activeTab;
    }

    synchronized void setActiveTab(int activeTab) {
        this.activeTab = activeTab;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. Advertising ID
     * collection is switched on when the tracker is created.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /**
     * The label is the current station's name, or null when no station is set. Throwable is caught
     * so analytics errors never reach the caller.
     */
    void logRadioStartedOrStoppedEvent() {
        try {
            RadioStation radioStation = getRadioStation();
            String label = radioStation != null ? radioStation.getName() : null;
            Tracker tracker = getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("radio").setAction("playOrPause").setLabel(label).build());
        } catch (Throwable throwable) {
            log.error(throwable);
        }
    }

    /**
     * This event uses the station passed in, not the stored one, so it can be logged before or
     * after setRadioStation.
     */
    void logRadioSelectedEvent(RadioStation radioStation) {
        try {
            String label = radioStation != null ? radioStation.getName() : null;
            Tracker tracker = getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("radio").setAction("select").setLabel(label).build());
        } catch (Throwable throwable) {
            log.error(throwable);
        }
    }
}

/*
 * Drives the Radioid application and its MainActivity through Robolectric, checking station
 * choice, tabs, playback, errors, ads, analytics and thumbnails. Tests that touch views first call
 * launch, which sets controller and activity and waits for the player tab to load; the other tests
 * work on the application, the station service or the player directly. Helpers read the screen by
 * resource ids, private fields via ReflectionHelpers, and tagged log output. The application
 * object and the station service are shared by all helpers within a test.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.lanrovia.mobile.android.AppTestCase;
import com.lanrovia.mobile.android.audio.AbstractPlayerEventsListener;
import com.lanrovia.mobile.android.audio.LollipopAudioManager;
import com.lanrovia.mobile.android.audio.Player;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.IcecastServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadioidTest extends AppTestCase {

    /**
     * The application Robolectric created for this test; the cast assumes the manifest names
     * Radioid.
     */
    private final Radioid radioid = (Radioid) RuntimeEnvironment.getApplication();

    /**
     * The singleton whose list order gives the positions used by tapRow and the highlight check.
     */
    private final RadioStationService service = RadioStationService.getService();

    /**
     * Both this and activity are null until launch runs, so view and the helpers built on it need
     * launch first.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity activity;

    /**
     * Launches the main screen and waits until the player tab's first start has loaded the station.
     */
    private void launch() throws Exception {
        // setup takes the activity through create, start, resume and visible, so its fragments and
        // views exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A play button at alpha 0.5 marks a loaded station; 0.05 marks one still pending, as the
        // play-button test shows.
        await(() -> radioid.isInitialized() && view(R.id.play_button).getAlpha() == 0.5f);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ViewPager pager() {
        return (ViewPager) view(R.id.container);
    }

    private String playButton() {
        ImageView play = (ImageView) view(R.id.play_button);
        // The shadow records which resource made the drawable, so the result is an entry name such
        // as "button_play" or "button_pause".
        return activity.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private void tapRow(RadioStation station) {
        ListView list = (ListView) view(R.id.radio_stations);
        // A fresh row is made for the station's index in the service list and clicked, which only
        // works if the adapter shows the stations in that same order.
        list.getAdapter().getView(service.getRadioStations().indexOf(station), null, list).performClick();
    }

    /**
     * The ads library logs each load, as a new request or as one joining the request in progress.
     */
    private static int adRequests() {
        // Counting pieces minus one counts matches: two matches give three pieces and 2; an empty
        // log gives one piece and 0. The -1 limit keeps trailing empty pieces so a match at the
        // very end still counts.
        return logs("Ads").split("Starting ad request|Loading already in progress", -1).length - 1;
    }

    /**
     * A station other than the active one, with several streams.
     */
    private RadioStation otherStation() {
        RadioStation active = radioid.getRadioStation();
        // If the active station has id 2 this picks 3, otherwise 2, so the result never equals the
        // active one.
        return service.getRadioStation(active.getId() == 2 ? 3 : 2);
    }

    @Test
    public void startRestoresTheLastStationElsePicksOneAndStartsItsServices() throws Exception {
        assertTrue(service.getRadioStations().contains(radioid.getRadioStation()));
        // The first service the application started must be TaskMonitor.
        assertEquals(TaskMonitor.class.getName(), shadowOf(radioid).getNextStartedService().getComponent().getClassName());
        assertTrue(radioid.getAudioManager() instanceof LollipopAudioManager);
        // Runs pending main-looper work so the binding to MediaService completes and the session
        // exists.
        device.idle();
        assertNotNull("MediaService bound", radioid.getMediaSession());

        // commit writes synchronously, so the second application reads id 36 in its onCreate.
        radioid.getSharedPreferences(radioid.getName(), Context.MODE_PRIVATE).edit().putInt("radioStation.lastListened", 36).commit();
        // A new Radioid on the test's base context shares its preferences, so its onCreate
        // restores the stored station.
        Radioid restarted = attach(new Radioid());
        restarted.onCreate();
        assertEquals("KDFC", restarted.getRadioStation().getName());
    }

    @Test
    public void settingsGiveBackTheStoredStationAndNullBeforeAny() {
        // A separate preferences file with nothing stored yet, so the first read gives null.
        LocalSettings settings = new LocalSettings(radioid.getSharedPreferences("settings", Context.MODE_PRIVATE), service);
        assertNull(settings.getRadioStation());
        settings.setRadioStation(service.getRadioStation(1));
        assertSame(service.getRadioStation(1), settings.getRadioStation());
    }

    @Test
    public void mainScreenHasThePlayerAndDiscoveryTabsAndKeepsTheActiveOne() throws Exception {
        launch();
        TabLayout tabs = (TabLayout) view(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Player", tabs.getTabAt(0).getText());
        assertEquals("Discovery", tabs.getTabAt(1).getText());

        // mPageTransformer is ViewPager's private field holding the transformer the activity
        // installed.
        ViewPager.PageTransformer transformer = ReflectionHelpers.getField(pager(), "mPageTransformer");
        assertTrue(transformer instanceof ZoomOutPageTransformer);
        View page = new View(activity);
        // At 0.5 the scale is max(0.85, 0.5) = 0.85, so the alpha is 0.5 + 0 / 0.15 * 0.5 = 0.5.
        transformer.transformPage(page, 0.5f);
        assertEquals(0.85f, page.getScaleX(), 0.001f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);
        transformer.transformPage(page, 0f);
        // At 0 the scale is max(0.85, 1) = 1 and the alpha is 0.5 + 0.15 / 0.15 * 0.5 = 1, so the
        // product is 1.
        assertEquals(1f, page.getScaleY() * page.getAlpha(), 0.001f);

        tabs.getTabAt(1).select();
        // Stopping the activity must record the selected tab in the application.
        controller.pause().stop();
        assertEquals(1, radioid.getActiveTab());
        // Moving the pager to the player tab before start shows that start restores the recorded
        // tab, 1.
        pager().setCurrentItem(0);
        controller.start();
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void discoveryListsAllStationsByNameAndHighlightsTheActiveOne() throws Exception {
        launch();
        ListView list = (ListView) view(R.id.radio_stations);
        assertEquals(50, list.getCount());
        // Each name must be strictly less than the next ignoring case, so the order is ascending
        // and no two names are equal.
        for (int position = 1; position < list.getCount(); position++) {
            RadioStation previous = (RadioStation) list.getItemAtPosition(position - 1);
            assertTrue(previous.getName().compareToIgnoreCase(((RadioStation) list.getItemAtPosition(position)).getName()) < 0);
        }

        int active = service.getRadioStations().indexOf(radioid.getRadioStation());
        // Checks the active row and one other: position 0, or 1 when the active one is at 0.
        for (int position : new int[]{active, active == 0 ? 1 : 0}) {
            View row = list.getAdapter().getView(position, null, list);
            RadioStation station = (RadioStation) list.getItemAtPosition(position);
            assertEquals(station.getName(), ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(station.getDescription(), ((TextView) row.findViewById(R.id.description)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
            int colour = position == active ? R.color.selectedRadioItemBackground : R.color.radioItemBackground;
            assertEquals(activity.getColor(colour), ((ColorDrawable) row.getBackground()).getColor());
        }
    }

    /**
     * Starts on the discovery tab so that the switch back to the player tab can be seen.
     */
    @Test
    public void choosingAStationStoresItRefreshesThePlayerAndShowsIt() throws Exception {
        launch();
        RadioStation chosen = otherStation();
        pager().setCurrentItem(1);
        tapRow(chosen);
        assertSame(chosen, radioid.getRadioStation());
        // The choice is stored under radioStation.lastListened in the preferences named after the
        // application.
        assertEquals(chosen.getId(), radioid.getSharedPreferences(radioid.getName(), Context.MODE_PRIVATE).getInt("radioStation.lastListened", 0));
        assertEquals(0, pager().getCurrentItem());
        assertEquals(chosen.getName(), ((TextView) view(R.id.radio_provider)).getText().toString());
        await(() -> playButton().equals("button_pause"));
        // The ad weight after one choice is 0.25.
        assertEquals(0.25f, (float) ReflectionHelpers.getField(activity, "adWeight"), 0.001f);

        // The active station again only switches tabs; null changes nothing.
        pager().setCurrentItem(1);
        // Called directly, as the adapter would on a tap, to test the repeated and the null
        // station cases.
        activity.onRadioStationChanged(chosen);
        // Real time lets a reload, if one were started, reach the pending alpha of 0.05; an
        // unchanged 0.5 shows none began.
        Thread.sleep(300);
        device.idle();
        assertEquals(0, pager().getCurrentItem());
        assertEquals("still playing, not reloaded", 0.5f, view(R.id.play_button).getAlpha(), 0f);
        pager().setCurrentItem(1);
        activity.onRadioStationChanged(null);
        assertSame(chosen, radioid.getRadioStation());
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void playerTabStartsTheStationOnFirstDrawAndOnlyRefreshesWhenRecreated() throws Exception {
        launch();
        assertEquals(radioid.getRadioStation().getName(), ((TextView) view(R.id.radio_provider)).getText().toString());
        assertTrue(((ImageView) view(R.id.radio_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("button_play", playButton());
        // The activity indicator is hidden once the station is loaded and not playing.
        assertEquals(0f, view(R.id.activity_indicator).getAlpha(), 0f);

        // Recreating must only refresh the player: SimplePlayer logs the refresh and the button
        // stays on play.
        controller.recreate();
        activity = controller.get();
        device.idle();
        assertTrue(logs("lanrovia.audio.SimplePlayer").contains("Refreshing: " + radioid.getRadioStation().getName()));
        assertEquals("button_play", playButton());
    }

    @Test
    public void playButtonPausesAndResumesTheRadioByReloadingIt() throws Exception {
        launch();
        view(R.id.play_button).performClick();
        // A paused radio reloads: pending first, faint with the activity indicator.
        await(() -> view(R.id.play_button).getAlpha() == 0.05f && view(R.id.activity_indicator).getAlpha() == 0.5f);
        await(() -> playButton().equals("button_pause") && view(R.id.play_button).getAlpha() == 0.5f);
        // The player's private wifi lock is held while the radio plays and released when it is
        // paused.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(radioid.getPlayer(), "wifiLock");
        assertTrue(wifiLock.isHeld());

        view(R.id.play_button).performClick();
        device.idle();
        assertEquals("button_play", playButton());
        assertFalse(wifiLock.isHeld());
        // A pause brings the ad weight to 0.3.
        assertEquals(0.3f, (float) ReflectionHelpers.getField(activity, "adWeight"), 0.001f);
    }

    @Test
    public void aPlayerErrorIsReportedShiftsTheStationToItsNextStreamAndRetriesWithGrowingDelays() throws Exception {
        // Station 2 is set without launching any screen, so only the application and its player
        // are involved.
        RadioStation station = service.getRadioStation(2);
        radioid.setRadioStation(station);
        Player player = radioid.getPlayer();
        List<String> errors = new CopyOnWriteArrayList<>();
        player.subscribe(new AbstractPlayerEventsListener() {
            @Override
            public void onErrorOccurred(String error) {
                errors.add(error);
            }
        });
        player.next(true);
        // Reading the private MediaPlayer lets the shadow fire error callbacks on it.
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        await(media::isPlaying);

        for (int error = 0; error < 4; error++) {
            // Four errors in a row, raised synchronously through the shadow, each reported to the
            // listener.
            shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        assertEquals(4, errors.size());
        for (int error = 0; error < 4; error++) {
            // The retry delay grows by 2 s per error and stops at 6: errors 0 to 3 give 2, 4, 6
            // and 6 s.
            assertTrue(errors.get(error), errors.get(error).endsWith(String.format("in %d s...", Math.min(2 * error + 2, 6))));
        }
        // The station's current stream after the errors is this one, not the one it started on.
        assertEquals("http://ice1.somafm.com/groovesalad-128-mp3", station.getAudioUrl());
        // A retry must reload the media player from the station's current stream and play it.
        await(() -> DataSource.toDataSource(station.getAudioUrl()).equals(shadowOf(media).getDataSource()) && media.isPlaying());
    }

    @Test
    public void aCompletedStreamMovesOn() throws Exception {
        launch();
        view(R.id.play_button).performClick();
        await(() -> playButton().equals("button_pause") && view(R.id.play_button).getAlpha() == 0.5f);
        // Ending the stream must make the player load again, passing through pending (0.05) back
        // to loaded (0.5).
        shadowOf((MediaPlayer) ReflectionHelpers.getField(radioid.getPlayer(), "mediaPlayer")).invokeCompletionListener();
        await(() -> view(R.id.play_button).getAlpha() == 0.05f);
        await(() -> view(R.id.play_button).getAlpha() == 0.5f);
        assertEquals("button_pause", playButton());
    }

    @Test
    public void theStreamTitleReachesThePlayerTabAndTheNotification() throws Exception {
        // Stream requests go through this server, which serves the title "Night Drive".
        new IcecastServer("Night Drive").becomeProxy();
        try {
            launch();
            view(R.id.play_button).performClick();
            await(() -> "Night Drive".equals(((TextView) view(R.id.radio_station)).getText().toString()));
            NotificationManager notifications = (NotificationManager) radioid.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 must carry the stream title as its text.
            assertEquals("Night Drive", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
        } finally {
            // Sets http.proxyPort in finally so the value applies even when an assertion fails.
            System.setProperty("http.proxyPort", "1");
        }
    }

    @Test
    public void analyticsEventsCarryTheRadioCategoryTheActionAndTheStationName() throws Exception {
        radioid.logRadioStartedOrStoppedEvent();
        radioid.logRadioSelectedEvent(service.getRadioStation(1));
        // GAv4 was made loggable at VERBOSE in install; each hit must name the action, the radio
        // category and the station.
        await(() -> logs("GAv4").contains("ea=playOrPause, ec=radio, el=" + radioid.getRadioStation().getName())
                && logs("GAv4").contains("ea=select, ec=radio, el=KFJC"));
    }

    @Test
    public void adWeightAddsUpAndIsKeptWhileNoAdIsLoadedAndAClosedAdLoadsTheNext() throws Exception {
        launch();
        activity.showAd(0.5f);
        // Weights add up while no ad is loaded: 0.5 + 0.6 = 1.1.
        activity.showAd(0.6f);
        assertEquals(1.1f, (float) ReflectionHelpers.getField(activity, "adWeight"), 0.001f);

        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        int requests = adRequests();
        // Closing an ad must start exactly one new ad request, as counted in the Ads log.
        ad.getAdListener().onAdClosed();
        assertEquals(requests + 1, adRequests());
    }

    @Test
    public void stationServiceFindsStationsByIdAndStationsRotateTheirStreams() {
        assertEquals("KFJC", service.getRadioStation(1).getName());
        // Id 22 has no station, so the lookup gives null.
        assertNull(service.getRadioStation(22));

        // Arrays.asList is fixed in size, so the station must keep its own copy to rotate.
        List<String> streams = Arrays.asList("a", "b", "c");
        RadioStation station = new RadioStation(99, "Test", R.drawable.kfjc, "", streams);
        assertEquals("a", station.getAudioUrl());
        station.shiftStreams();
        // shiftStreams moves the last URL to the front: a, b, c becomes c, a, b, then b, c, a.
        assertEquals("c", station.getAudioUrl());
        station.shiftStreams();
        assertEquals("b", station.getAudioUrl());
        // The given list is untouched by the rotations.
        assertEquals(Arrays.asList("a", "b", "c"), streams);
    }

    @Test
    public void thumbnailsAreDecodedAtThePowerOfTwoThatKeepsThemAboveTheTarget() {
        Bitmap full = BitmapManager.decodeSampledBitmapFromResource(radioid.getResources(), R.drawable.kfjc, 75, 75);
        Bitmap quarter = BitmapManager.decodeSampledBitmapFromResource(radioid.getResources(), R.drawable.kfjc, 30, 30);
        // Decoding for a 30-pixel target must sample four times as coarsely as for a 75-pixel one.
        assertEquals(4, full.getWidth() / quarter.getWidth());
    }
}

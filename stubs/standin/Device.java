/*
 * Device stand-in: the parts of Android's system that Robolectric leaves to its caller. It grants
 * the manifest's permissions as installing does; it plays stream addresses as live streams on
 * Robolectric's media player; it runs the services that the app starts (Robolectric only records
 * startService) and hands each start intent to the running instance, the bound one included; it
 * tells the running services that the task was removed; and it lets real time pass for the
 * player's threads with the main looper's clock. Not part of the app.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /**
     * Every stream address plays on Robolectric's media player as a live stream: it prepares,
     * plays and never completes, and reports no duration. The failing address, if any, fails with
     * a player error a second after it starts.
     */
    public static void liveStreams(String failingAddress) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300);
            live.duration = -1;
            if (source.equals(DataSource.toDataSource(failingAddress))) {
                live.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return live;
        });
    }

    private final Map<ComponentName, Service> startedServices = new LinkedHashMap<>();

    private int startId;

    /**
     * Grants the permissions that the manifest asks for, as installing the app does.
     */
    public void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every requested permission, unlike Android 6 and later, where dangerous
        // permissions are granted only when the user allows them at run time.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * The services running now: those that Robolectric bound and those that this device started.
     */
    public Map<ComponentName, Service> runningServices() {
        Map<ComponentName, Service> services = new LinkedHashMap<>(startedServices);
        Object shadowInstrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ComponentName, Object> records = ReflectionHelpers.getField(
                ReflectionHelpers.getField(shadowInstrumentation, "realBoundServices"), "records");
        for (Map.Entry<ComponentName, Object> record : records.entrySet()) {
            Service service = ReflectionHelpers.getField(record.getValue(), "service");
            if (service != null) {
                services.put(record.getKey(), service);
            }
        }
        return services;
    }

    /**
     * Hands the intent to the running service that it names, creating the service first if none
     * runs.
     */
    @SuppressWarnings("unchecked")
    public void startCommand(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Service service = runningServices().get(component);
        if (service == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            service = Robolectric.buildService(type, intent).create().get();
            startedServices.put(component, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs the main looper's due work, then the services started meanwhile.
     */
    public void idle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Robolectric records bound intents too, and those for other apps' services.
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                startCommand(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    public void removeTask() throws ClassNotFoundException {
        for (Service service : runningServices().values()) {
            // Passes a null intent, unlike Android, which passes the intent that started the
            // removed task.
            service.onTaskRemoved(null);
        }
        idle();
    }

    /**
     * Real time for the player's threads, and the main looper's clock with it.
     */
    public void waitFor(Duration duration) throws Exception {
        for (long step = 0; step < duration.toMillis(); step += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }
}

/*
 * The start: runs Radioid in Robolectric, which stands in for the device, as Android launches it
 * (the application from the manifest, then MainActivity created, started, resumed and drawn),
 * performs the steps given with -Dsteps in order, and prints what the screen shows after the
 * start and after each step. Stream addresses play as live streams on Robolectric's media player,
 * but for the one given with -Dfailing, which fails soon after it starts; titles come from the
 * Icecast stand-in (IcecastServer), with the title given with -Dtitle. Not a test: it asserts
 * nothing. Run it as the README says.
 */
package standin;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovia.mobile.android.app.radioid.MainActivity;
import com.lanrovia.mobile.android.app.radioid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioidStart {

    private final Device device = new Device();

    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity activity;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        new IcecastServer(System.getProperty("title", "")).becomeProxy();
        device.install();
        Device.liveStreams(System.getProperty("failing", ""));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.idle();
        show("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                perform(step.trim());
                device.idle();
                show(step.trim());
            }
        }
    }

    private void perform(String step) throws Exception {
        String verb = step.split(" ", 2)[0];
        String argument = step.substring(verb.length()).trim();
        switch (verb) {
            case "station":
                tapStation(argument);
                break;
            case "play":
                activity.findViewById(R.id.play_button).performClick();
                break;
            case "tab":
                tabs().getTabAt(argument.equals("discovery") ? 1 : 0).select();
                break;
            case "key":
                int keyCode = argument.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
                }
                break;
            case "notification":
                Notification notification = notification();
                // Always delivers the action's intent as a service start, unlike Android, which
                // sends a pending intent as the kind it was made for: activity, broadcast or
                // service.
                device.startCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
                break;
            case "focus":
                AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(
                        argument.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN);
                break;
            case "removetask":
                device.removeTask();
                break;
            case "wait":
                device.waitFor(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    private void tapStation(String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.radio_stations);
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemAtPosition(position).toString().equals(name)) {
                list.setSelection(position);
                device.idle();
                list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No station named " + name);
    }

    private TabLayout tabs() {
        return (TabLayout) activity.findViewById(R.id.tabs);
    }

    private Notification notification() {
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream().reduce((first, second) -> second).orElse(null);
    }

    private void show(String after) {
        StringBuilder screen = new StringBuilder("\n===== screen after: ").append(after).append('\n');
        int tab = tabs().getSelectedTabPosition();
        screen.append("tab: ").append(tabs().getTabAt(tab).getText()).append('\n');
        if (tab == 0) {
            ImageView play = (ImageView) activity.findViewById(R.id.play_button);
            int image = shadowOf(play.getDrawable()).getCreatedFromResId();
            screen.append("station: ").append(text(R.id.radio_provider)).append('\n')
                    .append("title: ").append(text(R.id.radio_station)).append('\n')
                    .append("play button: ").append(image > 0 ? app.getResources().getResourceEntryName(image) : "bitmap")
                    .append(play.getAlpha() < 0.1f ? ", faint" : "")
                    .append(activity.findViewById(R.id.activity_indicator).getAlpha() > 0 ? ", activity indicator showing" : "")
                    .append('\n');
        } else {
            ListView list = (ListView) activity.findViewById(R.id.radio_stations);
            int selected = app.getResources().getColor(R.color.selectedRadioItemBackground, null);
            for (int child = 0; child < list.getChildCount(); child++) {
                View row = list.getChildAt(child);
                boolean highlighted = ((ColorDrawable) row.getBackground()).getColor() == selected;
                screen.append(highlighted ? "  * " : "    ").append(((TextView) row.findViewById(R.id.title)).getText())
                        .append(" | ").append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
            }
        }
        Notification notification = notification();
        if (notification != null) {
            screen.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                screen.append(" [").append(action.title).append(']');
            }
            screen.append('\n');
        }
        System.out.println(screen);
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}

/*
 * Player page that shows the active station's name, current track title and image, and drives the
 * shared player. On the first layout pass it squares the image, fills the views from the Radioid
 * state and starts the player; a play button toggles pause and resume. Player events are mirrored
 * both to the on-screen controls and to the notification service, with view changes posted to the
 * UI thread. MainActivity calls refresh when the user picks another station.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrovia.mobile.android.app.radioid.notification.NotificationService;
import com.lanrovia.mobile.android.audio.AbstractPlayerEventsListener;
import com.lanrovia.mobile.android.audio.Player;
import com.lanrovia.mobile.android.audio.PlayerState;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class PlayerFragment extends Fragment {

    /**
     * Weight added to MainActivity's ad total per play or pause tap; about seven taps trigger an
     * ad.
     */
    private static final float PLAY_OR_PAUSE_AD_WEIGHT = 0.15f;

    protected final Log log = LogFactory.getLog(getClass());

    private TextView radioStationView;

    private TextView currentTrackView;

    private ProgressBar activityIndicator;

    private ImageView playView;

    private ImageView imageView;

    private Player player;

    private NotificationService notificationService;

    /**
     * Colors for the fade over the station image; only their alpha matters because the gradient is
     * drawn with DST_IN. Alpha rises from 0 at the edges to full at the middle.
     */
    private final int[] gradientValues = new int[]{0x00FFFFFF, 0x10FFFFFF, 0x20FFFFFF, 0x40FFFFFF, 0xFFFFFFFF, 0x40FFFFFF, 0x20FFFFFF, 0x10FFFFFF, 0x00FFFFFF};

    /**
     * Stop positions along the image height, paired index by index with gradientValues, so the
     * image is opaque only at half height and keeps about a quarter of its alpha (0x40) at 25% and
     * 75%.
     */
    private final float[] gradientOffsets = new float[]{0.0f, 0.15f, 0.2f, 0.25f, 0.5f, 0.75f, 0.8f, 0.85f, 1.0f};

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();
        Validate.notNull(activity, "Activity not available");

        final Radioid radioid = Radioid.getRadioid(activity);
        Validate.notNull(radioid, "Radioid not available");

        notificationService = radioid.getNotificationService();
        Validate.notNull(notificationService, "Notification service not found");

        final View rootView = inflater.inflate(R.layout.fragment_player, container, false);

        radioStationView = (TextView) rootView.findViewById(R.id.radio_provider);
        radioStationView.setSelected(true);

        currentTrackView = (TextView) rootView.findViewById(R.id.radio_station);
        currentTrackView.setSelected(true);

        imageView = (ImageView) rootView.findViewById(R.id.radio_image);
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this setup run only once, on the first draw
                // pass, when the width has been measured.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Set the image width and height to the same to get a square image.
                // The square size is the measured view width.
                int squareWidth = imageView.getMeasuredWidth();
                imageView.getLayoutParams().width = squareWidth;
                imageView.getLayoutParams().height = squareWidth;

                // Playback is only touched when the views could be filled. The first time,
                // next(false) is called; once Radioid is marked initialized, a recreated fragment
                // calls refresh on the player instead.
                if (refreshUI()) {
                    if (radioid.isInitialized()) {
                        player.refresh();
                    } else {
                        player.next(false);
                    }
                }

                // Set even when refreshUI fails, so a later fragment creation will not call
                // next(false) from here.
                radioid.setInitialized(true);

                return true;
            }
        });

        playView = (ImageView) rootView.findViewById(R.id.play_button);

        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad weight is added on every tap, whether the player paused or resumed.
                player.pauseOrResume();

                radioid.logRadioStartedOrStoppedEvent();

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showAd(PLAY_OR_PAUSE_AD_WEIGHT);
                }
            }
        });

        activityIndicator = (ProgressBar) rootView.findViewById(R.id.activity_indicator);

        player = radioid.getPlayer();
        player.subscribe(new AbstractPlayerEventsListener() {
            @Override
            public void onPlayerStateChanged(PlayerState previousState, final PlayerState newState) {
                // Player callbacks may come from another thread, so view changes are posted to the
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other state leaves the views as they are but still reaches the
                        // notification.
                        switch (newState) {
                            case Playing: {
                                playView.setImageResource(R.drawable.button_pause);
                                playView.setAlpha(0.5f);
                                activityIndicator.setAlpha(0);
                            }
                            break;
                            case Paused: {
                                playView.setImageResource(R.drawable.button_play);
                                playView.setAlpha(0.5f);
                                activityIndicator.setAlpha(0);
                            }
                            break;
                            case Pending: {
                                playView.setAlpha(0.05f);
                                activityIndicator.setAlpha(0.5f);
                            }
                            break;
                        }

                        notificationService.setState(newState);
                    }
                });
            }

            @Override
            public void onTitleChanged(final String title) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Blank titles and repeats of the shown title are ignored, so the
                        // notification only updates on a real change.
                        if (!StringUtils.isBlank(title) && !title.equals(currentTrackView.getText())) {
                            currentTrackView.setText(title);

                            notificationService.setTitle(title);
                        }
                    }
                });
            }

            @Override
            public void onPlayingCompleted() {
                // A finished stream moves straight on via next(false).
                player.next(false);
            }

            @Override
            public void onErrorOccurred(String errorMessage) {
                // An error shows the same look as Pending, a faded play button and a visible
                // spinner, and the notification gets Pending too.
                log.warn("Error occurred: %s", errorMessage);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playView.setAlpha(0.05f);
                        activityIndicator.setAlpha(0.5f);
                    }
                });

                notificationService.setState(PlayerState.Pending);
            }

            @Override
            public void onErrorReset(PlayerState previousState, PlayerState currentState) {
                // Recovery replays the normal state handling so the controls and notification show
                // the current state again.
                onPlayerStateChanged(previousState, currentState);
            }
        });

        return rootView;
    }

    /**
     * Called after the active station changes; it reloads the views and moves the player with
     * next(true), but only if the station could be found.
     */
    public void refresh() {
        if (refreshUI()) {
            player.next(true);
        }
    }

    /**
     * Returns false, leaving the views untouched, when Radioid or its station is missing.
     * Otherwise it shows the station name, clears the track title in both the view and the
     * notification, and replaces the image.
     */
    private boolean refreshUI() {
        Radioid radioid = Radioid.getRadioid(getActivity());
        if (radioid == null) {
            log.warn("Radioid not found");
            return false;
        }

        RadioStation radioStation = radioid.getRadioStation();
        if (radioStation == null) {
            log.warn("Cannot refresh player: Radio station not found");
            return false;
        }

        log.info("Radio station changed: %s", radioStation.getName());

        radioStationView.setText(radioStation.getName());
        currentTrackView.setText("");

        notificationService.setMediaSource(radioStation.getName());
        notificationService.setTitle("");

        Drawable drawable = imageView.getDrawable();

        Bitmap previousBitmap = null;
        if (drawable instanceof BitmapDrawable) {
            previousBitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        // Create a gradient on top of the image
        Bitmap newBitmap = BitmapFactory.decodeResource(getResources(), radioStation.getImageResourceId());

        int width = newBitmap.getWidth();
        int height = newBitmap.getHeight();

        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);

        canvas.drawBitmap(newBitmap, 0, 0, null);

        newBitmap.recycle();

        Paint paint = new Paint();
        // Equal x coordinates make the gradient run vertically from the top (offset 0) to the
        // bottom (offset 1) of the image.
        float startX = 0;
        float startY = 0;
        float endX = 0;
        float endY = height;
        LinearGradient shader = new LinearGradient(startX, startY, endX, endY, gradientValues, gradientOffsets, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // DST_IN keeps the image's colors and multiplies its alpha by the gradient's alpha, fading
        // the top and bottom to transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, 0, width, height, paint);

        newBitmap.recycle();

        imageView.setImageBitmap(targetBitmap);

        // The old bitmap is recycled only after the view holds the new one, so the view never
        // draws a recycled bitmap.
        if (previousBitmap != null) {
            previousBitmap.recycle();
        }

        return true;
    }
}

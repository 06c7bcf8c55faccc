/*
 * Drives the lock-screen controls of the IceCreamSandwich notification service, taken from the
 * AudioApplication, in response to screen and unlock broadcasts. The userWasPresent flag gates
 * both screen-off and screen-on handling. On screen-off the service locks its controls. On
 * screen-on a delayed refresh is scheduled and the flag is cleared, and only a user-present
 * broadcast sets it again. When the application has no notification service, or one of another
 * type, both actions do nothing.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

public class ScreenLockReceiver extends BroadcastReceiver {
    /**
     * Delay in milliseconds before the screen-on refresh restores the media state.
     */
    private static final long StateRevertDelay = 800;

    protected final Log log = LogFactory.getLog(getClass());

    private final AudioApplication audioApplication;
    /**
     * Starts true so that the first screen-off after creation is handled before any unlock has
     * been seen.
     */
    private boolean userWasPresent = true;

    public ScreenLockReceiver(AudioApplication application) {
        Validate.notNull(application, "Application not provided");
        this.audioApplication = application;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent == null) {
            log.warn("Intent is undefined");
            return;
        }
        String action = intent.getAction();
        log.debug("Received intent: %s (action = %s, extras = %s)", intent, action, intent.getExtras());
        if (action == null) {
            log.warn("Action is undefined");
            return;
        }
        // Any action other than these three falls through the switch and is ignored.
        switch (action) {
            case Intent.ACTION_USER_PRESENT:
                // Example sequence: unlock sets true, screen-off locks the controls, screen-on
                // schedules a refresh and clears the flag. A second screen-off or screen-on before
                // the next unlock is then skipped.
                userWasPresent = true;
                break;
            case Intent.ACTION_SCREEN_OFF:
                if (userWasPresent) {
                    IceCreamSandwichNotificationService iceCreamService = getNotificationService();
                    if (iceCreamService != null) {
                        iceCreamService.lockScreenControls();
                    }
                }
                break;
            case Intent.ACTION_SCREEN_ON:
                if (userWasPresent) {
                    final IceCreamSandwichNotificationService iceCreamService = getNotificationService();
                    if (iceCreamService != null) {
                        // The refresh runs 800 ms later on a new single-thread scheduler, off the
                        // broadcast thread; shut down at once, the scheduler still runs the refresh
                        // and then ends its thread.
                        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                log.info("Restoring correct media state...");
                                iceCreamService.refresh();
                            }
                        }, StateRevertDelay, TimeUnit.MILLISECONDS);
                        scheduler.shutdown();
                        // Cleared only when a refresh was actually scheduled, so a missing service
                        // leaves the flag true.
                        userWasPresent = false;
                    }
                }
        }
    }

    /**
     * Returns the application's service only when it is an IceCreamSandwichNotificationService. A
     * null or any other type is logged and yields null, so callers must null-check the result.
     */
    private IceCreamSandwichNotificationService getNotificationService() {
        NotificationService notificationService = audioApplication.getNotificationService();
        if (notificationService == null) {
            log.warn("Notification service is not found");
        } else if (!(notificationService instanceof IceCreamSandwichNotificationService)) {
            log.warn("Expected %s notification service, but received %s", IceCreamSandwichNotificationService.class, notificationService.getClass());
            notificationService = null;
        }
        return (IceCreamSandwichNotificationService) notificationService;
    }
}

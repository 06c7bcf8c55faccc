/*
 * Started service whose job is to react when the user removes the app's task: it resets the
 * Radioid notification service and then stops itself. Binding is refused.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanrovia.mobile.android.app.radioid.notification.NotificationService;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class TaskMonitor extends Service {
    protected final Log log = LogFactory.getLog(getClass());

    @Override
    public IBinder onBind(Intent intent) {
        log.info("Binding is not supported");
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log.warn("TaskMonitor is stopping as the application has finished");
        Context context = getApplicationContext();
        // If the context is not a Radioid, or no notification service exists, the method returns
        // before stopSelf, so the service keeps running.
        if (!(context instanceof Radioid)) {
            log.warn("Expected Radioid but received: %s", context);
            return;
        }
        Radioid radioid = (Radioid) context;
        NotificationService notificationService = radioid.getNotificationService();
        if (notificationService == null) {
            log.warn("Notification service does not exist");
            return;
        }
        // The reset comes before stopSelf, so the notification is cleared while the service is
        // still alive.
        notificationService.reset();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}

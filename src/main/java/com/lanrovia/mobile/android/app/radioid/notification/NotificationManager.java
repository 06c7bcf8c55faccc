/*
 * Keeps one NotificationService per AudioApplication in a static map. The service is created
 * lazily on the first request for that application, under the class-wide lock. The running API
 * level picks the type: below Ice Cream Sandwich a FakeNotificationService, below Lollipop an
 * IceCreamSandwichNotificationService, otherwise a LollipopNotificationService. Later calls for
 * the same application return the cached instance.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.os.Build;

import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class NotificationManager {
    private static final Log log = LogFactory.getLog(NotificationManager.class);
    private static Map<AudioApplication, NotificationService> services = new HashMap<>();

    public static synchronized NotificationService getNotificationService(AudioApplication application) {
        // A key that maps to null also triggers creation, so a stored null is replaced rather than
        // returned.
        if (!services.containsKey(application) || services.get(application) == null) {
            NotificationService service;
            String androidVersion;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                androidVersion = "< 4.0";
                service = new FakeNotificationService();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                androidVersion = "4.*";
                service = new IceCreamSandwichNotificationService(application);
            } else {
                androidVersion = ">= 5.0";
                service = new LollipopNotificationService(application);
            }
            log.warn("Notification service created for Android %s: %s", androidVersion, service);
            services.put(application, service);
        }
        return services.get(application);
    }
}

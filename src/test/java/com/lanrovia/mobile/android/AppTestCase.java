package com.lanrovia.mobile.android;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import com.lanrovia.mobile.android.audio.AudioManagerRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

import standin.Device;

/**
 * Robolectric makes the Radioid application from the manifest before each test; this installs it
 * on the stand-in device with live streams, and ends its "process" after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final Device device = new Device();

    @Before
    public void install() throws Exception {
        device.install();
        Device.liveStreams("");
        // Verbose logging for the GAv4 tag puts the analytics hits in ShadowLog, which the
        // analytics test reads.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
    }

    /**
     * A process's singletons die with it; Robolectric keeps them, so the next test's application
     * would get this one's audio manager.
     */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(AudioManagerRegistry.class, "audioManager", null);
    }

    /**
     * Lets real time pass, with the main looper's clock, until the condition holds (5 s at most).
     */
    protected void await(Callable<Boolean> condition) throws Exception {
        // 50 steps of 100 ms. The condition is checked once more after the loop, so one that comes
        // true during the last wait still passes.
        for (int step = 0; step < 50 && !condition.call(); step++) {
            device.waitFor(java.time.Duration.ofMillis(100));
        }
        org.junit.Assert.assertTrue("Condition not met in 5 s", condition.call());
    }

    /**
     * A second application object on the test's context, for a start under other conditions.
     */
    protected static <T extends Application> T attach(T application) {
        // attachBaseContext is protected, so it is called by reflection. Without a base context
        // the new application cannot reach resources or preferences.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, application, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        return application;
    }

    /**
     * The media communication service refuses to be made below SDK 31, so it is made first, at the
     * SDK the sandbox runs, and the context keeps it.
     */
    protected static void setSdk(int sdk) {
        RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_COMMUNICATION_SERVICE);
        // Only the Java field changes. Every caller sets it back to 35 in a finally block so later
        // tests run at the sandbox SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    protected static String logs(String tag) {
        // One message per line, in logging order; empty when nothing was logged under the tag.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}

/*
 * Device stand-in: on a device a MediaController's transport controls reach the callback of
 * their MediaSession through the system; Robolectric's session binders drop them. This shadow
 * hands play, pause and skipToNext to the app's session when it is the controller's own, the way
 * the system does. Registered in robolectric.properties. Not part of the app.
 */
package standin;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;

import com.lanrovia.mobile.android.app.radioid.AudioApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {

    @RealObject
    private MediaController.TransportControls controls;

    @Implementation
    protected void play() {
        dispatch("dispatchPlay");
    }

    @Implementation
    protected void pause() {
        dispatch("dispatchPause");
    }

    @Implementation
    protected void skipToNext() {
        dispatch("dispatchNext");
    }

    private void dispatch(String method) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        MediaSession session = ((AudioApplication) RuntimeEnvironment.getApplication()).getMediaSession();
        // Unlike on a device, commands to any session but the app's current one are silently
        // dropped.
        if (session == null || session.getController() != controller) {
            return; // a released session no longer answers
        }
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller));
    }
}

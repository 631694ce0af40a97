// Robolectric binding of the native-engine stand-in (see Engine) for VidyoApi, the video client:
// a client made with Construct (or InitializeMediaOnlyVideo) gets a handle; joining a call
// connects it and shows the far end's video, leaving ends the call, through VidyoApi's own
// callbacks (guiSetState, receiveRemoteVideo, callEndedCallback) posted from the main looper as
// the native client's thread posts them. Being shadowed also keeps VidyoApi's System.loadLibrary
// calls from running. Rendering and camera calls have nothing to do here.
package stubs.engine;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belneza.RADialer.VidyoApi")
public class ShadowVidyoApi {

    static final int GUI_IDLE = 0;
    static final int GUI_CONNECTING = 3;
    static final int GUI_CONNECTED = 4;

    @RealObject
    private Object vidyo;
    private int callHandle;
    private boolean joined;

    @Implementation
    protected long Construct(Activity activity, int videoPort, String certFile, int tunnel, int handle) {
        callHandle = handle;
        return 0x1000L + handle;
    }

    @Implementation
    protected long InitializeMediaOnlyVideo(Activity activity, int tunnel, int handle) {
        callHandle = handle;
        return 0x2000L + handle;
    }

    @Implementation
    protected void Dispose() {
        joined = false;
    }

    @Implementation
    protected void Join(String host, String port, String guest) {
        int handle = callHandle;
        joined = true;
        Engine.post(0, () -> {
            Engine.call(vidyo, "guiSetState", handle, GUI_CONNECTING);
            Engine.call(vidyo, "guiSetState", handle, GUI_CONNECTED);
            Engine.call(vidyo, "receiveRemoteVideo", handle);
        });
    }

    @Implementation
    protected void Leave() {
        if (!joined) {
            return;
        }
        joined = false;
        int handle = callHandle;
        Engine.post(0, () -> {
            Engine.call(vidyo, "callEndedCallback", handle);
            Engine.call(vidyo, "guiSetState", handle, GUI_IDLE);
        });
    }

    @Implementation
    protected int StartCamera() {
        return 1;
    }

    @Implementation
    protected int StartMediaOnlyVideoSend(String ip, int rtpPort, int payloadType, int portraitDisabled) {
        return 1;
    }

    @Implementation
    protected int SetMediaOnlyVideoReceivingUdpPort(String ip, int rtpPort, int payloadType) {
        return 1;
    }
}

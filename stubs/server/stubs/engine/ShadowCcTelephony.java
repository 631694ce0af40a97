// Robolectric binding of the native-engine stand-in (see Engine) for CcTelephony: the engine
// keeps the cellular call state the app reports, and dials the cellular leg through the
// CcTelephony that registered (CallEngine.cellMakeCall).
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belneza.RADialer.jni.callcontrol.CcTelephony")
public class ShadowCcTelephony {

    @RealObject
    private Object ccTelephony;

    @Implementation
    protected void initializeJni() {
        Engine.ccTelephony = ccTelephony;
    }

    /** 0 idle, 1 dialing or off hook, 2 ringing. */
    @Implementation
    protected int CcTelephonyCallback(int callState, String number, int callId) {
        return Engine.calls().cellCall(callState);
    }
}

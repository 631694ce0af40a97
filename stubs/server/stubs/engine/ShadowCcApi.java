// Robolectric binding of the native-engine stand-in (see Engine) for CcApi: call control goes to
// the CallEngine, which answers through CcApi's own callbacks (handleLineState, handleCallState,
// handleAudioRouteStatus, notifyVoiceMail, callErrMsgEvent, callIncomingAddVideo, startVideoCall,
// videoApiCmd, configUpdated, peEvent, ...) on the main looper.
package stubs.engine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belneza.RADialer.jni.callcontrol.CcApi")
public class ShadowCcApi {

    @RealObject
    private Object ccApi;

    @Implementation
    protected int initializeJniCallControl(Context context) {
        Engine.ccApi = ccApi;
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callControlConfigUpdated(int type, String config, String value) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlCreateThread(long data) {
        return Engine.calls().createThread();
    }

    @Implementation
    protected void callCtrlDestroyThread() {
        Engine.calls().destroyThread();
    }

    @Implementation
    protected int callCtrlMakeCall(int reverseMode, String callee, int creator, boolean whisper, int fromPage) {
        return Engine.calls().makeCall(callee, creator, fromPage);
    }

    @Implementation
    protected int callCtrlConsultTransferComplete(int callId) {
        return Engine.calls().consultTransferComplete(callId);
    }

    @Implementation
    protected int callCtrlReleaseCall(int callId) {
        return Engine.calls().release(callId);
    }

    @Implementation
    protected int callCtrlHoldCall(int callId) {
        return Engine.calls().hold(callId);
    }

    @Implementation
    protected int callCtrlRetrieveCall(int callId) {
        return Engine.calls().retrieve(callId);
    }

    @Implementation
    protected int callCtrlAnswerCall(int callId, int media) {
        return Engine.calls().answer(callId, media);
    }

    @Implementation
    protected int callCtrlIgnoreCall(int callId) {
        return Engine.calls().ignore(callId);
    }

    /** The app passes the call id and the key code. */
    @Implementation
    protected int callCtrlSendDTMF(int callId, int key) {
        return Engine.calls().sendDtmf(callId, key);
    }

    @Implementation
    protected int callCtrlTransfer(int callId, String destination, boolean consultative) {
        return Engine.calls().transfer(callId, destination);
    }

    @Implementation
    protected int callCtrlMergeCalls() {
        return Engine.calls().merge();
    }

    @Implementation
    protected int callCtrlSwap() {
        return Engine.calls().swap();
    }

    @Implementation
    protected boolean isDirectCellCall(String destination) {
        return CallEngine.isEmergencyNumber(destination);
    }

    @Implementation
    protected boolean isEmergencyNumber(String destination) {
        return CallEngine.isEmergencyNumber(destination);
    }

    @Implementation
    protected int callCtrlBeginHandover(int callId, int routing) {
        return Engine.calls().handover(callId);
    }

    @Implementation
    protected int callCtrlSetMute(int value, boolean local) {
        return Engine.calls().setMute(value != 0);
    }

    @Implementation
    protected int callCtrlSetVolume(int value) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlActivateSpeaker(int value) {
        return Engine.calls().setRoute(CallEngine.ROUTE_SPEAKER, value != 0);
    }

    @Implementation
    protected int callCtrlActivateBluetooth(int value) {
        return Engine.calls().setRoute(CallEngine.ROUTE_BLUETOOTH, value != 0);
    }

    @Implementation
    protected int callCtrlConfigChange(int config) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlNetworkChange(int type) {
        return Engine.calls().networkChange();
    }

    @Implementation
    protected int callCtrlMandatoryUpdate(int update) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlSetInCallEC(int update) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlPePowerNotify(int state) {
        return Engine.calls().powerNotify(state);
    }

    @Implementation
    protected int callCtrlPeCallendarEvent(int update) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlSetCallForward(int value) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlSendFlash(int value) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlSIPRegister() {
        return Engine.calls().sipRegister();
    }

    @Implementation
    protected int callCtrlAllowedVoiceCallTypes() {
        return Engine.calls().allowedVoiceCallTypes();
    }

    @Implementation
    protected int callCtrlAddVideo(int callId) {
        return Engine.calls().addVideo(callId, false);
    }

    @Implementation
    protected int callCtrlAcceptAddVideo(int callId) {
        return Engine.calls().addVideo(callId, true);
    }

    @Implementation
    protected int callCtrlRejectAddVideo(int callId) {
        return Engine.calls().rejectVideo(callId);
    }

    @Implementation
    protected boolean isCellCallHandoverAllowed(int callId) {
        return Engine.calls().handoverAllowed(callId);
    }

    @Implementation
    protected int callCtrlPauseVideo(int callId) {
        return CallEngine.SUCCESS;
    }

    @Implementation
    protected int callCtrlDropVideo(int callId) {
        return Engine.calls().dropVideo(callId);
    }
}

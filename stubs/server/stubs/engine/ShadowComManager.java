// Robolectric binding of the native-engine stand-in (see Engine) for ComManager: the engine keeps
// the network facts the app hands it and answers status requests through ComManager's callbacks
// (onConnectionChange, onCertNeedConfirm) on the main looper; see CallEngine.
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belneza.RADialer.jni.commmgr.ComManager")
public class ShadowComManager {

    @RealObject
    private Object comManager;

    @Implementation
    protected void initializeJni(boolean isProvisioned) {
        Engine.comManager = comManager;
    }

    @Implementation
    protected void setConnectionInfo(boolean preferredSsid, String bssid, String ssid, int dhcpIp, int rssi) {
        Engine.calls().setWifi(ssid, dhcpIp, rssi);
    }

    @Implementation
    protected void setConnectionInfoCell(boolean preferredSsid, int dhcpIp) {
        Engine.calls().setCellIp(dhcpIp);
    }

    @Implementation
    protected boolean checkVoiceRSSI() {
        return Engine.calls().voiceRssiGood();
    }

    @Implementation
    protected int requestConnectionStatus() {
        Engine.calls().requestConnectionStatus();
        return 1;
    }

    @Implementation
    protected void appendPendingCertificateToTrustList() {
        Engine.calls().trustPendingCertificate(true);
    }

    @Implementation
    protected void notTrustPendingCertificate() {
        Engine.calls().trustPendingCertificate(false);
    }

    @Implementation
    protected void clearHandShakeCertificate() {
        Engine.calls().clearTrustedCertificates();
    }

    @Implementation
    protected int registerConnectionStatusObserver() {
        Engine.calls().observeConnection(true);
        return 1;
    }

    @Implementation
    protected int unRegisterConnectionStatusObserver() {
        Engine.calls().observeConnection(false);
        return 1;
    }
}

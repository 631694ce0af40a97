// Robolectric binding of the native-engine stand-in (see Engine) for the voice engine's
// org.webrtc.voiceengine.Bluetooth: its SCO natives ask the AudioManager.
package stubs.engine;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.webrtc.voiceengine.Bluetooth")
public class ShadowBluetooth {

    @Implementation
    protected void setApiLevel(int api) {
    }

    @Implementation
    protected boolean isBluetoothScoAvailableOffCall(AudioManager audioManager) {
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    @Implementation
    protected void startBluetoothSco(AudioManager audioManager) {
        audioManager.startBluetoothSco();
    }

    @Implementation
    protected void stopBluetoothSco(AudioManager audioManager) {
        audioManager.stopBluetoothSco();
    }
}

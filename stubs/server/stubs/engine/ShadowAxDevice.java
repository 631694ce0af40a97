// Robolectric binding of the native-engine stand-in (see Engine) for AxDevice: the engine reads
// device facts through AxDevice's Java getters when it needs them, so its set-up has nothing to do.
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.belneza.RADialer.jni.ax.AxDevice")
public class ShadowAxDevice {

    @Implementation
    protected void initializeJni() {
    }
}

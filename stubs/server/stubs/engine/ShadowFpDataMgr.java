// Robolectric binding of the native-engine stand-in (see Engine) for FpDataMgr, which no code
// uses: its set-up has nothing to do.
package stubs.engine;

import com.belneza.RADialer.jni.fpdatamgr.FpDataMgr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FpDataMgr.class)
public class ShadowFpDataMgr {

    @Implementation
    protected void initializeJni() {
    }
}

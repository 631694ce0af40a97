// Robolectric binding of the native-engine stand-in (see Engine) for configMgr: its native
// getters and setters read and write the ConfigStore.
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.belneza.RADialer.jni.configmgr.configMgr")
public class ShadowConfigMgr {

    @Implementation
    protected void initializeJni() {
    }

    @Implementation
    protected static long getIntValue(int group, String name) {
        return Engine.config().getInt(group, name);
    }

    @Implementation
    protected static String getStringValue(int group, String name) {
        return Engine.config().getString(group, name);
    }

    @Implementation
    protected static long getIntValue(int group, String name, long defaultValue) {
        return Engine.config().getInt(group, name, defaultValue);
    }

    @Implementation
    protected static String getStringValue(int group, String name, String defaultValue) {
        return Engine.config().getString(group, name, defaultValue);
    }

    @Implementation
    protected static int setIntValue(int group, String name, long value) {
        return Engine.config().setInt(group, name, value);
    }

    @Implementation
    protected static int setStringValue(int group, String name, String value) {
        return Engine.config().setString(group, name, value);
    }
}

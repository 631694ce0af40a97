// Robolectric binding of the native-engine stand-in (see Engine) for AxUtils: the engine's logger
// (EngineLog), its build time, and the log file's clearing, mailing (an ACTION_SEND e-mail intent
// to the support address with the log as its text) and upload (to EngineServer, answered through
// CcApi.uploadEventObserver: 6 done, 8 failed).
package stubs.engine;

import android.content.Intent;

import com.belneza.RADialer.jni.ax.LogItem;
import com.belneza.RADialer.jni.configmgr.configParams;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Implements(className = "com.belneza.RADialer.jni.ax.AxUtils")
public class ShadowAxUtils {

    static final int UPLOAD_DONE = 6;
    static final int UPLOAD_FAILED = 8;

    /** The engine was "built" when its classes were loaded. */
    private static final String BUILT = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.US).format(new Date());

    @Implementation
    protected static String axGetBuildDateTime() {
        return BUILT;
    }

    @Implementation
    protected static void axReloadDebugLogLevels(int level) {
        Engine.log().setLevel(level);
    }

    @Implementation
    protected static void axReloadDebugLogGroup(int groups) {
        Engine.log().setGroups(groups);
    }

    @Implementation
    protected static void axReloadDebugLogEnable(boolean enable) {
        Engine.log().setEnabled(enable);
    }

    @Implementation
    protected static void axLog(int level, int group, String message) {
        Engine.log().log(level, group, message);
    }

    @Implementation
    protected static LogItem getLogGroupById(int id) {
        return Engine.log().group(id);
    }

    @Implementation
    protected static void axChangeLogLocation(boolean internal) {
        Engine.log().setInternal(internal);
    }

    @Implementation
    protected static int axClearLogFile() {
        Engine.log().clear();
        return 0;
    }

    /** The engine hands the log on to an e-mail app; -1 when there is no log to send. */
    @Implementation
    protected static int axSendLogFileByEmail(String logFileName) {
        List<String> lines = Engine.log().lines();
        if (lines.isEmpty()) {
            return -1;
        }
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {Engine.config().getString(ConfigStore.COMMON,
                        configParams.RA_S_SUPPORT_EMAIL_ADDRESS)})
                .putExtra(Intent.EXTRA_TEXT, String.join("\n", lines))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Engine.post(0, () -> RuntimeEnvironment.getApplication().startActivity(mail));
        return 0;
    }

    @Implementation
    protected static int axUploadLogFile(String name) {
        boolean sent = Engine.server().uploadLog(Engine.config(), name, Engine.log().lines());
        Engine.post(0, () -> Engine.toCcApi("uploadEventObserver", sent ? UPLOAD_DONE : UPLOAD_FAILED));
        return 0;
    }

    @Implementation
    protected static LogItem[] getLogGroups() {
        return Engine.log().groups();
    }

    @Implementation
    protected static LogItem[] getLogLevels() {
        return Engine.log().levels();
    }

    /** An upload the app ran itself (SyncHttp) reports its end; the engine passes it to the UI. */
    @Implementation
    protected static void axUpdateEventForUploadLog(long ref, int event) {
        if (event == UPLOAD_DONE || event == UPLOAD_FAILED) {
            Engine.post(0, () -> Engine.toCcApi("uploadEventObserver", event));
        }
    }
}

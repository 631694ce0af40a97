// Robolectric binding of the native-engine stand-in (see Engine) for AxAlarmManager: the engine
// sets its timers (the line's registration refresh) through AxAlarmManager.setAlarm, and a fired
// alarm (notifyTimerEvent) goes back to the CallEngine.
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belneza.RADialer.jni.ax.AxAlarmManager")
public class ShadowAxAlarmManager {

    @RealObject
    private Object alarmManager;

    @Implementation
    protected void initializeJni() {
        Engine.alarmManager = alarmManager;
    }

    @Implementation
    protected void notifyTimerEvent(long alarmId, long threadId) {
        Engine.calls().timerFired(alarmId);
    }
}

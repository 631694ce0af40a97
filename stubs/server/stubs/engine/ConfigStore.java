// Part of the native-engine stand-in (see Engine): the configuration store behind configMgr.
// Values live by group and name as text, so a key written as an int can be read as a string and
// the other way round. An unset int reads -1 (so does text that is no number), an unset string
// null; the three-argument getters give their default instead. A new store holds the calendar
// keys at the defaults that the settings screens show (conference dialing on, reminders off, 5
// minutes ahead), as the engine's own defaults would. Provisioning fills the store
// (the app's own writes, and the server configuration that EngineServer writes on a config
// request); it keeps its values across service restarts, as the engine's file does, until
// Engine.reset().
package stubs.engine;

import com.belneza.RADialer.jni.configmgr.configParams;

import java.util.HashMap;
import java.util.Map;

public final class ConfigStore {

    /** The groups, as configMgr numbers them. */
    public static final int CALL_CONTROL = 0;
    public static final int COMM_MANAGER = 2;
    public static final int COMMON = 4;
    public static final int DEBUG = 5;
    public static final int PE_ENGINE = 7;
    public static final int CAS = 8;

    private final Map<String, String> values = new HashMap<>();

    public ConfigStore() {
        setInt(COMMON, configParams.RA_I_CALENDAR_CONF_DIALER, 1);
        setInt(COMMON, configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, 0);
        setInt(COMMON, configParams.RA_I_CALENDAR_CONF_REMINDER, 5);
    }

    private static String key(int group, String name) {
        return group + "/" + name;
    }

    public synchronized String getString(int group, String name) {
        return values.get(key(group, name));
    }

    public synchronized String getString(int group, String name, String defaultValue) {
        String v = values.get(key(group, name));
        return v == null ? defaultValue : v;
    }

    public long getInt(int group, String name) {
        return getInt(group, name, -1);
    }

    public synchronized long getInt(int group, String name, long defaultValue) {
        String v = values.get(key(group, name));
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Stores the value; null makes the key unset again. Returns 1 as the engine does. */
    public synchronized int setString(int group, String name, String value) {
        if (value == null) {
            values.remove(key(group, name));
        } else {
            values.put(key(group, name), value);
        }
        return 1;
    }

    public int setInt(int group, String name, long value) {
        return setString(group, name, Long.toString(value));
    }

    public synchronized boolean isSet(int group, String name) {
        return values.containsKey(key(group, name));
    }
}

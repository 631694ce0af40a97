// Part of the native-engine stand-in (see Engine): the engine's logger behind AxUtils. It knows
// the 14 log groups (bit 1 << id each) and the levels (fatal 0, error 1, warning 2, info 4,
// debug 8); a line is kept when logging is on, its level is at or below the configured level and
// its group's bit is set. Kept lines go to android.util.Log and to memory, where a test can read
// them; "the log file" is these lines. The app's upload sends them to EngineServer.
package stubs.engine;

import android.util.Log;

import com.belneza.RADialer.jni.ax.LogItem;

import java.util.ArrayList;
import java.util.List;

public final class EngineLog {

    private static final String[][] GROUPS = {
        {"Call Control", "CC"}, {"Dialer", "DLR"}, {"Communications Manager", "CM"},
        {"Transaction Manager", "TM"}, {"Configuration", "CFG"}, {"FP Data Manager", "FPD"},
        {"Directory", "DIR"}, {"Common", "CMN"}, {"Distance Vector Individual", "DVI"},
        {"DVI Strong AP Plus", "DVS"}, {"Strong Cell Weak AP", "SCW"}, {"Presence", "PE"},
        {"RAS Tunnel", "RAST"}, {"CAS", "CAS"}
    };
    private static final String[][] LEVELS = {
        {"Fatal", "F", "0"}, {"Error", "E", "1"}, {"Warning", "W", "2"}, {"Info", "I", "4"}, {"Debug", "D", "8"}
    };
    private static final int MAX_LINES = 5000;

    private final List<String> lines = new ArrayList<>();
    private boolean enabled = true;
    private int level = 8;
    private int groups = -1;
    private boolean internal = true;

    public LogItem group(int id) {
        int i = id >= 0 && id < GROUPS.length ? id : 7;
        return new LogItem(GROUPS[i][0], GROUPS[i][1], 1 << i);
    }

    public LogItem[] groups() {
        LogItem[] items = new LogItem[GROUPS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = group(i);
        }
        return items;
    }

    public LogItem[] levels() {
        LogItem[] items = new LogItem[LEVELS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new LogItem(LEVELS[i][0], LEVELS[i][1], Integer.parseInt(LEVELS[i][2]));
        }
        return items;
    }

    public synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    /** The highest level kept; a negative value (unset) keeps everything. */
    public synchronized void setLevel(int lvl) {
        level = lvl < 0 ? 8 : lvl;
    }

    /** The mask of kept groups; -1 (unset) keeps all. */
    public synchronized void setGroups(int mask) {
        groups = mask;
    }

    public synchronized void setInternal(boolean internalStorage) {
        internal = internalStorage;
    }

    public synchronized boolean isInternal() {
        return internal;
    }

    public synchronized void log(int lvl, int group, String message) {
        if (!enabled || lvl > level || (groups & (1 << group)) == 0) {
            return;
        }
        String line = group(group).getAbbr() + " " + lvl + " " + message.trim();
        Log.println(lvl <= 1 ? Log.ERROR : lvl == 2 ? Log.WARN : lvl == 4 ? Log.INFO : Log.DEBUG, "engine", line);
        lines.add(line);
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized void clear() {
        lines.clear();
    }
}

// Stand-in for the app's native engine (call control and SIP, presence and chat, transactions
// with the provisioning server, tunnel, logger, video), which can't be had here. This class holds
// its parts and what they share; the Shadow* classes beside it are the Robolectric bindings that
// give the app's native methods these bodies (registered in src/test/resources/
// robolectric.properties). The engine calls back the same Java methods that native code calls,
// always from the main looper, so a test runs them with shadowOf(getMainLooper()).idle() or
// idleFor(...). State is static, as a native library's is: call reset() between tests.
//
// Parts: ConfigStore (configMgr), EngineServer (the provisioning/mobility server and its users),
// CallEngine (CcApi, CcTelephony), PresenceEngine (PeApi), EngineLog (AxUtils), FarEnd (what a test
// drives: the other side of calls and chats, voicemail, certificates).
package stubs.engine;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Engine {

    private static ConfigStore config = new ConfigStore();
    private static EngineServer server = new EngineServer();
    private static CallEngine calls = new CallEngine();
    private static PresenceEngine presence = new PresenceEngine();
    private static EngineLog log = new EngineLog();

    /** The Java objects that registered themselves through their initializeJni calls. */
    static Object ccApi;
    static Object ccTelephony;
    static Object comManager;
    static Object alarmManager;
    static Object peApi;
    /** Whether the secure tunnel to the server's remote address is up (RASTunnel). */
    static volatile boolean tunnel;

    private Engine() {
    }

    /** Forgets everything: configuration, server data, calls, presence, log. */
    public static synchronized void reset() {
        config = new ConfigStore();
        server = new EngineServer();
        calls = new CallEngine();
        presence = new PresenceEngine();
        log = new EngineLog();
        ccApi = null;
        ccTelephony = null;
        comManager = null;
        alarmManager = null;
        peApi = null;
        tunnel = false;
    }

    public static ConfigStore config() {
        return config;
    }

    public static EngineServer server() {
        return server;
    }

    public static CallEngine calls() {
        return calls;
    }

    public static PresenceEngine presence() {
        return presence;
    }

    public static EngineLog log() {
        return log;
    }

    public static boolean tunnelConnected() {
        return tunnel;
    }

    /** Runs r on the main looper after delayMillis, as the engine's threads post their events. */
    static void post(long delayMillis, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    /** Calls back the app's CcApi, as native code does; nothing happens before it registered. */
    static void toCcApi(String method, Object... args) {
        Object target = ccApi;
        if (target != null) {
            call(target, method, args);
        }
    }

    static void toComManager(String method, Object... args) {
        Object target = comManager;
        if (target != null) {
            call(target, method, args);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reaching the app's classes by name: several of them (CcApi, PeApiBuddy, ...) don't compile
    // yet, and native code reaches them the same way.

    /** Calls the public or private method of that name whose parameters take args. */
    static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    static Object callStatic(String className, String name, Object... args) {
        return invoke(type(className), null, name, args);
    }

    /** A new object of the class, made with its no-argument constructor (package-private too). */
    static Object make(String className) {
        try {
            Constructor<?> c = type(className).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }

    static <T> T make(Class<T> type) {
        return type.cast(make(type.getName()));
    }

    static Class<?> type(String className) {
        try {
            return Class.forName(className, true, Engine.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new IllegalStateException(cause);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + type.getName() + "." + name + " for " + args.length + " arguments");
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        if (c == char.class) {
            return Character.class;
        }
        return Float.class;
    }
}

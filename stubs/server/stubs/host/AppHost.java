// The host's part of the app's start. On a phone, Android starts the app; here Robolectric does,
// and this class does what the phone and its network would have ready first: the app's data folder,
// the stand-ins of the engine, the CAS server and the tutorial video server, with one account (user
// "alice", password "secret", extension 2001) and one video ("Making calls").
// Then it starts the app the way the launcher does, and reads back what the screen shows.
package stubs.host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belneza.RADialer.PhotoLoaderById;
import com.belneza.RADialer.PhotoLoaderByName;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.contact.ContactPhotoManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.cas.CasStandInServer;
import stubs.engine.Engine;
import stubs.videos.VideoStandInServer;

public final class AppHost {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String EXTENSION = "2001";

    private static CasStandInServer cas;
    private static VideoStandInServer videos;
    private static ActivityController<RADialer> launched;
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the engine, the CAS and the video server with the account; provisioned skips the provisioning. */
    public static CasStandInServer startStandIns(boolean provisioned) throws IOException {
        stopStandIns();
        Engine.reset();
        // The phone's Wi-Fi has a MAC address, which provisioning sends to the server.
        Shadows.shadowOf(((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE)).getConnectionInfo())
                .setMacAddress("02:1A:2B:3C:4D:5E");
        cas = new CasStandInServer().start();
        cas.addUser(USER, PASSWORD, EXTENSION);
        Engine.server().attachCas(cas);
        Engine.server().addAccount(USER, PASSWORD, EXTENSION);
        // A phone made the app's data folder when it installed the app.
        new File("/data/data/com.belneza.RADialer/files").mkdirs();
        videos = new VideoStandInServer().start();
        videos.addVideo("calls.mp4", new byte[] {1, 2, 3}, "Making calls", "320x240", null, null, null);
        Engine.server().attachVideos(videos);
        if (provisioned) {
            Engine.server().provisionClient(USER);
        }
        return cas;
    }

    /** Ends the app's services as Android does when the app stops, then the stand-ins. */
    public static void stopStandIns() {
        idle();
        // The shared photo loaders end with the app's process on a phone: their threads stop, a
        // photo still loading is dropped, and the next start gets loaders of its own.
        ContactPhotoManager photos = ReflectionHelpers.getStaticField(ContactPhotoManager.class, "sInstance");
        if (photos != null) {
            ReflectionHelpers.<PhotoLoaderById>getField(photos, "mLoaderById").stop();
            ReflectionHelpers.<PhotoLoaderByName>getField(photos, "mLoaderByName").stop();
            ReflectionHelpers.setStaticField(ContactPhotoManager.class, "sInstance", null);
        }
        // Cleared first, so a service that fails to stop is not stopped again by the next start.
        List<ServiceController<? extends Service>> running = new ArrayList<>(services);
        services.clear();
        for (ServiceController<? extends Service> service : running) {
            service.destroy();
        }
        if (cas != null) {
            cas.stop();
            cas = null;
        }
        if (videos != null) {
            videos.stop();
            videos = null;
        }
    }

    /** The tutorial video server that startStandIns started. */
    public static VideoStandInServer videos() {
        return videos;
    }

    /** Starts the app from the launcher and lets the main looper run what the start posted. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launched = Robolectric.buildActivity(RADialer.class, intent).setup();
        startServices();
        return launched.get();
    }

    /** The user leaves the app with the Home key: the launched activity pauses and stops. */
    public static void home() {
        launched.pause().stop();
        idle();
    }

    /** Creates the services that the app asked to start (once each), as Android does after the caller returns. */
    public static void startServices() {
        idle();
        stopServices();
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> running = running(intent);
                if (running == null) {
                    ServiceController<? extends Service> created = Robolectric.buildService(c, intent).create().startCommand(0, 1);
                    services.add(created);
                    // Android serves a binding made before its service existed once it is created;
                    // Robolectric served it at once, with no service yet.
                    for (android.content.ServiceConnection bound : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
                        bound.onServiceConnected(intent.getComponent(), created.get().onBind(intent));
                    }
                } else {
                    running.withIntent(intent).startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /**
     * Carries out the app's stops as Android does: a stopped service that nothing binds is
     * destroyed, so the next start creates it anew.
     */
    private static void stopServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = running(intent);
            if (running != null && Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
                services.remove(running);
                running.destroy();
            }
        }
    }

    private static ServiceController<? extends Service> running(Intent intent) {
        for (ServiceController<? extends Service> service : services) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    /** The activity that the app started last, or the given one when it started none. */
    public static Activity foreground(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return from;
        }
        try {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Stops made before the start took effect before the started activity runs.
            stopServices();
            Activity started = Robolectric.buildActivity(c, next).setup().get();
            startServices();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                texts.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

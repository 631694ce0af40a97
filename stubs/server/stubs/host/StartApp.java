// Starts the app as the README says: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// (add -Dprovisioned=true to start with the account already provisioned). Prints the texts that
// the screen shows and saves a screenshot to target/start-screen.png.
package stubs.host;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startStandIns(Boolean.getBoolean("provisioned"));
        Activity shown = AppHost.foreground(AppHost.launch());
        System.out.println("Screen " + shown.getClass().getSimpleName() + " shows: " + AppHost.visibleTexts(shown.getWindow().getDecorView()));
        File png = new File("target/start-screen.png");
        AppHost.screenshot(shown, png);
        System.out.println("Screenshot: " + png.getPath());
    }

    @After
    public void stop() {
        AppHost.stopStandIns();
    }
}

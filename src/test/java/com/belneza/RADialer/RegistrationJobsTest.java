/*
 * Launches a provisioned dialer, waits for the line to register, then takes the network down and
 * up through FarEnd. After each step it checks that the icon bar on the keypad page and the one in
 * the sliding menu each show exactly one icon for the line's state. idleUntil advances the main
 * looper's clock while polling the engine, and iconBar with icons read the shown drawables back
 * from the view tree.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** The line registers after the start and the icon bars (keypad and menu) show its state. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    private static void idleUntil(BooleanSupplier done) {
        // Advances the main looper 50 ms per round, at most 100 rounds or 5 s of looper time, so
        // delayed work fires; it does not fail if the condition stays false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        AppHost.idle();
    }

    private static IconBar iconBar(View v) {
        // Depth-first search returning the first IconBar at or below v, or null when there is
        // none.
        if (v instanceof IconBar) {
            return (IconBar) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            IconBar bar = iconBar(((ViewGroup) v).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /** The drawables of the shown icons in the icon row of the icon bar under root. */
    private static List<Integer> icons(View root) {
        ViewGroup row = (ViewGroup) iconBar(root).findViewById(R.id.layout_icon);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every child of the row is cast to ImageView; hidden ones are skipped and the rest
            // are identified by the resource id their drawable came from.
            ImageView icon = (ImageView) row.getChildAt(i);
            if (icon.getVisibility() == View.VISIBLE) {
                shown.add(Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }
        return shown;
    }

    private static void assertBarsShow(RADialer main, int icon) {
        View keypad = main.getViewManager().getCurrentPageFragment().getView();
        // Both bars must list that single icon and nothing else.
        assertEquals(Arrays.asList(icon), icons(keypad));
        assertEquals(Arrays.asList(icon), icons(main.getSlidingMenu().getMenu()));
    }

    @Test
    public void iconBarsShowTheLineRegisteringUnregisteringAndRegisteringAgain() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        idleUntil(() -> Engine.calls().isRegistered());
        assertTrue(Engine.calls().isRegistered());
        // A SIP line (type 1) outside network selection mode 1 shows the VoIP icon.
        assertBarsShow(main, R.drawable.actionbar_enterprisevoip_icon);

        FarEnd.network(false);
        idleUntil(() -> !Engine.calls().isRegistered());
        assertBarsShow(main, R.drawable.actionbar_enterpriseoff);

        FarEnd.network(true);
        idleUntil(() -> Engine.calls().isRegistered());
        assertBarsShow(main, R.drawable.actionbar_enterprisevoip_icon);
    }
}

package com.belneza.RADialer;

import static com.belneza.RADialer.CallJobsTest.run;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belneza.RADialer.jni.callcontrol.CcTelephony;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.ReverseDialNotificationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.ConfigStore;
import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** Calls that the phone's dialer, the engine or the desktop start. */
@RunWith(RobolectricTestRunner.class)
public class CallEngineJobsTest {

    private RADialer main;

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    private void start() throws Exception {
        main = CallJobsTest.startWithPhoneProviders();
    }

    /** The phone's dialer sends its ordered broadcast; returns the number the dialer is left to call. */
    private String dialInPhoneDialer(String number) {
        String[] result = new String[1];
        main.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        run(100);
        return result[0];
    }

    private static CcTelephony telephony() {
        return RegisterService.getService().getCcTelephony();
    }

    private static void phoneState(int state, String number) {
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(state, number);
        run(100);
    }

    private Activity reverseDialNotice(int status, String party, String reason) {
        FarEnd.reverseDial(status, 0, party, reason);
        run(600);
        return AppHost.foreground(main);
    }

    // With the setting on, the phone's dialer is stopped and the app places the call.
    @Test
    public void callFromThePhoneDialerIsTakenOverWhenTheSettingIsOn() throws Exception {
        start();
        Engine.config().setInt(ConfigStore.COMMON, configParams.RA_I_USE_NATIVE_DIALER, 1);
        assertNull(dialInPhoneDialer("5551234"));
        AppHost.foreground(main);
        run(1000);
        assertEquals("5551234", Engine.calls().getParty(0));
        assertTrue(Engine.calls().getState(0) >= 2);
    }

    // Setting off, or private mode on: the phone's dialer calls; the number is kept for the cell leg.
    @Test
    public void callFromThePhoneDialerIsLeftAloneWhenTheSettingIsOffOrInPrivateMode() throws Exception {
        start();
        assertEquals("5551234", dialInPhoneDialer("5551234"));
        assertEquals("5551234", telephony().numberFromIntent);
        Engine.config().setInt(ConfigStore.COMMON, configParams.RA_I_USE_NATIVE_DIALER, 1);
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(configParams.RA_S_PRIVATE_MODE, 1).commit();
        assertEquals("5556789", dialInPhoneDialer("5556789"));
        assertEquals(0, Engine.calls().getState(0));
    }

    // A call an earlier receiver already cancelled (no number) is not touched.
    @Test
    public void cancelledPhoneDialerCallIsIgnored() throws Exception {
        start();
        Engine.config().setInt(ConfigStore.COMMON, configParams.RA_I_USE_NATIVE_DIALER, 1);
        assertNull(dialInPhoneDialer(null));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertNull(telephony().numberFromIntent);
    }

    // The engine dials the cellular leg; the phone's call states reach the engine.
    @Test
    public void engineDialsTheCellularLegAndHearsItsStates() throws Exception {
        start();
        assertEquals(0, Engine.calls().cellMakeCall("5551234"));
        Intent dial = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals(1, Engine.calls().getCellCallState());
        assertTrue(CcTelephony.isInCellCall());
        phoneState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertEquals(0, Engine.calls().getCellCallState());
        assertFalse(CcTelephony.isInCellCall());
    }

    // An off-hook the app didn't dial is not reported; a ringing cell call is (state 2).
    @Test
    public void unknownOffHookIsIgnoredAndARingingCellCallIsReported() throws Exception {
        start();
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        assertEquals(0, Engine.calls().getCellCallState());
        phoneState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals(2, Engine.calls().getCellCallState());
    }

    // In airplane mode the cellular leg fails and is no longer counted as dialling.
    @Test
    public void cellularLegFailsInAirplaneMode() throws Exception {
        start();
        Settings.System.putInt(main.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(-1, Engine.calls().cellMakeCall("5551234"));
        assertNull(telephony().ccTelephonyDialing);
    }

    // Beside a VoIP call, a cellular leg that never goes off hook fails on a timeout, 10 s with a SIM, 1 s without.
    @Test
    public void cellularLegThatNeverStartsTimesOutSoonerWithoutASim() throws Exception {
        start();
        FarEnd.call("5550100", "Carol");
        run(500);
        assertEquals(0, Engine.calls().cellMakeCall("5551234"));
        Thread.sleep(2000);
        assertEquals("5551234", telephony().ccTelephonyDialing);
        Shadows.shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, Engine.calls().cellMakeCall("5556789"));
        for (int i = 0; i < 100 && telephony().ccTelephonyDialing != null; i++) {
            Thread.sleep(50);
        }
        assertNull(telephony().ccTelephonyDialing);
    }

    // The service's reason is shown in the reverse-dial notice.
    @Test
    public void reverseDialNoticeShowsTheReason() throws Exception {
        start();
        Activity notice = reverseDialNotice(10, "5551234", "Reverse dial refused");
        assertTrue(notice instanceof ReverseDialNotificationDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Reverse dial refused"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(notice.isFinishing());
    }

    // Without a reason the notice says so.
    @Test
    public void reverseDialNoticeWithoutAReasonSaysUnknown() throws Exception {
        start();
        reverseDialNotice(10, "5551234", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Unknown reason"));
    }

    // A 406 (not accepted) offers to go on; Continue calls the party again.
    @Test
    public void notAcceptedReverseDialIsCalledAgainOnContinue() throws Exception {
        start();
        reverseDialNotice(com.belneza.RADialer.jni.callcontrol.CcApi.eRVSip406, "5551234", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        assertEquals("5551234", Engine.calls().getParty(0));
    }

    // A status that has no notice (handout failed) shows none and turns notices off.
    @Test
    public void reverseDialStatusWithoutANoticeShowsNone() throws Exception {
        start();
        Activity notice = reverseDialNotice(7, "5551234", "");
        assertTrue(notice instanceof ReverseDialNotificationDialog);
        assertTrue(notice.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // The desktop makes a call, holds, retrieves and mutes it.
    @Test
    public void desktopMakesHoldsRetrievesAndMutesACall() throws Exception {
        start();
        FarEnd.desktop("uaCSTAMakeCall", "5551234", false);
        run(2500);
        assertEquals("5551234", Engine.calls().getParty(0));
        assertEquals(6, Engine.calls().getState(0));
        FarEnd.desktop("uaCSTAHoldCall");
        run(500);
        assertEquals(7, Engine.calls().getState(0));
        FarEnd.desktop("uaCSTAUnHoldCall", 0);
        run(500);
        assertEquals(6, Engine.calls().getState(0));
        FarEnd.desktop("uaCSTAMuteCall", true);
        run(300);
        assertTrue(Engine.calls().isMuted());
    }

    // The desktop answers a ringing call and transfers it.
    @Test
    public void desktopAnswersAndTransfersACall() throws Exception {
        start();
        int id = FarEnd.call("5550100", "Carol");
        run(300);
        FarEnd.desktop("uaCSTAAnswerCall");
        run(500);
        assertEquals(6, Engine.calls().getState(id));
        FarEnd.desktop("uaCSTASingleStepTransferCall", id, "2002");
        run(500);
        assertEquals(0, Engine.calls().getState(id));
    }

    // The desktop merges two calls into a conference.
    @Test
    public void desktopMergesTwoCalls() throws Exception {
        start();
        FarEnd.desktop("uaCSTAMakeCall", "5551234", false);
        run(2500);
        FarEnd.desktop("uaCSTAHoldCall");
        run(500);
        FarEnd.desktop("uaCSTAMakeCall", "5556789", false);
        run(2500);
        assertEquals(6, Engine.calls().getState(1));
        FarEnd.desktop("uaCSTAConferenceCall");
        run(500);
        assertEquals(13, Engine.calls().getState(0));
        assertEquals(0, Engine.calls().getState(1));
    }
}

/*
 * Exercises the recents, contacts, contact detail, directory and global search screens of the
 * dialer under Robolectric. Tests call start, which starts the servers and fills the phone's call
 * log and contacts before launching; startWithVoicemail does the same after adding a CAS
 * voicemail. Sections open by their row position in the sliding menu. settle then advances the
 * main looper so posted and delayed work, such as search filtering, finishes before the checks.
 * Results are read as the page's visible texts, from the call log provider, or as the call
 * engine's first party, which shows the number a tap dialled.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import stubs.engine.Engine;
import stubs.host.AppHost;
import stubs.phone.PhoneProviders;

/** Recents, contacts, contact detail, directory and global search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Positions in the sliding menu's primary list: row 1 opens recents and row 2 opens contacts.
     */
    private static final int RECENTS = 1;
    private static final int CONTACTS = 2;

    private RADialer main;

    @After
    public void stop() {
        // Each test calls start itself instead of using a Before method, so startWithVoicemail can
        // prepare the process differently; this cleanup still runs for all of them.
        AppHost.stopStandIns();
    }

    /** The phone's call log and contacts hold Bob (one missed call) and one outgoing call. */
    private void start() throws Exception {
        // true starts a provisioned client before the phone data is added and the app launched.
        AppHost.startStandIns(true);
        launch();
    }

    private void launch() throws Exception {
        // Installed first, so the contact and calls below go into the providers the app queries.
        PhoneProviders.install();
        long now = System.currentTimeMillis();
        PhoneProviders.addContact("Bob Jones", "5551234");
        // Times of one and two minutes ago set the order. The missed call is newer, so with date
        // DESC it comes first and sits at row 0 of recents.
        PhoneProviders.addCall("5551234", "Bob Jones", CallLog.Calls.MISSED_TYPE, now - 60000, 0);
        // An outgoing call to a number with no contact and no cached name, lasting 30.
        PhoneProviders.addCall("5559999", null, CallLog.Calls.OUTGOING_TYPE, now - 120000, 30);
        main = (RADialer) AppHost.launch();
    }

    /** Runs the main looper's delayed work and lets the search tasks finish. */
    private static void settle() throws Exception {
        // Thirty rounds of 100 ms advance the looper by 3 seconds of virtual time. The 20 ms real
        // sleeps, 600 ms in all, let background search work post its results.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Opens a section by menu position, settles, then returns the page that replaced the current
     * one.
     */
    private Fragment openSection(int row) throws Exception {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        ListView rows = (ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list);
        // The clicked view is null and the position doubles as the id.
        rows.performItemClick(null, row, row);
        settle();
        return page();
    }

    private static Fragment page() {
        return RADialer.viewManager.getCurrentPageFragment();
    }

    private static List<String> texts(Fragment f) {
        return AppHost.visibleTexts(f.getView());
    }

    private static void tapRow(ListView list, int position) throws Exception {
        // Builds the row's view from the adapter, so listeners that read the clicked view get one.
        // It then settles so the tap's navigation or call completes.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        settle();
    }

    private static List<String> callLogNumbers() {
        // Reads the numbers straight from the call log provider, newest first, to check what a
        // deletion left behind.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, new String[] { "number" }, null, null, "date DESC");
        List<String> numbers = new java.util.ArrayList<>();
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    /** A view of the screen's own header. */
    private static View header(Fragment screen, int id) throws Exception {
        // The action bar lives in a private field of the screen base class, so reflection is used;
        // id picks one of the bar's icons.
        java.lang.reflect.Field bar = com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract.class
                .getDeclaredField("mActionBar");
        bar.setAccessible(true);
        return ((com.belneza.RADialer.ui.slidingmenu.framework.ActionBar) bar.get(screen)).getRootView().findViewById(id);
    }

    private static AlertDialog dialog() {
        // The most recently shown alert dialog; confirmations and long-press menus are read
        // through it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void tapDialogItem(AlertDialog dialog, int item) throws Exception {
        ListView list = dialog.getListView();
        // Taps a dialog's list item the same way tapRow taps a page list, then settles.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        settle();
    }

    @Test
    public void recentsListAllAndMissedCallsAndCallOneBack() throws Exception {
        start();
        Fragment recents = openSection(RECENTS);
        assertTrue(texts(recents).containsAll(List.of("Bob Jones", "5551234", "5559999")));
        // The missed filter hides the outgoing call, and the UI engine then reports filter type 1.
        recents.getView().findViewById(R.id.filter_missed).performClick();
        settle();
        assertTrue(texts(recents).contains("Bob Jones"));
        assertFalse(texts(recents).contains("5559999"));
        assertEquals(1, RegisterService.getService().getUIEngine().getCurrentRecentFilterType());
        // Row 0 is the missed call, the newest entry, so tapping it dials its number, which the
        // call engine holds as party 0.
        tapRow((ListView) recents.getView().findViewById(R.id.recent_list_view), 0);
        assertEquals("5551234", Engine.calls().getParty(0));
    }

    // A call that came with no number shows as Unknown, not under the name its row held.
    @Test
    public void callWithNoNumberShowsAsUnknownAfterTheFilterChanges() throws Exception {
        start();
        // Added with -1 as the number and no name, 30 seconds ago, which makes it the newest call.
        PhoneProviders.addCall("-1", null, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 30000, 10);
        Fragment recents = openSection(RECENTS);
        // Switching to missed and back to all rebuilds the rows, and this is where a row could
        // keep the name it held before.
        recents.getView().findViewById(R.id.filter_missed).performClick();
        settle();
        recents.getView().findViewById(R.id.filter_all).performClick();
        settle();
        List<String> shown = texts(recents);
        assertTrue(shown.contains(main.getString(R.string.unknown)));
        // Exactly one row shows the contact's name, so the numberless call did not take it over.
        assertEquals(1, shown.stream().filter("Bob Jones"::equals).count());
    }

    // The clear-all action deletes only the calls of the filter shown.
    @Test
    public void clearingTheMissedListDeletesOnlyMissedCalls() throws Exception {
        start();
        Fragment recents = openSection(RECENTS);
        recents.getView().findViewById(R.id.filter_missed).performClick();
        settle();
        // The second right icon of the header is clear-all; the positive button confirms it.
        header(recents, R.id.img_right_icon_two).performClick();
        settle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Only the outgoing call remains, because clear-all ran under the missed filter.
        assertEquals(List.of("5559999"), callLogNumbers());
        // The missed filter is still on and nothing matches it, so the list shows its empty text.
        assertTrue(texts(recents).contains(main.getString(R.string.recentCalls_empty)));
    }

    // A clear-all tapped by mistake is cancelled in its confirmation; the calls stay.
    @Test
    public void cancellingClearAllKeepsTheCalls() throws Exception {
        start();
        Fragment recents = openSection(RECENTS);
        // No filter was chosen, so the clear-all would cover every call.
        header(recents, R.id.img_right_icon_two).performClick();
        settle();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        // Both calls remain, newest first.
        assertEquals(List.of("5551234", "5559999"), callLogNumbers());
    }

    // Delete mode removes the rows the user ticked.
    @Test
    public void deleteModeRemovesTheTickedCall() throws Exception {
        start();
        Fragment recents = openSection(RECENTS);
        // The first right icon toggles delete mode: the first click enters it and the second
        // applies the ticked rows.
        View edit = header(recents, R.id.img_right_icon_one);
        edit.performClick();
        ListView list = (ListView) recents.getView().findViewById(R.id.recent_list_view);
        // Gives the list a 320 by 480 layout before row 1 is ticked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // Row 1 is the older outgoing call; leaving delete mode deletes it and keeps only the
        // missed call.
        tapRow(list, 1);
        edit.performClick();
        settle();
        assertEquals(List.of("5551234"), callLogNumbers());
    }

    // The info icon of a call opens its card: the number, the contact's calls; a number calls it.
    @Test
    public void recentCallDetailShowsTheContactsHistoryAndCalls() throws Exception {
        start();
        Fragment recents = openSection(RECENTS);
        ListView list = (ListView) recents.getView().findViewById(R.id.recent_list_view);
        // The info icon of row 0, the missed call, opens its card instead of dialling.
        list.getAdapter().getView(0, null, list).findViewById(R.id.info_icon).performClick();
        settle();
        Fragment detail = page();
        assertTrue(detail instanceof DetailContactScreen);
        assertTrue(texts(detail).contains("5551234"));
        // The calls tab lists this contact's history: just the one missed call, whose second line
        // starts with the missed label.
        detail.getView().findViewById(R.id.tabCall).performClick();
        ListView calls = (ListView) detail.getView().findViewById(R.id.list_call);
        assertEquals(1, calls.getCount());
        assertTrue(((android.widget.TextView) calls.getAdapter().getView(0, null, calls).findViewById(android.R.id.text2)).getText()
                .toString().startsWith(main.getString(R.string.type_missed)));
        // Tapping the history row dials the contact's number.
        tapRow(calls, 0);
        assertEquals("5551234", Engine.calls().getParty(0));
    }

    // Add a contact, search it, open it, call one of its numbers. Presence signing
    // out once the contacts, no buddies, are loaded changes nothing.
    @Test
    public void searchContactsOpenOneAndCallIt() throws Exception {
        start();
        Fragment contacts = openSection(CONTACTS);
        // The add icon hands over with an insert intent. The test then writes the new contact into
        // the provider itself, with two numbers.
        header(contacts, R.id.img_right_icon).performClick();
        assertEquals(android.content.Intent.ACTION_INSERT, Shadows.shadowOf(main).getNextStartedActivity().getAction());
        PhoneProviders.addContact("Ann Smith", "5557777", "5558888");
        // The app is paused and resumed, then the test waits until the contact manager finds the
        // new contact.
        main.onPause();
        main.onResume();
        VoicemailJobsTest.waitFor(() -> RegisterService.getService().getContactManager().findContactByName("Ann Smith") != null);
        PresenceUIEngine.getInstance().logOff();
        settle();
        assertFalse(Engine.presence().isLoggedIn());
        ((EditText) contacts.getView().findViewById(R.id.contact_search_text_view)).setText("ann");
        settle();
        assertTrue(texts(contacts).contains("Ann Smith"));
        assertFalse(texts(contacts).contains("Bob Jones"));
        ListView list = (ListView) contacts.getView().findViewById(R.id.contact_list_view);
        tapRow(list, 0);
        Fragment detail = page();
        assertTrue(detail instanceof DetailContactScreen);
        assertTrue(texts(detail).containsAll(List.of("5557777", "5558888")));
        // Row 1 of the card's number list is the second number, and that one is dialled.
        tapRow((ListView) detail.getView().findViewById(R.id.list_contact), 1);
        assertEquals("5558888", Engine.calls().getParty(0));
    }

    // Long-press, "Call contact", pick a number; a contact without numbers is told so.
    @Test
    public void callContactFromItsMenuOrBeToldItHasNoNumber() throws Exception {
        start();
        // A contact with no numbers. Its id goes to the long-press listener, and the list is
        // expected to put it last, after the contact that has a number.
        long noNumber = PhoneProviders.addContact("Zed Nonum");
        Fragment contacts = openSection(CONTACTS);
        ListView list = (ListView) contacts.getView().findViewById(R.id.contact_list_view);
        int zed = list.getCount() - 1;
        // The listener is called directly, with a null view, the last position and the contact's
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, zed, noNumber);
        // Item 1 of the long-press menu is Call contact. For this contact it shows a message
        // instead of a number picker.
        tapDialogItem(dialog(), 1);
        assertEquals(main.getString(R.string.contact_no_phone_number),
                Shadows.shadowOf(dialog()).getMessage().toString());
        // Position 0 with id 1 is the first contact, the one added with a number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 1);
        // Call contact again, then item 0 of the number picker, the contact's only number.
        tapDialogItem(dialog(), 1);
        tapDialogItem(dialog(), 0);
        assertEquals("5551234", Engine.calls().getParty(0));
    }

    /** Opens the global search from the sliding menu's header. */
    static void openGlobalSearch(RADialer main) {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // This view in the menu header holds the global search entry.
        main.getSlidingMenu().getMenu().findViewById(R.id.menu_header_fragment1).performClick();
        AppHost.idle();
    }

    // The global search in the menu finds calls by number; the info icon opens the call's card.
    @Test
    public void globalSearchFindsCallsAndOpensOne() throws Exception {
        start();
        openGlobalSearch(main);
        ((EditText) main.findViewById(R.id.global_search_cell_text_view)).setText("9999");
        settle();
        ListView results = (ListView) main.findViewById(R.id.all_search_list_view);
        List<String> shown = AppHost.visibleTexts(results);
        assertTrue(shown.contains(main.getString(R.string.gsearch_section_recents)));
        assertTrue(shown.contains("5559999"));
        assertFalse(shown.contains("5551234"));
        // Item 0 is the recents section header, so item 1 is the matching call, and its info icon
        // opens the card.
        results.getAdapter().getView(1, null, results).findViewById(R.id.info_icon).performClick();
        settle();
        assertTrue(page() instanceof DetailContactScreen);
        assertTrue(texts(page()).contains("5559999"));
    }

    // A call from a number the network did not give shows in the search as Unknown.
    @Test
    public void globalSearchShowsACallWithoutNumberAsUnknown() throws Exception {
        start();
        PhoneProviders.addCall("-1", null, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 30000, 0);
        openGlobalSearch(main);
        ((EditText) main.findViewById(R.id.global_search_cell_text_view)).setText("1");
        settle();
        List<String> shown = AppHost.visibleTexts((ListView) main.findViewById(R.id.all_search_list_view));
        // The list itself is the failure message, so a miss shows what was found.
        assertTrue(shown.toString(), shown.containsAll(List.of("Bob Jones", main.getString(R.string.unknown))));
    }

    // The directory search of the contacts screen asks the provisioning server; a result opens its card.
    @Test
    public void directorySearchFindsAnEntryAndOpensItsCard() throws Exception {
        start();
        // The entry exists only on the provisioning server and not in the phone's contacts, so
        // only the directory search can find it.
        Engine.server().addDirectoryEntry("carol", "Carol King", "3001", null, "carol@example.com", null, "5553001", null);
        Fragment contacts = openSection(CONTACTS);
        ((EditText) contacts.getView().findViewById(R.id.contact_search_text_view)).setText("carol");
        settle();
        ListView list = (ListView) contacts.getView().findViewById(R.id.contact_list_view);
        // Clicks every row that offers a directory search link with a listener, without assuming
        // which row holds it.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View search = row.findViewById(R.id.search_directory_text_view);
            if (search != null && search.hasOnClickListeners()) {
                search.performClick();
            }
        }
        settle();
        List<String> shown = new java.util.ArrayList<>();
        // Gathers the first row's visible texts: a section letter and the entry's name.
        collect(list.getAdapter().getView(0, null, list), shown);
        assertEquals(List.of("C", "Carol King"), shown);
        tapRow(list, 0);
        Fragment detail = page();
        assertTrue(detail instanceof DetailContactScreen);
        assertTrue(texts(detail).containsAll(List.of("3001", "5553001", "carol@example.com")));
    }

    /** As start(), with a voicemail from Bob Jones in the CAS box. */
    private void startWithVoicemail() throws Exception {
        // Resets the process first, then starts the servers and adds the voicemail, and only then
        // does launch add the phone data.
        VoicemailJobsTest.newProcess();
        stubs.cas.CasUser alice = AppHost.startStandIns(true).getUser(AppHost.USER);
        alice.setMobileDn("4085550111");
        alice.addVoicemail("Bob Jones", "5551234", 5000, "hello", false);
        launch();
    }

    // One search shows each kind of match in its own section; blank text clears the list.
    @Test
    public void globalSearchGroupsCallsAndSettingsAndBlankClears() throws Exception {
        start();
        openGlobalSearch(main);
        EditText text = (EditText) main.findViewById(R.id.global_search_cell_text_view);
        ListView results = (ListView) main.findViewById(R.id.all_search_list_view);
        text.setText("bob");
        // Polls until the name appears instead of running a fixed number of settle rounds.
        VoicemailJobsTest.waitFor(() -> AppHost.visibleTexts(results).contains("Bob Jones"));
        List<String> shown = AppHost.visibleTexts(results);
        assertTrue(shown.toString(), shown.containsAll(List.of(main.getString(R.string.gsearch_section_recents), "Bob Jones")));
        // The outgoing call's number has no match for the query, so it is left out.
        assertFalse(shown.contains("5559999"));
        text.setText("location");
        settle();
        // Settings are searched too. The list holds exactly a settings header, the matching
        // setting's title and its group line.
        assertEquals(List.of(main.getString(R.string.gsearch_section_settings), main.getString(R.string.presence_location_title),
                "Common Setting"), AppHost.visibleTexts(results));
        // A single space counts as blank, and the result list ends up with no items.
        text.setText(" ");
        settle();
        assertEquals(0, results.getCount());
    }

    // The voicemail tab of a contact's card lists the voicemails from its numbers.
    @Test
    public void contactCardVoicemailTabListsTheContactsVoicemails() throws Exception {
        startWithVoicemail();
        Fragment contacts = openSection(CONTACTS);
        tapRow((ListView) contacts.getView().findViewById(R.id.contact_list_view), 0);
        Fragment detail = page();
        detail.getView().findViewById(R.id.tabVoiceMail).performClick();
        settle();
        // Only the voicemail layout's texts are read, so text elsewhere on the card cannot match.
        List<String> shown = AppHost.visibleTexts(detail.getView().findViewById(R.id.layout_voicemail));
        // The voicemail was added with length 5000, and it shows as 5 seconds.
        assertTrue(shown.toString(), shown.contains("5 seconds"));
    }

    // A search that matches more than the server returns shows what came and asks to narrow it.
    @Test
    public void tooBroadDirectorySearchAsksToNarrowIt() throws Exception {
        start();
        Engine.server().addDirectoryEntry("carol", "Carol King", "3001", null, null, null, null, null);
        Engine.server().addDirectoryEntry("caroline", "Caroline Day", "3002", null, null, null, null, null);
        // The server returns at most one entry while two match carol, which makes the search too
        // broad.
        Engine.server().setMaxDirectoryResults(1);
        Fragment contacts = openSection(CONTACTS);
        ((EditText) contacts.getView().findViewById(R.id.contact_search_text_view)).setText("carol");
        settle();
        ListView list = (ListView) contacts.getView().findViewById(R.id.contact_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            View search = list.getAdapter().getView(i, null, list).findViewById(R.id.search_directory_text_view);
            if (search != null && search.hasOnClickListeners()) {
                search.performClick();
            }
        }
        // Checks every dialog shown, not just the latest, since other dialogs may open.
        // String.valueOf turns a null message into a string that does not equal the narrowing
        // text.
        java.util.function.BooleanSupplier narrow = () -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && main.getString(R.string.directory_narrow_search_message).equals(
                        String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage())));
        VoicemailJobsTest.waitFor(narrow);
        assertTrue(narrow.getAsBoolean());
        List<String> shown = new java.util.ArrayList<>();
        collect(list.getAdapter().getView(0, null, list), shown);
        // The one entry the server did return is still listed.
        assertEquals(List.of("C", "Carol King"), shown);
    }

    /**
     * Walks the tree depth-first in child order and keeps the texts of text views whose own
     * visibility is VISIBLE. A parent's visibility is not checked, so a visible child of a hidden
     * group is still collected.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

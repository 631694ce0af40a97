/*
 * Robolectric tests of presence and chat that start from the app's launch and use a server reached
 * through Engine.server(), which the tests first seed with accounts and later inspect. Setup
 * creates bob in the host user's group Team and carol outside that list, provisions the client and
 * launches the main activity. Each test then drives the UI with helpers that open menu sections,
 * tap views, rows and preferences, and call settle. settle advances the main looper in 100 ms
 * steps, draws frames and sleeps, so that background work can finish. Assertions read visible
 * texts through texts and rows, PresenceUIEngine's state, Engine.presence(), or the server
 * accounts.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.ui.mainscreen.BuddiesScreen;
import com.belneza.RADialer.ui.mainscreen.ChatScreen;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.Engine;
import stubs.engine.EngineServer;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** Presence and chat, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobsTest {

    /**
     * The host user's account on the server; tests change its password and groups, and read back
     * its buddy URIs, note, availability and watcher requests.
     */
    private EngineServer.Account alice;
    /**
     * Read back by tests to see which messages reached bob.
     */
    private EngineServer.Account bob;
    /**
     * Set once launch returns; settle draws its window only from then on.
     */
    private RADialer main;

    @Before
    public void start() throws Exception {
        // The accounts below are created on the running server before provisioning and launch, so
        // the app starts with them already in place.
        AppHost.startStandIns(false);
        alice = Engine.server().getAccount(AppHost.USER);
        // setFullName returns the account, so the chained result is kept; the buddy list shows the
        // full name "Bob Stone", not the login.
        bob = Engine.server().addAccount("bob", "pw", "2002").setFullName("Bob Stone");
        // carol is on the server but not in the host user's list; tests find her by search, get
        // requests from her, or add her themselves.
        Engine.server().addAccount("carol", "pw", "2003").setFullName("Carol King");
        alice.addBuddy(bob, alice.addGroup("Team"));
        // Provisioning must come before launch, so the app's first start already has its
        // configuration.
        Engine.server().provisionClient(AppHost.USER);
        main = (RADialer) AppHost.launch();
        // Lets startup work finish so that each test begins from a settled main screen.
        settle();
    }

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    // ------------------------------------------------------------------------------------------
    // Helpers: what a user does and sees

    /** Lets the main looper, its delays and the app's worker threads run, and draws frames. */
    void settle() throws Exception {
        // Null until launch assigns main; in that case settle only advances the looper and sleeps,
        // without drawing.
        View root = main == null ? null : main.getWindow().getDecorView();
        // Fifteen rounds give 1.5 s of looper time, with about 300 ms of real time spread between
        // them.
        for (int i = 0; i < 15; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (root != null) {
                // Math.max(1, ...) keeps the bitmap at least 1 by 1, because createBitmap rejects
                // a zero width or height, which a view has before layout.
                root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                        Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
            }
            // idleFor moves only the looper's clock, so this real sleep gives threads off the main
            // looper wall-clock time to post their results.
            Thread.sleep(20);
        }
    }

    /** Taps the section's row in the sliding menu; returns the page shown. */
    Fragment open(Class<?> screen) throws Exception {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        ListView list = (ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list);
        // Entries are matched by exact class identity, and the first match is tapped; a subclass
        // of the wanted screen does not count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ScreenEntry e = (ScreenEntry) list.getAdapter().getItem(i);
            if (e != null && e.getScreenClass() == screen) {
                // A fresh row view is built for the click, and the position is passed as the item
                // id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return page();
            }
        }
        // Reached only when no menu entry opens the given screen class.
        throw new AssertionError("no section " + screen);
    }

    static Fragment page() {
        return RADialer.viewManager.getCurrentPageFragment();
    }

    /** The texts of a view and its visible children (a row need not be attached). */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Both INVISIBLE and GONE views are skipped with all their children, so the parent's check
        // covers the whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Texts are trimmed, and blank ones are dropped; a TextView holding "  Team " gives
        // "Team". EditText is a TextView, so typed contents count as well.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        // Depth-first order: a view's own text comes before its children's, and children follow in
        // index order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The rows of the buddy list: each group's texts, then each of its buddies' texts. */
    static List<List<String>> rows(ExpandableListView list) {
        // The result is flat, a group's row followed by its buddies' rows; Team with Bob gives
        // [[Team], [Bob Stone]], and an empty group gives just its own row.
        List<List<String>> out = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // With no adapter set, the loop does not run and the result is empty.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            // Row views are built fresh, with a null convertView, straight from the adapter, so
            // they need not be attached or on screen. Groups are built as expanded, and children
            // as not the last of their group.
            out.add(texts(a.getGroupView(g, true, null, list)));
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                out.add(texts(a.getChildView(g, c, false, null, list)));
            }
        }
        return out;
    }

    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        // Same as the expandable version: one fresh row per adapter position, and an empty list
        // when there is no adapter.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static void type(EditText field, String text) {
        // The text is set first, so that the Enter key pair that follows acts on it, as a search
        // field's submit does.
        field.setText(text);
        // Both down and up are sent, so that a listener acting on either edge of the Enter key
        // sees a full key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps a view of the page or of its header. */
    void tap(int id) throws Exception {
        // The page is searched first, and the activity only when the page lacks the id or shows it
        // hidden, as with header icons; an id found in neither place makes performClick throw
        // NullPointerException.
        View v = page().getView().findViewById(id);
        if (v == null || !v.isShown()) {
            v = main.findViewById(id);
        }
        v.performClick();
        settle();
    }

    /** Opens the menu, taps the identity bar (quick settings), then the preference of keyRes. */
    Fragment quickSetting(int keyRes) throws Exception {
        main.getSlidingMenu().showMenu();
        settle();
        main.findViewById(R.id.identity_primary_stack_framelayout).performClick();
        settle();
        // The cast fails if the identity bar opened anything other than a settings screen.
        android.preference.Preference p = ((com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract) page())
                .findPreference(main.getString(keyRes));
        // Like the other helpers here, this calls the preference's listener directly instead of
        // tapping its row.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        settle();
        return page();
    }

    ExpandableListView buddyList() throws Exception {
        return (ExpandableListView) page().getView().findViewById(R.id.buddies_list_view);
    }

    /** Taps the row of the list (an ExpandableListView's child) whose texts hold text. */
    void tapChild(ExpandableListView list, String text) throws Exception {
        // Child rows are built fresh from the adapter; the first row whose texts contain the exact
        // string is the one tapped.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                // The click goes to the page's OnChildClickListener with id 0; a page that does
                // not implement that interface fails the cast.
                if (texts(row).contains(text)) {
                    ((ExpandableListView.OnChildClickListener) page()).onChildClick(list, row, g, c, 0);
                    settle();
                    return;
                }
            }
        }
        // The message lists the rows that were there, to show what the search saw.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // Unlike open, this passes the adapter's own item id, for handlers that look the
                // item up by id.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    // ------------------------------------------------------------------------------------------
    // 31 Buddy list with live presence

    @Test
    public void buddyListShowsTheBuddyAndItsStatusChange() throws Exception {
        open(BuddiesScreen.class);
        ExpandableListView list = buddyList();
        // Team is the only group and holds only Bob, so the child at (0, 0) read next is Bob.
        assertEquals(Arrays.asList(Arrays.asList("Team"), Arrays.asList("Bob Stone")), rows(list));
        // Before any change, bob's state as shown is 0.
        com.belneza.RADialer.ui.PeUIBuddy shown = (com.belneza.RADialer.ui.PeUIBuddy) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals(0, shown.getImState());
        // bob's account reports state 2 with a note; the buddy list must follow without being
        // reopened.
        FarEnd.status("bob", 2, "at lunch");
        settle();
        // Read from the adapter again, so that the assertions see whatever object it now holds for
        // bob.
        shown = (com.belneza.RADialer.ui.PeUIBuddy) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals(2, shown.getImState());
        assertEquals("at lunch", shown.getNote());
    }

    // ------------------------------------------------------------------------------------------
    // 38 Chat

    @Test
    public void chatWithABuddySendsReceivesAndShowsTyping() throws Exception {
        open(BuddiesScreen.class);
        tapChild(buddyList(), "Bob Stone");
        Fragment chat = page();
        assertTrue(chat instanceof ChatScreen);
        ((EditText) chat.getView().findViewById(R.id.edittext_message_content)).setText("hi bob");
        settle();
        // The message text was set directly instead of with type, because sending goes through
        // this button, not Enter.
        tap(R.id.btn_send);
        // Element 1 of each received-message array is compared with the text sent.
        assertEquals("hi bob", bob.getReceivedMessages().get(0)[1]);
        FarEnd.typing("bob", true);
        settle();
        // The typing line uses the buddy's full name, not the login.
        assertEquals("Bob Stone is typing…", ((TextView) chat.getView().findViewById(R.id.tv_typing)).getText().toString());
        assertTrue(chat.getView().findViewById(R.id.tv_typing).isShown());
        FarEnd.message("bob", "hi alice");
        settle();
        // The chat on screen gets no notification of its own message.
        assertTrue(Shadows.shadowOf((android.app.NotificationManager) main.getSystemService("notification"))
                .getAllNotifications().isEmpty());
        // Only the last two rows are compared, so any rows before them do not matter.
        List<List<String>> shown = rows((ListView) chat.getView().findViewById(R.id.list_raim_messages));
        // Text index 1 of a message row is compared with the message body.
        assertEquals(Arrays.asList("hi bob", "hi alice"), Arrays.asList(shown.get(shown.size() - 2).get(1),
                shown.get(shown.size() - 1).get(1)));
        // Once bob's message arrives, the typing line must be hidden again.
        assertFalse(chat.getView().findViewById(R.id.tv_typing).isShown());
    }

    // ------------------------------------------------------------------------------------------
    // 37 Conversation list

    @Test
    public void conversationListShowsTheLastMessageAndOpensTheChat() throws Exception {
        // The message arrives before the Messages section is opened, so the list must be built
        // from sessions stored earlier, not from a live update.
        FarEnd.message("bob", "hello alice");
        settle();
        Fragment messages = open(MessagesScreen.class);
        ListView list = (ListView) messages.getView().findViewById(R.id.im_session_list_view);
        // In a conversation row, text 0 is the buddy's name and text 2 is the last message.
        assertEquals(Arrays.asList("Bob Stone", "hello alice"), Arrays.asList(rows(list).get(0).get(0), rows(list).get(0).get(2)));
        tapRow(list, "hello alice");
        assertTrue(page() instanceof ChatScreen);
        assertTrue(texts(page().getView()).contains("hello alice"));
    }

    // ------------------------------------------------------------------------------------------
    // 30 Log out and in; a wrong stored password

    @Test
    public void signOutAndInFromThePresenceSettings() throws Exception {
        com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract settings = openPresenceSettings();
        assertTrue(Engine.presence().isLoggedIn());
        // The same preference signs out when signed in and opens the login dialog when signed out;
        // the second call below shows the dialog.
        clickPreference("presence_login");
        assertFalse(Engine.presence().isLoggedIn());
        // The summary has to change as soon as the logout settles, without reopening the screen.
        assertEquals(main.getString(R.string.presence_settings_signed_out), settings.findPreference("presence_login").getSummary().toString());

        clickPreference("presence_login");
        // The dialog's user name is expected to be prefilled with the host user's login, and OK is
        // pressed without any field being typed into.
        android.app.AlertDialog login = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHost.USER, ((EditText) login.findViewById(R.id.presence_username)).getText().toString());
        login.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Real time first, so that the login can finish off the main looper before settle runs it.
        Thread.sleep(300);
        settle();
        assertTrue(Engine.presence().isLoggedIn());
        assertEquals(main.getString(R.string.presence_settings_signed_in, AppHost.USER),
                settings.findPreference("presence_login").getSummary().toString());
        // The saved password, which the dialog filled in, stays saved.
        assertEquals(1, com.belneza.RADialer.jni.configmgr.configMgr.getIntValue(com.belneza.RADialer.jni.configmgr.configMgr.RAConfigGroupPeEngine,
                com.belneza.RADialer.jni.configmgr.configParams.RA_I_PE_USRER_PASSWORD_SAVE));
        // The stored value is encrypted; decrypting it must give back the password the app was
        // provisioned with.
        assertEquals(AppHost.PASSWORD, com.belneza.RADialer.jni.ax.AxUtils.decryptData(com.belneza.RADialer.jni.configmgr.configMgr.getStringValue(
                com.belneza.RADialer.jni.configmgr.configMgr.RAConfigGroupPeEngine, com.belneza.RADialer.jni.configmgr.configParams.RA_S_PE_USRER_PASSWORD)));
        open(BuddiesScreen.class);
        // After signing in again, the buddy list must be rebuilt from the server with the same
        // group and buddy.
        assertEquals(Arrays.asList(Arrays.asList("Team"), Arrays.asList("Bob Stone")), rows(buddyList()));
    }

    /** Menu, Settings, Preferences, Presence and IM; returns that screen. */
    com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract openPresenceSettings() throws Exception {
        // Each step must leave a settings screen as the page, since clickPreference casts the page
        // to one.
        open(com.belneza.RADialer.ui.mainscreen.SettingsScreen.class);
        clickPreference("preference_setting_screen");
        clickPreference("presence_preference_screen");
        return (com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract) page();
    }

    void clickPreference(String key) throws Exception {
        // The key must be a preference of the page on screen at this moment, or p is null and the
        // next line throws.
        android.preference.Preference p = ((com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract) page()).findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        settle();
    }

    /** The password field's OK: the preference hands on the typed password. */
    void enterPresencePassword(String password) throws Exception {
        android.preference.Preference p = ((com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract) page()).findPreference("presence_password");
        // The change listener gets the typed text as the new value, as the password dialog's OK
        // would hand it on.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, password);
        // The engine stops and logs in again; the sleep and settle give that time to finish before
        // the assertions run.
        Thread.sleep(300);
        settle();
    }

    @Test
    public void changeThePresencePasswordAfterTheServerChangedIt() throws Exception {
        openPresenceSettings();
        // The server's password changes first, so the new one entered next is the password that
        // logs in.
        alice.setPassword("newsecret");
        enterPresencePassword("newsecret");
        // The engine was stopped and logged in again with the new password.
        assertTrue(Engine.presence().isLoggedIn());
        assertTrue(PresenceUIEngine.getInstance().isLoggedIn());
        assertEquals("newsecret", com.belneza.RADialer.jni.ax.AxUtils.decryptData(com.belneza.RADialer.jni.configmgr.configMgr.getStringValue(
                com.belneza.RADialer.jni.configmgr.configMgr.RAConfigGroupPeEngine, com.belneza.RADialer.jni.configmgr.configParams.RA_S_PE_USRER_PASSWORD)));
        // A password with an accented letter is stored as typed and logs in again.
        alice.setPassword("geheim-\u00e4\u00df");
        enterPresencePassword("geheim-\u00e4\u00df");
        assertTrue(Engine.presence().isLoggedIn());
    }

    @Test
    public void aWrongNewPresencePasswordShowsTheError() throws Exception {
        openPresenceSettings();
        // The server still expects the provisioning password, so this login with "wrong" fails.
        enterPresencePassword("wrong");
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The failure dialog is identified by its title and must still be open after settle.
        assertEquals(main.getString(R.string.alert_update_password_failed_confirm), Shadows.shadowOf(d).getTitle().toString());
        assertTrue(d.isShowing());
        // The stored password stays, and logs in again.
        assertTrue(Engine.presence().isLoggedIn());
    }

    @Test
    public void aWrongPresencePasswordAsksForTheLoginAgain() throws Exception {
        // Logged off first, so that the next login uses the stored password against the password
        // changed below.
        PresenceUIEngine.getInstance().logOff();
        settle();
        alice.setPassword("changed");
        PresenceUIEngine.getInstance().logIn();
        settle();
        assertFalse(Engine.presence().isLoggedIn());
        assertFalse(PresenceUIEngine.getInstance().isLoggedIn());
        // After the failed login, the engine flags the login dialog to be shown instead of logging
        // in.
        assertTrue(PresenceUIEngine.getInstance().isShowPresenceLoginDialog());
    }

    // ------------------------------------------------------------------------------------------
    // 32 Add buddies found by a search; 33 remove one

    @Test
    public void addABuddyFoundBySearchIntoAGroup() throws Exception {
        open(BuddiesScreen.class);
        // The first right icon switches the buddy list to editing; img_add then opens the search
        // screen.
        tap(R.id.img_right_icon_one);
        tap(R.id.img_add);
        EditText search = (EditText) page().getView().findViewById(R.id.edittext_search_buddies);
        ListView results = (ListView) page().getView().findViewById(R.id.buddies_list);
        // A pick from an earlier search doesn't carry over to the next one.
        type(search, "bob");
        settle();
        // bob is picked even though he is already a buddy; the next search must not list him.
        tapRow(results, "Bob Stone");
        type(search, "carol");
        settle();
        // The second search lists only carol, so bob's earlier pick does not show there.
        assertEquals(Arrays.asList(Arrays.asList("Carol King")), rows(results));
        tapRow(results, "Carol King");
        // Going back from the search leads to the group choice; picking Team and going back again
        // returns to the buddy list.
        tap(R.id.img_previous);
        tapRow((ListView) page().getView().findViewById(R.id.groups_list), "Team");
        tap(R.id.img_previous);
        // bob stays in the list once, and carol is added after him.
        assertEquals(Arrays.asList("bob@example.com", "carol@example.com"), alice.getBuddyUris());
        assertTrue(rows(buddyList()).contains(Arrays.asList("Carol King")));
    }

    @Test
    public void anEmptySearchFindsNobody() throws Exception {
        open(BuddiesScreen.class);
        tap(R.id.img_right_icon_one);
        tap(R.id.img_add);
        // Enter on an empty field still runs the search, which must show the no-result toast and
        // list nothing.
        type((EditText) page().getView().findViewById(R.id.edittext_search_buddies), "");
        settle();
        assertEquals(main.getString(R.string.search_no_result), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows((ListView) page().getView().findViewById(R.id.buddies_list)).size());
    }

    @Test
    public void removeTheLastBuddyOfAGroup() throws Exception {
        open(BuddiesScreen.class);
        tap(R.id.img_right_icon_one);
        // In edit mode, tapping a buddy selects him, and the remove icon then removes every buddy
        // selected.
        tapChild(buddyList(), "Bob Stone");
        tap(R.id.img_remove);
        assertEquals(new ArrayList<String>(), alice.getBuddyUris());
        // The group empties, and it leaves the displayed list as well, which ends up with no rows
        // at all.
        assertEquals(new ArrayList<List<String>>(), rows(buddyList()));
    }

    // ------------------------------------------------------------------------------------------
    // 34 Buddy groups

    /** From the buddy list: edit, groups; returns the groups screen. */
    Fragment openGroups() throws Exception {
        open(BuddiesScreen.class);
        tap(R.id.img_right_icon_one);
        tap(R.id.img_group);
        return page();
    }

    @Test
    public void addAGroupThenDeleteIt() throws Exception {
        openGroups();
        tap(R.id.img_right_icon);
        tap(R.id.img_add_group);
        ListView groups = (ListView) page().getView().findViewById(R.id.list_groups);
        // getChildAt covers only laid-out rows, so this relies on the new group's row being the
        // last one laid out.
        EditText name = (EditText) groups.getChildAt(groups.getChildCount() - 1).findViewById(R.id.tv_display_name_group);
        // Focus is given to the field before its text is replaced, as a user's tap would do.
        name.requestFocus();
        name.setText("Sales");
        tap(R.id.img_previous);
        // The page texts are the header and then each group name in list order, Sales before Team.
        assertEquals(Arrays.asList("Groups", "Sales", "Team"), texts(page().getView()));
        assertEquals(Arrays.asList("Sales", "Team"), groupNames());

        tap(R.id.img_right_icon);
        groups = (ListView) page().getView().findViewById(R.id.list_groups);
        // Only laid-out rows are searched, and every row holding "Sales" gets its check box
        // clicked.
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (texts(groups.getChildAt(i)).contains("Sales")) {
                groups.getChildAt(i).findViewById(R.id.cb_choose_group).performClick();
            }
        }
        tap(R.id.img_delete_group);
        // Deletion waits for the confirmation dialog; its positive button confirms it.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Team"), groupNames());
        // After deletion the header reads "Edit groups", not the "Groups" seen after the earlier
        // done.
        assertEquals(Arrays.asList("Edit groups", "Team"), texts(page().getView()));
    }

    /** Groups, edit, types the new name over the first group's, then done. */
    private void renameTheFirstGroup(String newName) throws Exception {
        openGroups();
        tap(R.id.img_right_icon);
        ListView groups = (ListView) page().getView().findViewById(R.id.list_groups);
        // Row 0 is the first group; with only Team on the server, that is Team.
        EditText name = (EditText) groups.getChildAt(0).findViewById(R.id.tv_display_name_group);
        name.requestFocus();
        name.setText(newName);
        tap(R.id.img_previous);
    }

    @Test
    public void renameAGroup() throws Exception {
        renameTheFirstGroup("Core");
        // The rename reaches the server off the main looper; the sleep and settle give it time
        // before the names are read.
        Thread.sleep(300);
        settle();
        assertEquals(Arrays.asList("Core"), groupNames());
        assertEquals(Arrays.asList("Groups", "Core"), texts(page().getView()));
    }

    @Test
    public void addABuddyToAGroupAndRemoveIt() throws Exception {
        // A group added on the server reaches the app only at its next login, hence the logoff and
        // login.
        alice.addGroup("Sales");
        PresenceUIEngine.getInstance().logOff();
        settle();
        PresenceUIEngine.getInstance().logIn();
        settle();
        Fragment groups = openGroups();
        tapRow((ListView) groups.getView().findViewById(R.id.list_groups), "Sales");
        ListView members = (ListView) page().getView().findViewById(R.id.list_buddys);
        // The members list is read again after the steps below, and it must follow them without
        // being reopened.
        assertEquals(0, rows(members).size());
        tap(R.id.img_add);
        // The search screen opened from a group lists buddies; picking bob and going back adds him
        // to Sales.
        tapRow((ListView) page().getView().findViewById(R.id.buddies_list), "Bob Stone");
        tap(R.id.img_previous);
        assertEquals(Arrays.asList(Arrays.asList("Bob Stone")), rows(members));

        // Tapping the member selects him, and the remove icon removes him from Sales only.
        tapRow(members, "Bob Stone");
        tap(R.id.img_remove);
        assertEquals(0, rows(members).size());
        // Bob stays a buddy, in his other group.
        assertEquals(Arrays.asList("bob@example.com"), alice.getBuddyUris());
    }

    /** The groups of the user's buddy list as the server holds them. */
    List<String> groupNames() throws Exception {
        List<String> names = new ArrayList<>();
        // The names come from PresenceUIEngine's group list, in the order it holds them.
        for (com.belneza.RADialer.ui.PeUIGroup g : PresenceUIEngine.getInstance().getGroups()) {
            names.add(g.getDisplayName());
        }
        return names;
    }

    // ------------------------------------------------------------------------------------------
    // 35 Buddy requests

    @Test
    public void acceptABuddyRequestAndAddTheRequester() throws Exception {
        FarEnd.buddyRequest("carol", AppHost.USER);
        settle();
        // setup creates, starts and resumes the activity, so its list is filled from the pending
        // requests.
        PresenceNotificationsActivity notes = org.robolectric.Robolectric.buildActivity(PresenceNotificationsActivity.class).setup().get();
        ListView list = notes.getListView();
        assertEquals(Arrays.asList(Arrays.asList("Carol King")), rows(list));
        // Tapping the request row chooses the request for the dialog built next.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Robolectric's showDialog(id) asks onCreateDialog(id) only; Android asks onCreateDialog(id, args).
        android.app.AlertDialog d = (android.app.AlertDialog) notes.onCreateDialog(1, null);
        d.show();
        // In this dialog the negative button adds the requester as a buddy; the positive button
        // only acknowledges, as the other request test shows.
        d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Arrays.asList("bob@example.com", "carol@example.com"), alice.getBuddyUris());
        // The request is gone from the server once it has been answered.
        assertTrue(alice.getWatcherRequests().isEmpty());
    }

    // ------------------------------------------------------------------------------------------
    // 36 Own location

    @Test
    public void setOwnLocationInQuickSettings() throws Exception {
        Fragment quick = quickSetting(R.string.presence_location_key);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Each dialog row's first text is its label; the fourth item, Reset, comes after the three
        // places.
        assertEquals(Arrays.asList("Home", "Work", "On the road", "Reset"), rows(d.getListView()).stream()
                .map(r -> r.get(0)).collect(java.util.stream.Collectors.toList()));
        // -1 before any location has been set.
        assertEquals(-1, PresenceUIEngine.getInstance().getSelfPresence().getLocation());
        // Item 1 is "Work", matching the elocWork expected below.
        Shadows.shadowOf(d).clickOnItem(1);
        settle();
        // The engine sends the user's presence back as the server now holds it.
        assertEquals(com.belneza.RADialer.jni.peEngine.PeApi.elocWork, PresenceUIEngine.getInstance().getSelfPresence().getLocation());
    }

    @Test
    public void aLocationIconClearedBeforeTheRowIsShownStaysCleared() throws Exception {
        // Built with null attributes, outside any preference screen, to reach getView directly.
        com.belneza.RADialer.ui.preference.IconPreference location = new com.belneza.RADialer.ui.preference.IconPreference(main, null);
        location.setIconId(R.drawable.ea_mobile_icon);
        // The icon is cleared before any row view exists, so getView must honour the cleared state
        // when it builds the row.
        location.clearIcon();
        View row = location.getView(null, new android.widget.LinearLayout(main));
        assertEquals(null, row.findViewById(R.id.icon).getBackground());
    }

    // ------------------------------------------------------------------------------------------
    // 39 History clean-up by its alarm

    @Test
    public void theCleanUpAlarmRemovesEndedConversations() throws Exception {
        FarEnd.message("bob", "old");
        // The chat is ended by bob's side, so the session is no longer active but stays stored.
        FarEnd.leaveChat("bob");
        settle();
        // History setting 0 is set before the alarm fires, so the clean-up this test expects
        // removes the ended session.
        com.belneza.RADialer.jni.configmgr.configMgr.setIntValue(com.belneza.RADialer.jni.configmgr.configMgr.RAConfigGroupPeEngine,
                com.belneza.RADialer.jni.configmgr.configParams.RA_I_IM_HISTORY, 0);
        Fragment messages = open(MessagesScreen.class);
        ListView list = (ListView) messages.getView().findViewById(R.id.im_session_list_view);
        assertEquals(1, rows(list).size());
        // The alarm's receiver is called directly with its action, as the alarm would deliver it.
        new AlarmListener().onReceive(main, new android.content.Intent(AlarmListener.CLEAR_IM_HISTORY_ACTION));
        Thread.sleep(300);
        settle();
        // The same list view is read, so it has to refresh by itself once the stored session is
        // removed.
        assertEquals(0, rows(list).size());
    }

    // ------------------------------------------------------------------------------------------
    // Added: 33 move, 34 blank name, 35 acknowledge, 36 availability and note, 37 close/delete, 38 group chat

    /** Adds carol to a second group on the server and logs in again, so the list shows her. */
    void carolInSales() throws Exception {
        // carol goes into a new Sales group, and the logoff and login make the app load the
        // changed list.
        alice.addBuddy(Engine.server().getAccount("carol"), alice.addGroup("Sales"));
        PresenceUIEngine.getInstance().logOff();
        settle();
        PresenceUIEngine.getInstance().logIn();
        settle();
    }

    static void touch(View v, int action, int y) {
        // The touch is always at x = 10 with down time 0; only the action and y change between
        // calls.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void dragABuddyIntoAnotherGroup() throws Exception {
        carolInSales();
        open(BuddiesScreen.class);
        tap(R.id.img_right_icon_one);
        ExpandableListView list = buddyList();
        tap(R.id.img_remove); // nothing selected: nobody is removed
        assertEquals(Arrays.asList("bob@example.com", "carol@example.com"), alice.getBuddyUris());
        assertEquals(4, list.getChildCount()); // Sales, Carol, Team, Bob or Team, Bob, Sales, Carol
        // The group order may vary, so bob's row index is found first, and the other buddy row
        // becomes the drop target.
        int from = texts(list.getChildAt(1)).contains("Bob Stone") ? 1 : 3;
        int to = from == 1 ? 3 : 1;
        View row = list.getChildAt(from);
        // The drag starts with a press at the middle of bob's row, and the long-click listener is
        // then called directly to begin it.
        touch(list, android.view.MotionEvent.ACTION_DOWN, row.getTop() + row.getHeight() / 2);
        list.getOnItemLongClickListener().onItemLongClick(list, row, from, list.getItemIdAtPosition(from));
        View target = list.getChildAt(to);
        // The move and the release both land at the middle of carol's row, so bob drops into her
        // group.
        touch(list, android.view.MotionEvent.ACTION_MOVE, target.getTop() + target.getHeight() / 2);
        touch(list, android.view.MotionEvent.ACTION_UP, target.getTop() + target.getHeight() / 2);
        // The move reaches the server off the main looper before the list is read.
        Thread.sleep(300);
        settle();
        // Bob left Team for Sales: Team is gone from the list, Sales holds both.
        List<List<String>> shown = rows(buddyList());
        // Team loses its only buddy and leaves the list, so Sales becomes the first row.
        assertEquals(Arrays.asList("Sales"), shown.get(0));
        assertTrue(shown.containsAll(Arrays.asList(Arrays.asList("Bob Stone"), Arrays.asList("Carol King"))));
        assertFalse(shown.contains(Arrays.asList("Team")));
    }

    @Test
    public void aBlankGroupNameIsRefused() throws Exception {
        // A one-space name is trimmed to blank and must be refused with the empty-name dialog.
        renameTheFirstGroup(" ");
        assertEquals(main.getString(R.string.group_name_is_empty), Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused rename leaves Team unchanged in the engine's group list.
        assertEquals(Arrays.asList("Team"), groupNames());
    }

    @Test
    public void acknowledgeABuddyRequestWithoutAddingTheRequester() throws Exception {
        FarEnd.buddyRequest("carol", AppHost.USER);
        settle();
        PresenceNotificationsActivity notes = org.robolectric.Robolectric.buildActivity(PresenceNotificationsActivity.class).setup().get();
        ListView list = notes.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        android.app.AlertDialog d = (android.app.AlertDialog) notes.onCreateDialog(1, null);
        d.show();
        // The positive button acknowledges the request without adding carol as a buddy.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only bob remains a buddy, while the request is still cleared below.
        assertEquals(Arrays.asList("bob@example.com"), alice.getBuddyUris());
        assertTrue(alice.getWatcherRequests().isEmpty());
    }

    @Test
    public void setOwnAvailabilityInQuickSettings() throws Exception {
        // Must run before the quick setting opens, since the item is offered only for the older
        // server version.
        olderServer();
        quickSetting(R.string.presence_availability_key);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Item 2's label is the in-a-meeting text, and picking it sets state 2 on both the server
        // and the self presence.
        assertEquals(main.getString(R.string.in_a_meeting), rows(d.getListView()).get(2).get(0));
        Shadows.shadowOf(d).clickOnItem(2);
        settle();
        assertEquals(2, alice.getImState());
        assertEquals(2, PresenceUIEngine.getInstance().getSelfPresence().getImState());
    }

    /** Availability and note are offered on servers before 9 (not Cosmo). */
    static void olderServer() {
        // The version string is set in the common config group, which the app reads to decide what
        // to offer.
        com.belneza.RADialer.jni.configmgr.configMgr.setStringValue(com.belneza.RADialer.jni.configmgr.configMgr.RAConfigGroupCommon,
                com.belneza.RADialer.jni.configmgr.configParams.RA_S_RAMP_CMN_IMGVERSION, "8.5.0");
    }

    /** Types the note in its dialog and taps Update. */
    void enterNote(String note) throws Exception {
        quickSetting(R.string.presence_note_key);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.status_message_text)).setText(note);
        // The positive button sends the note typed into the dialog's field.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void setOwnNoteThenAnEmptyNoteClearsIt() throws Exception {
        olderServer();
        enterNote("back at 3");
        assertEquals("back at 3", alice.getNote());
        assertEquals("back at 3", PresenceUIEngine.getInstance().getSelfPresence().getNote());
        // An empty note is sent as such and clears the stored note.
        enterNote("");
        assertEquals("", alice.getNote());
    }

    /** Long-presses the conversation row holding text and picks the dialog's item. */
    void longPressConversation(ListView list, String text, int item) throws Exception {
        // Rows are built fresh as in tapRow; the first match gets a long press, and the dialog
        // item at the given index is picked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The long-click listener is called directly with the adapter's item id, and its
                // dialog becomes the latest one.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
                settle();
                Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                settle();
                return;
            }
        }
        // Reached when no row holds the text, in which case no dialog is opened.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void closeAConversationThenDeleteIt() throws Exception {
        FarEnd.message("bob", "hello alice");
        settle();
        ListView list = (ListView) open(MessagesScreen.class).getView().findViewById(R.id.im_session_list_view);
        // On an active conversation, item 1 closes the session; the checks below show it stays
        // listed but inactive.
        longPressConversation(list, "hello alice", 1);
        // Closed: the session ends for the engine but stays in the list.
        assertEquals(1, rows(list).size());
        // The adapter's item is the cursor positioned on that row, which IMSession reads.
        assertFalse(new com.belneza.RADialer.IMDatabase.IMSession((android.database.Cursor) list.getAdapter().getItem(0)).isActiveIMSession());
        // Item 1 again, now on the closed conversation, removes it from the list.
        longPressConversation(list, "hello alice", 1);
        assertEquals(0, rows(list).size());
    }

    @Test
    public void chatWithTwoBuddiesPickedForANewConversation() throws Exception {
        carolInSales();
        open(MessagesScreen.class);
        tap(R.id.img_right_icon_one);
        Fragment picker = page();
        // Send with nobody picked stays on the picker.
        tap(R.id.img_right_icon);
        assertTrue(page() == picker);
        EditText to = (EditText) picker.getView().findViewById(R.id.recipient_participant_edit);
        ListView found = (ListView) picker.getView().findViewById(android.R.id.list);
        // Setting the text filters the found list; each pick adds one recipient, and the second
        // search does not drop the first pick.
        to.setText("Bob");
        settle();
        tapRow(found, "Bob Stone");
        to.setText("Carol");
        settle();
        tapRow(found, "Carol King");
        // With two recipients picked, send opens a chat that goes to both of them.
        tap(R.id.img_right_icon);
        Fragment chat = page();
        assertTrue(chat instanceof ChatScreen);
        ((EditText) chat.getView().findViewById(R.id.edittext_message_content)).setText("hi both");
        settle();
        tap(R.id.btn_send);
        // Delivery to two accounts runs off the main looper; the sleep gives it time before the
        // server accounts are read.
        Thread.sleep(300);
        settle();
        assertEquals("hi both", bob.getReceivedMessages().get(0)[1]);
        assertEquals("hi both", Engine.server().getAccount("carol").getReceivedMessages().get(0)[1]);
        // The IM database outlives the test: close and delete the conversation from the list.
        ListView list = (ListView) open(MessagesScreen.class).getView().findViewById(R.id.im_session_list_view);
        // Item 2 of an active conversation's dialog removes it from the list outright, which the
        // loop below checks for the sent text.
        longPressConversation(list, "hi both", 2);
        for (List<String> row : rows(list)) {
            assertFalse(row.contains("hi both"));
        }
    }
}

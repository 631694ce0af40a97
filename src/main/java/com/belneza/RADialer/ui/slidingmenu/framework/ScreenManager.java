/*
 * Keeps the main menu's section order, drives its badge counts, and opens chat screens, all
 * through one lazily created shared instance. The order is read from the config once, normalized
 * by completeOrder and cached; setSectionsOrder changes only that cache until
 * storeSectionOrderFromConfigMgr writes it back. Badge listeners are kept per section id under
 * their own lock, and updateNotificationCounter moves to the main thread before counting and
 * calling them. Chat entry points look up a buddy or group in PresenceUIEngine, reuse or create an
 * IMSession in IMDatabase, and hand a ChatScreen carrying the session id to
 * RADialer.switchContentView.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.ScreenNavigationActivity;
import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasVmStatus;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.mainscreen.AllContactsScreen;
import com.belneza.RADialer.ui.mainscreen.BuddiesScreen;
import com.belneza.RADialer.ui.mainscreen.ChatScreen;
import com.belneza.RADialer.ui.mainscreen.KeypadScreen;
import com.belneza.RADialer.ui.mainscreen.MeetingsScreen;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;
import com.belneza.RADialer.ui.mainscreen.RecentScreen;
import com.belneza.RADialer.ui.mainscreen.VoiceMailScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The main sections of the menu, their order as the user set it, their badge counts, and the way
 * into a chat. Pages themselves are ViewManager's.
 */
public class ScreenManager
{
  /**
   * These ids are indices into SCREEN_GROUP (4 is the voicemail entry, 5 messages, 7 meetings),
   * and getNotificationCount switches on them, so reordering SCREEN_GROUP means changing these
   * too.
   */
  private static final int SECTION_VOICEMAIL = 4;
  private static final int SECTION_MESSAGES = 5;
  private static final int SECTION_MEETINGS = 7;
  /**
   * The same tag is given to switchContentView for every chat screen.
   */
  private static final String CHAT_SCREEN_TAG = "ChatScreen";

  /**
   * Indexed by section id. Favorites has no screen class in this build; that section is left out
   * of the order.
   */
  public static ScreenEntry[] SCREEN_GROUP = {
    new ScreenEntry(1, 0, R.string.section_keypad, R.drawable.sidebar_keypad_icon, KeypadScreen.class),
    new ScreenEntry(1, 1, R.string.section_recents, R.drawable.sidebar_recents_icon, RecentScreen.class),
    new ScreenEntry(1, 2, R.string.section_contacts, R.drawable.sidebar_conacts_icon, AllContactsScreen.class),
    new ScreenEntry(1, 3, R.string.section_favorites, R.drawable.sidebar_favorites_icon, null),
    new ScreenEntry(1, SECTION_VOICEMAIL, R.string.tab_bar_title_voice_mail, R.drawable.sidebar_voicemail_icon, VoiceMailScreen.class),
    new ScreenEntry(1, SECTION_MESSAGES, R.string.section_messages, R.drawable.sidebar_messages_icon, MessagesScreen.class),
    new ScreenEntry(1, 6, R.string.section_buddies, R.drawable.sidebar_buddies_icon, BuddiesScreen.class),
    new ScreenEntry(1, SECTION_MEETINGS, R.string.tab_bar_title_today, R.drawable.sidebar_meetings_icon, MeetingsScreen.class)
  };

  /**
   * Created on the first getInstance call; that method is synchronized, so two threads cannot each
   * create one.
   */
  private static ScreenManager sInstance;
  /**
   * Null until the first getSectionsOrder or setSectionsOrder; after that it is always a
   * completeOrder result, so it holds each available section exactly once.
   */
  private int[] mSectionsOrder;
  /**
   * Keyed by section id, so a second listener for a section replaces the first. Guarded by locking
   * the array itself, not the manager.
   */
  private final SparseArray<INumberNotificationListener> mCounterListeners = new SparseArray<INumberNotificationListener>();

  private ScreenManager()
  {
  }

  public static synchronized ScreenManager getInstance()
  {
    if (sInstance == null)
      sInstance = new ScreenManager();
    return sInstance;
  }

  // ---------------------------------------------------------------------------------------------
  // Section order

  /**
   * Section ids in menu order. Read from the config the first time; ids that are unknown,
   * screenless or repeated are dropped and sections missing from it are appended.
   */
  public synchronized int[] getSectionsOrder()
  {
    // Example: a stored "6,0,,x,3" keeps 6 and 0, skips the blank and "x" as unparsable, drops 3
    // because it has no screen class, then appends 1, 2, 4, 5 and 7, giving [6,0,1,2,4,5,7].
    if (this.mSectionsOrder == null)
    {
      String stored = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SECTIONS_ORDER, "");
      // An empty stored string splits into one blank id that fails to parse, so the result is
      // every available section in index order.
      this.mSectionsOrder = completeOrder(stored != null ? stored.split(",") : new String[0]);
    }
    // A copy is returned so a caller can reorder it without changing the cached order.
    return (int[])this.mSectionsOrder.clone();
  }

  public synchronized void setSectionsOrder(int[] order)
  {
    String[] ids = new String[order.length];
    for (int i = 0; i < order.length; i++)
      ids[i] = String.valueOf(order[i]);
    // The ids go through the same filtering as the stored string, so unknown or repeated ids are
    // dropped here as well.
    this.mSectionsOrder = completeOrder(ids);
  }

  /**
   * Writes the current order to the config as comma-separated section ids, e.g. "6,0,1,2,4,5".
   */
  public synchronized void storeSectionOrderFromConfigMgr()
  {
    // Going through getSectionsOrder loads the order from the config first if it was never read,
    // so the written value is always a normalized order.
    int[] order = getSectionsOrder();
    StringBuilder value = new StringBuilder();
    for (int i = 0; i < order.length; i++)
    {
      // Commas go only between ids, with none leading or trailing.
      if (i > 0)
        value.append(',');
      value.append(order[i]);
    }
    configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SECTIONS_ORDER, value.toString());
  }

  /**
   * The first pass keeps the caller's order; the second appends each available section it left
   * out, in index order.
   */
  private static int[] completeOrder(String[] ids)
  {
    List<Integer> order = new ArrayList<Integer>();
    for (String id : ids)
    {
      try
      {
        // Trimming lets ids such as " 4" parse.
        Integer section = Integer.valueOf(id.trim());
        if (isAvailableSection(section.intValue()) && !order.contains(section))
          order.add(section);
      }
      catch (NumberFormatException e)
      {
      }
    }
    for (int section = 0; section < SCREEN_GROUP.length; section++)
      if (isAvailableSection(section) && !order.contains(Integer.valueOf(section)))
        order.add(Integer.valueOf(section));
    int[] result = new int[order.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = order.get(i).intValue();
    return result;
  }

  private static boolean isAvailableSection(int section)
  {
    // The bounds checks come first so the array access is reached only for a valid index.
    return (section >= 0) && (section < SCREEN_GROUP.length) && (SCREEN_GROUP[section].getScreenClass() != null);
  }

  // ---------------------------------------------------------------------------------------------
  // Badge counts

  /**
   * The menu shows the count of a section through this listener; null removes it.
   */
  public void setNumberNotificationListener(int section, INumberNotificationListener listener)
  {
    // Locked because updateNotificationCounter copies this array on the main thread while other
    // threads may register or remove listeners.
    synchronized (this.mCounterListeners)
    {
      if (listener != null)
        this.mCounterListeners.put(section, listener);
      else
        this.mCounterListeners.remove(section);
    }
  }

  /**
   * Counts anew for every section with a listener and tells it, on the main thread.
   */
  public void updateNotificationCounter()
  {
    // On any other thread, including one without a looper, the call reposts itself to the main
    // looper and returns, so listeners are only ever called on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          updateNotificationCounter();
        }
      });
      return;
    }
    SparseArray<INumberNotificationListener> listeners;
    synchronized (this.mCounterListeners)
    {
      // The copy is taken under the lock so listeners can register or unregister during their
      // callbacks, and the database and calendar queries below run without holding it.
      listeners = this.mCounterListeners.clone();
    }
    for (int i = 0; i < listeners.size(); i++)
      listeners.valueAt(i).onNumberNotificationChange(getNotificationCount(listeners.keyAt(i)));
  }

  /**
   * Unheard voicemails, unread chat messages, and meetings while the conference dialer is on;
   * other sections count nothing.
   */
  private int getNotificationCount(int section)
  {
    switch (section)
    {
    case SECTION_VOICEMAIL:
      // When no voicemail status is held, the count is 0.
      CasVmStatus vmStatus = CasManager.getInstance().getLastVmStatus();
      return vmStatus != null ? vmStatus.getUnheardVmCount() : 0;
    case SECTION_MESSAGES:
      return IMDatabase.getInstance().getNumberOfUnreadMessage();
    case SECTION_MEETINGS:
      Activity context = RADialer.getContext();
      // The config flag defaults to 1 when absent, so the count is on unless the flag is set to 0.
      if ((context == null) || (configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_DIALER, 1L) == 0))
        return 0;
      Cursor meetings = CalendarEventManager.getInstance(context).retrieveMeetings();
      if (meetings == null)
        return 0;
      try
      {
        return meetings.getCount();
      }
      finally
      {
        // Closed in the finally block so the cursor is released even if getCount throws.
        meetings.close();
      }
    default:
      return 0;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Chats

  /**
   * Opens the one-to-one chat with that buddy, the earlier one if there is one.
   */
  public void initChatConversationWithBuddyID(RADialer context, int buddyUiId, boolean isScroll, boolean isPersistent)
  {
    PresenceUIEngine peEngine = PresenceUIEngine.getInstance();
    PeUIBuddy buddy = peEngine != null ? peEngine.getPeUIBuddyByUIID(buddyUiId) : null;
    // A missing presence engine and an unknown uiId are both logged and end here without opening
    // anything.
    if (buddy == null)
    {
      AxLog.w("ScreenManager.initChatConversationWithBuddyID(): Buddy not found. uiId=%d\n", buddyUiId);
      return;
    }
    IMDatabase database = IMDatabase.getInstance();
    // An existing one-to-one session with the buddy's URI is reused; otherwise a non-conference
    // session is created with just this buddy.
    IMSession session = database.getOneToOneSessionByParticipantUri(buddy.getUri());
    long sessionDBID;
    if (session != null)
    {
      sessionDBID = session.getDatabaseID();
    }
    else
    {
      List<PeUIBuddy> participants = new ArrayList<PeUIBuddy>();
      participants.add(buddy);
      sessionDBID = addSession(database, participants, false);
    }
    showChatScreen(context, sessionDBID, isScroll, isPersistent);
  }

  /**
   * Opens a group chat with the members available for IM: the active one with just them, or a
   * new one.
   */
  public void initChatConversationWithGroupID(RADialer context, int groupId, boolean isScroll, boolean isPersistent)
  {
    PresenceUIEngine peEngine = PresenceUIEngine.getInstance();
    PeUIGroup group = peEngine != null ? peEngine.groupIndex(groupId) : null;
    if (group == null)
    {
      AxLog.w("ScreenManager.initChatConversationWithGroupID(): Group not found. groupId=%d\n", groupId);
      return;
    }
    List<PeUIBuddy> participants = new ArrayList<PeUIBuddy>();
    List<PeApiBuddy> apiBuddies = new ArrayList<PeApiBuddy>();
    // Only members that isAvailableForIM accepts take part; when none do, the method returns
    // without logging, unlike the unknown-group case.
    for (PeUIBuddy buddy : group.getBuddys())
      if (PresenceUIEngine.isAvailableForIM(buddy))
      {
        participants.add(buddy);
        apiBuddies.add(buddy.apiBuddy());
      }
    if (participants.isEmpty())
      return;
    IMDatabase database = IMDatabase.getInstance();
    // An existing session is matched by the list of available members; a new one is marked as a
    // conference.
    IMSession session = database.getActiveIMSessionByBuddies(apiBuddies);
    long sessionDBID = session != null ? session.getDatabaseID() : addSession(database, participants, true);
    showChatScreen(context, sessionDBID, isScroll, isPersistent);
  }

  public void openChatScreen(RADialer context, long sessionDBID, boolean isScroll)
  {
    showChatScreen(context, sessionDBID, isScroll, false);
  }

  private static long addSession(IMDatabase database, List<PeUIBuddy> participants, boolean isConference)
  {
    IMSession session = new IMSession();
    session.setConference(isConference);
    // The session is created with an empty participant list and each buddy is then added under the
    // returned id; a negative id means the insert failed, no participants are added, and
    // showChatScreen refuses that id.
    long sessionDBID = database.addNewIMSession(session, new ArrayList<Participant>());
    if (sessionDBID >= 0)
      for (PeUIBuddy buddy : participants)
        database.addParticipantBySessionDBID(sessionDBID, buddy);
    return sessionDBID;
  }

  /**
   * The chat screen finds its session under ScreenNavigationActivity.SESSION_DB_ID in its
   * arguments. Every chat goes on the back stack, under one tag.
   */
  private static void showChatScreen(RADialer context, long sessionDBID, boolean isScroll, boolean isPersistent)
  {
    // A null context or a negative session id, such as from a failed addSession, is logged and
    // nothing is opened.
    if ((context == null) || (sessionDBID < 0))
    {
      AxLog.w("ScreenManager.showChatScreen(): Nothing to open. context=%s sessionDBID=%d\n", context, sessionDBID);
      return;
    }
    ChatScreen chatScreen = new ChatScreen(R.string.chat_screen_title, context);
    Bundle args = new Bundle();
    args.putLong(ScreenNavigationActivity.SESSION_DB_ID, sessionDBID);
    chatScreen.setArguments(args);
    context.switchContentView(chatScreen, CHAT_SCREEN_TAG, isScroll, true, isPersistent);
  }
}

package com.belneza.RADialer.sms;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * SMS history contains all SMS messages across all numbers.
 * 
 * Instead of managing a list of messages, relies on the IM database to store messages.
 *
 */
public class SmsHistory {
    /**
     * Server message ids and IM database ids are separate numbering spaces; these three
     * collections hold IM database ids only.
     */
    private ArrayList<Long> newMessages = new ArrayList<>();   // IM database ids of new messages that need to be reported to the user.
    private ArrayList<Long> sentMessages = new ArrayList<>();  // IM database ids of new messages that were sent (used to select an IM session to open)
    private HashSet<Long> updatedImDbSessions = new HashSet<>();  // Set of IM database ids of sessions that were updated
    
    
    private static SmsHistory instance = new SmsHistory();
    
    public static synchronized SmsHistory getInstance() {
        return instance;
    }
       
    // Returns true if the given SMS server ID is in the history.
    public synchronized boolean hasId(long id) {
       return dbHasSmsMessage(id);
    }
    
    public synchronized void clearMessages() {
      dbClear();    
    }
    
    // Called when we receive a message saying some message IDs were sent.
    // Returns false if we don't have all those message IDs in our history.
    public synchronized boolean processMessagesSentNotification(long[] ids) {
        AxLog.d("SmsHistory.processMessagesSentNotification(): ids=%s\n", Arrays.toString(ids));

        // Ensure the message ids are in our history. If not, return false so the history can be updated first.
        for (long id : ids) {
            if (dbHasSmsMessage(id) == false) {
                AxLog.i("SmsHistory.processMessagesSentNotification(): Message not in local history, need to contact SMS server update history. id=%d", id);
                return false;
            }
        }
            
        // Set their state to successfully sent.
        for (long id : ids) {
            dbUpdateMessageSuccessfullySent(id);
        }
            
        AxLog.d("SmsHistory.processMessagesSentNotification(): Messages updated.\n");
        return true;
    }
    
    /**
     * Walks the list from last to first, so newMessages and sentMessages receive ids in reverse
     * list order. getLastSentSessionDbId therefore sees the sent message that came earliest in the
     * list.
     */
    public synchronized void updateHistory(ArrayList<SmsMessage> updates) {
        AxLog.d("SmsHistory.updateHistory(): updates.size=%d\n",
          updates.size());

        // Add the new messages to our history
        for (int i = 0; i < updates.size(); i++) {
            SmsMessage updatedMessage = updates.get(updates.size()-i-1);
            dbAddOrUpdateMessage(updatedMessage);
        }
        
        AxLog.d("SmsHistory.updateHistory(): Successfully completed.\n");
    }
    
    /**
     * Swaps in a new list instead of clearing, because the caller keeps the returned list and
     * later additions must not appear in it.
     */
    public synchronized ArrayList<Long> grabNewMessages() {
        // Atomically grab the list of new messages
        ArrayList<Long> result = newMessages;
        newMessages = new ArrayList<>();
        return result;
    }
    
    private void dbAddOrUpdateMessage(SmsMessage message) {
        long id = message.getId();
        
        if (dbHasSmsMessage(id)) {
            dbUpdateMessage(message);
        } else {
            dbAddMessage(message);
        }
    }
    
    // Add a message that we don't have in our database yet.
    // The ID is the remote server's message id.
    private void dbAddMessage(SmsMessage newMessage) {
        ContactManager cm = ContactManager.getInstance();
        
        // In case contacts are not loaded, wait for them to load.
        cm.waitForContactsLoaded();
        
        // Resolve the phone number.
        ContactItem contact = cm.findContactByNumber(newMessage.getPhoneNumber());
        Long contactId = null;
        String displayName = null;

        if (contact != null) {
            contactId = contact.getContactId();
            displayName = contact.getDisplayName();
            AxLog.d("SmsHistory.dbAddMessage(): Found contact. contactId=%s displayName='%s' phoneNumber=%s\n",
              contactId != null ? contactId.toString() : "null",
              displayName,
              newMessage.getPhoneNumber());
        } else {
            AxLog.d("SmsHistory.dbAddMessage(): No contact found. phoneNumber=%s\n",
              newMessage.getPhoneNumber());
        }
        
        // Add the message to the database.
        IMDatabase db = IMDatabase.getInstance();
        long messageDbId = db.addMessage(newMessage,
          contactId,            // Pass null if not found
          displayName);         // Ditto
        
        // Records this as either a received new message, or sent message, depending on its state.
        if (newMessage.wasReceived()) {
            newMessages.add(messageDbId);
        } else {    // Sent message
            sentMessages.add(messageDbId);
        }
        
        // The new row is read back to learn which IM session the database assigned the message to.
        IMMessage newImMsg = db.getMessageByMessageDBID(messageDbId);
        long sessionDbId = newImMsg.getIMSessionID();
        updatedImDbSessions.add(sessionDbId);
    }
    
    private void dbUpdateMessage(SmsMessage updatedMessage) {
        IMDatabase db = IMDatabase.getInstance();
        db.updateMessage(updatedMessage); 
          IMMessage updatedImMsg = db.getMessageBySmsId(updatedMessage.getId());
          long sessionDbId = updatedImMsg.getIMSessionID();
          updatedImDbSessions.add(sessionDbId);
    }
    
    /**
     * Pending ids are dropped along with the database so no grab method hands out ids of deleted
     * rows.
     */
    private void dbClear() {
        IMDatabase db = IMDatabase.getInstance();
        db.deleteDatabase();
        newMessages.clear();
        sentMessages.clear();
        updatedImDbSessions.clear();
    }
    
    // Returns true if the message is contained in our database.
    private boolean dbHasSmsMessage(long smsMessageId) {
        IMDatabase db = IMDatabase.getInstance();
        IMMessage message = db.getMessageBySmsId(smsMessageId);
        return (message != null);
    }
    
    private void dbUpdateMessageSuccessfullySent(long id) {
        IMDatabase db = IMDatabase.getInstance();
        db.updateSmsMessageSuccessfullySent(id);
          IMMessage sentImMsg = db.getMessageBySmsId(id);
          long sessionDbId = sentImMsg.getIMSessionID();
          updatedImDbSessions.add(sessionDbId);
    }
    
    public synchronized ArrayList<Long> grabSentImMessageDbIds() {
      // Atomically grab these
      ArrayList<Long> result = sentMessages;
      sentMessages = new ArrayList<>();
      return result;
    }
    
    /**
     * Returns 0 when no sent message is pending or its row is gone; callers treat 0 as no session.
     */
    public synchronized long getLastSentSessionDbId() {
      if (sentMessages.size() == 0) return 0;
        
      long lastMessageDbId = sentMessages.get(sentMessages.size()-1);
      IMDatabase db = IMDatabase.getInstance();
      IMMessage message = db.getMessageByMessageDBID(lastMessageDbId);
      if (message == null) {
        AxLog.w("SmsHistory.getLastSentSessionDbId(): Last sent message not found in the IM database. lastMessageDbId=%d\n",
          lastMessageDbId);
        return 0;
      }
      return message.getIMSessionID();
    }
    
    public synchronized void clearSentMessages() {
      sentMessages.clear();
    }

    
    /**
     * Same swap as grabNewMessages: the caller owns the returned set.
     */
    public synchronized HashSet<Long> grabUpdatedImDbSessions() {
      HashSet<Long> result = updatedImDbSessions;
      updatedImDbSessions = new HashSet<>();
      return result;
    }
}

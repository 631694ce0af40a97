/*
 * Tracks the dialer's call slots (CcApi.MAX_CALLS of them) from call-state events sent by CcApi,
 * and answers the UI's questions about which call actions are allowed right now. updateState
 * routes an event by its numeric state to a handler. The handler either claims an idle slot,
 * updates the slot whose callId matches, or frees a slot; freeing one writes an Android call-log
 * row and may raise a missed-call notification. The handlers share the slot array, the active-slot
 * index, a call count, a merge flag, a saved pre-transfer state and a party-name cache. The call
 * count is recomputed only by updateNumberOfCalls. While a conference is up, its participants live
 * in one slot, with numbers and names joined by ";".
 */
package com.belneza.RADialer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;
import com.belneza.RADialer.ui.mainscreen.RecentScreen;

import java.util.HashMap;

public class CallControlUIState {
  /**
   * Joins two conference participants inside one slot's party and partyName, e.g. party "100;200"
   * and partyName "Alice;Bob"; updateConferenceBecomingRegularCall splits on it again.
   */
  private static final String CONFERENCE_SEPARATE_TOKEN = ";";
  /**
   * Merge state: mergeCalls sets MERGING, and it goes back to IDLE on any disconnected event or
   * when a conference becomes a regular call.
   */
  static private int CONF_STATE_IDLE = 0;
  static private int CONF_STATE_MERGING = 1;
  /**
   * Replaces an empty partyName or CALLER_ID_UNKNOWN in updateAnonymous;
   * updateConferenceBecomingRegularCall shows the unknown string resource for it instead.
   */
  static public final String ANONYMOUS = "Anonymous";
  private static final String CALLER_ID_UNKNOWN = "Caller ID Unknown";

  CallControlUIState     m_state;
  /**
   * Index of the slot the UI treats as current. Many queries index m_callObjs with it without a
   * check, so it must stay a valid slot index.
   */
  int                    m_activeCall = 0;
  /**
   * Count of slots in states 1, 2, 3, 4, 6 or 7. It changes only when updateNumberOfCalls runs, so
   * handlers that skip that call leave it as it was.
   */
  int                    m_numCalls = 0;
  /**
   * Fixed slot array. The constructor fills every entry, so lookups never meet null. The dialling,
   * offering and proceeding handlers replace a slot with the event object itself.
   */
  CcApi.callStateObject  m_callObjs[] = new CcApi.callStateObject[CcApi.MAX_CALLS];
  /**
   * Read by isConferenceJoining, which changes how disconnected and conference-connected events
   * treat the other slot.
   */
  int                    m_confState = CONF_STATE_IDLE;
  /**
   * Set through setUserItendMergeCall and cleared on every disconnected event.
   */
  boolean                m_intendMergeCall = false;
  /**
   * Slot state saved by callTransferring and written back by endCallTransferring, which then
   * resets it to 0. While it is non-zero, updateCallState keeps a slot that receives state 7 in
   * state 11.
   */
  public int             m_stateBeforeTransfer = 0;

  /**
   * Reset to false, and pushed to the UI engine, when a call goes idle and the remaining call
   * count is not exactly one.
   */
  boolean                m_mute = false;
  private static String  TAG = "CallControlUIState";
  /**
   * callId of a call moving to another device, or -1 for none. It is cleared when that callId
   * reaches the idle or disconnected handler. While set, add-call, transfer and handover are
   * refused.
   */
  private int	           m_movingCallId = -1;

  // Store previous partyId and partyName in case of conference call
  HashMap<String,CallPartyAndPartyName> mCallCache =
    new HashMap<String,CallPartyAndPartyName>();

  /**
   * Number and name pair stored in mCallCache. It is keyed by entityKey in
   * updateConferenceConnected and by number in updatePartyNameCache.
   */
  public class CallPartyAndPartyName {
    public String party;
    public String partyName;
  }

  /**
   * Every slot starts free: callId -1 (the marker the callId searches and isMidcallScreenDone rely
   * on) and state 0 (the state the dialling and offering handlers search for to claim a slot).
   */
  public CallControlUIState() {
    for(int i=0; i < CcApi.MAX_CALLS; i++) {
      CcApi.callStateObject obj = new CcApi.callStateObject();
      obj.callId = -1;
      obj.party = "";
      obj.partyName = "";
      obj.reason = -1;
      obj.state = 0;
      obj.type = 2;
      // A new slot counts as missed until something changes callType. Dialling sets OUTGOING_TYPE,
      // and updateCallIdle sets INCOMING_TYPE only for calls answered elsewhere.
      obj.callType = CallLog.Calls.MISSED_TYPE;
      obj.isAnswer = false;
      obj.isConferenceActive = false;
      obj.isConferenceEver = false;
      obj.callRouting = 0;
      obj.isVideoCall = false;

      m_callObjs[i] = obj;
    }
  }

  // Dispatches a call state event to the handler for that state
	void updateState(CcApi.callStateObject call_state) {
		printCallState(String.format("CallControlUIState.updateState(): callId=%d state=%s(%d) - " +
                                 "callMedia:%d\n",
			call_state.callId,
			CcApi.stateToText(call_state.state, false),
			call_state.state,
			call_state.callMedia));

		// States 3, 6, 7 and 10 share updateCallState, and state 14 is handled inline. Any state
		// not listed, such as 5 or 11, changes no slot and only produces the two log lines.
		switch(call_state.state) {
		case 1:
			updateCallDialling(call_state);
			break;
		case 2:
			updateCallProceeding(call_state);
			break;
		case 4:
			updateCallOffering(call_state);
			break;
		case 3:
		case 6:
		case 7:
		case 10:
			updateCallState(call_state);
			break;
		case 0:
			updateCallIdle(call_state);
			break;
		case 8:
			updateCallDisconnecting(call_state);
			break;
		case 9:
			updateCallDisconnected(call_state);
			break;
		case 12:
			updateCallInfo(call_state);
			break;
		case 13:
			updateConferenceConnected(call_state);
			break;
		case 14:
          // Find the cached version of the callParty/PartyName
          String toSet = null;
          // State 14 restores the leaving leg's number and name from the cache before
          // updateConferenceBecomingRegularCall runs. It looks up entityKey first, then the
          // event's party.
          CallPartyAndPartyName call = null;

          // With an empty entityKey the cache is not consulted by key, and only the party fallback
          // below can match.
          if (!TextUtils.isEmpty(call_state.entityKey))
            call = mCallCache.get(call_state.entityKey);
          if (call != null) {
            call_state.party = call.party;
            call_state.partyName = call.partyName;
            toSet = call_state.entityKey;
          } else { // Cache might be deleted, try to look under the Party
            // This fallback restores only partyName and keeps the event's own party. For example,
            // with party "200" cached as {"200","Bob"}, the event's partyName becomes "Bob".
            call = mCallCache.get(call_state.party);
            if (call != null) {
              call_state.partyName = call.partyName;
              toSet = call_state.party;
            }
          }
          // The cache is emptied and only the entry just found is put back under the key that
          // matched. When nothing matched, the cache ends up empty.
          mCallCache.clear();
          if (!TextUtils.isEmpty(toSet))
            mCallCache.put(toSet, call);
           updateConferenceBecomingRegularCall(call_state);
           break;
		}
		printCallState("CallControlUIState.updateState(): Completed.");
	}
	
	/**
	 * Rewrites the event object in place, so later code reading call_state.partyName sees
	 * ANONYMOUS instead of an empty or unknown name.
	 */
	private void updateAnonymous(CcApi.callStateObject call_state) {
	  String partyNameToUpdate = call_state.partyName;
	  if (TextUtils.isEmpty(partyNameToUpdate) || CALLER_ID_UNKNOWN.equals(partyNameToUpdate)) {
	    call_state.partyName = ANONYMOUS;
	  }
	}
	
	/**
	 * Merges a newly connected conference leg into the slot holding the event's callId. Does
	 * nothing when no slot has that callId.
	 */
	protected void updateConferenceConnected(CcApi.callStateObject call_state) {
	  int index = findCallByCallId(call_state.callId);	  

	  if (index >= 0) {
	    // The other leg's callId is taken as 1 - callId, so ids 0 and 1 map to each other. For any
	    // other id the lookup returns -1 and the other slot's flags are left alone.
	    int anotherCallRemoteId = 1-call_state.callId;
	    
	    int anotherCallIndex = findCallByCallId(anotherCallRemoteId);
	    
	    updateAnonymous(call_state);
	    String firstPartyName = m_callObjs[index].partyName;
	    String firstRemoteNumber = m_callObjs[index].previousNumber;
	    String firstParty = m_callObjs[index].party;
	    // If the name is ANONYMOUS, the number stands in as the display name. A contact match
	    // below overrides either one.
	    String serverPartyName = ANONYMOUS.equals(call_state.partyName) ? call_state.party : call_state.partyName;
	    String secondPartyName = serverPartyName;
	    String secondParty = call_state.party;
	    
	    if (!TextUtils.isEmpty(secondParty)) {
	      // A contact found by number replaces the display name. The cursor is closed in this
	      // block, and a null cursor or zero rows keeps the server value.
	      Cursor contact = ContactManager.getInstance().getContactInfoByNumber(secondParty);
	      if (contact != null) {
	        if (contact.getCount() > 0)
	          secondPartyName = ContactManager.getInstance().getCallId (contact);
	        contact.close();
	      }
	    }
	    
	    // Last resort if we couldn't find the partyName from Server or Contact
	    if (TextUtils.isEmpty(serverPartyName) && TextUtils.isEmpty(secondPartyName))
	        secondPartyName = secondParty;
	    
	    //save to cache
	    CallPartyAndPartyName c = new CallPartyAndPartyName();
	    // The cache keeps the raw event number and the name after updateAnonymous, not the contact
	    // name, keyed by entityKey, so a later state 14 event can restore them.
	    c.party = call_state.party;
	    c.partyName = call_state.partyName;	    
	    mCallCache.put(call_state.entityKey, c);
	    
	    // Appends at most once: once the slot's name or number already holds ";", nothing more is
	    // added. Example: partyName "Alice", previousNumber "100", party "100", new leg
	    // "200"/"Bob" gives "Alice;Bob" and "100;200". A third leg changes neither string.
	    if ( m_callObjs[index].isConferenceActive ) {
	      if (firstPartyName.indexOf(CONFERENCE_SEPARATE_TOKEN) < 0 && !firstRemoteNumber.equals(secondParty)) {
	        m_callObjs[index].partyName += (CONFERENCE_SEPARATE_TOKEN + secondPartyName);
	      }
	      if (firstParty.indexOf(CONFERENCE_SEPARATE_TOKEN) < 0 && !firstParty.equals(secondParty)) {
          m_callObjs[index].party += (CONFERENCE_SEPARATE_TOKEN + secondParty);
        }
	    } else {
	      // For a slot not yet in conference, the leg's data replaces the slot's. previousName and
	      // previousNumber keep it for the comparison above when the next leg joins.
	      m_callObjs[index].partyName = secondPartyName;
	      m_callObjs[index].previousName = secondPartyName;
	      m_callObjs[index].previousNumber = secondParty;
	      m_callObjs[index].party = secondParty;
	    }
	    m_callObjs[index].isConferenceActive = true;
	    m_callObjs[index].isConferenceEver = true;
	    // During a merge both slots are flagged as conference, so disconnected and transfer checks
	    // treat the other leg as part of it too.
	    if (this.isConferenceJoining() && anotherCallIndex > -1) {
          m_callObjs[anotherCallIndex].isConferenceActive = true;
          m_callObjs[anotherCallIndex].isConferenceEver = true;
        }
	    IconBar.setConferenceCall(true);
	  }
	  return;
	}
	
	/**
	 * Turns a two-party conference slot back into a one-party call. The event's party is the leg
	 * that left, and the other ";" entry is kept.
	 */
	protected void updateConferenceBecomingRegularCall(CcApi.callStateObject call_state) {
	  int index = findCallByCallId(call_state.callId);
	  
	  if (index >= 0) {
      updateAnonymous(call_state);
      String party = m_callObjs[index].party;
      // Only joined strings need splitting. A slot without ";" keeps its party and name, and just
      // loses isConferenceActive below.
      if (party.contains(CONFERENCE_SEPARATE_TOKEN)) { // still connected in conference
        String partyArr[] = party.split(CONFERENCE_SEPARATE_TOKEN);
        String partyNameArr[] = m_callObjs[index].partyName.split(CONFERENCE_SEPARATE_TOKEN);
        String callParty = call_state.party + "";
        String newParty = "";
        String newPartyName = "";
        // A "+" number is compared without its plus. Example: partyArr {"12345678901","200"} and
        // callParty "+12345678901": the first entry is longer than 10 and ends with "12345678901",
        // so "200" remains. Entries of 10 characters or fewer are tested by containment instead.
        if (callParty.contains("+")) {
          if (partyArr[0].length() > 10) {
            // the removed number maybe more than 10
            if (partyArr[0].endsWith(callParty.substring(1))) {
              newParty = partyArr[1];
            } else {
              newParty = partyArr[0];
            }
          } else {
            if (callParty.contains(partyArr[0])) {
              newParty = partyArr[1];
            } else {
              newParty = partyArr[0];
            }
          }
        } else {
          // Without a "+", only an exact match with the first entry drops it; any other value
          // keeps the first entry.
          if (callParty.equals(partyArr[0])) {
            newParty = partyArr[1];
          } else {
            newParty = partyArr[0];
          }
        }

        // when the name is anonymous
        if (ANONYMOUS.equals(m_callObjs[index].partyName)) {
          // When the whole name is ANONYMOUS there are no per-leg names to pick from, so the
          // unknown string resource is shown.
          newPartyName = RegisterService.getService().getResources().getString(R.string.unknown);
        } else {
          String name1 = partyNameArr[0];
          String name2 = null;
          // A name list with one entry, such as "Alice" against party "100;200", falls back to the
          // unknown string for the second position.
          if (partyNameArr.length > 1) {
            name2 = partyNameArr[1];
          } else {
            name2 = RegisterService.getService().getResources().getString(R.string.unknown);
          }
          // The name is chosen by the same position as the kept number, so the joined name and
          // number lists must line up.
          if (newParty.equals(partyArr[1])) {
            newPartyName = name2;
          } else {
            newPartyName = name1;
          }
        }
        m_callObjs[index].party = newParty.trim();
        m_callObjs[index].partyName = newPartyName.trim();
      }
      // isConferenceActive is cleared here but isConferenceEver stays set, which still blocks
      // transfer and add-video for this call.
      m_callObjs[index].isConferenceActive=false;
    }

    // The icon and merge state are reset even when no slot matched the callId.
    IconBar.setConferenceCall(false);
    m_confState = CONF_STATE_IDLE;
  }

	/**
	 * Recounts live slots from scratch. Example: slot 0 in state 6 and slot 1 in state 9 gives 1.
	 * Slots in states 0, 5, 8, 9, 10 or 11 are never counted.
	 */
	public void updateNumberOfCalls() {
		int current_m_numCalls = 0;
		for(int i=0; i < CcApi.MAX_CALLS; i++) {
			CcApi.callStateObject obj = m_callObjs[i];
			if( obj.state == 6 ||
				obj.state == 7 ||
				obj.state == 4 ||
				obj.state == 1 ||
				obj.state == 2 ||
				obj.state == 3 ) {
				current_m_numCalls++;
			}
		}

		m_numCalls = current_m_numCalls;
	}

	/**
	 * Builds one line describing every slot (index, callId, party, name, state, type, routing,
	 * video, media) and writes it through AxUtils.axLog.
	 */
	public void printCallState(String prefix) {
		StringBuffer s = new StringBuffer(prefix);
		s.append(" m_callObjs=[");
		for(int i=0; i < CcApi.MAX_CALLS; i++) {
			if ( i > 0 ) {
				s.append(", ");
			}
			CcApi.callStateObject obj = m_callObjs[i];
			s.append(String.format("{i=%d callId=%d remoteParty='%s' remotePartyName='%s' " +
								   "state=%s(%d) type=%d callRouting=%s(%d) isVideo=%b " +
								   "callMedia=%d}", i, obj.callId, obj.party, obj.partyName,
					               CcApi.stateToText(obj.state, false), obj.state, obj.type,
					               CcApi.callRoutingToText(obj.callRouting), obj.callRouting,
					               obj.isVideoCall, obj.callMedia));
		}
		s.append("]\n");
		AxUtils.axLog(8, 1, s.toString());
	}

	/**
	 * Returns the lowest slot index with this callId, or -1. Searching for -1 finds the first free
	 * slot.
	 */
	public int findCallByCallId(int callId) {
		int index = -1;

		for(int i=0; i < CcApi.MAX_CALLS; i++) {
			CcApi.callStateObject obj = m_callObjs[i];
			if ( obj.callId == callId ) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Exact match on the trimmed argument, so number must not be null. A joined conference party
	 * such as "100;200" never matches "100".
	 */
	public int findCallByNumber(String number) {
		int index = -1;

		for(int i=0; i < CcApi.MAX_CALLS; i++) {
			CcApi.callStateObject obj = m_callObjs[i];
			if ( obj.party.equals(number.trim()) ) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Returns the live array itself, so callers that write into it change this state directly.
	 */
	public CcApi.callStateObject[] getCallStateObjects() {
	  return m_callObjs;
	}

	/**
	 * Lowest index wins. With state 0 it finds the first idle slot for a new call to claim.
	 */
	public int findCallByState(int state) {
		int index = -1;

		for(int i=0; i < CcApi.MAX_CALLS; i++) {

			CcApi.callStateObject obj = m_callObjs[i];
			if ( obj.state == state ) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Same search as findCallByState, but returns the slot's callId, or -1 when no slot has the
	 * state.
	 */
	public int findCallIdByState(int state) {
		int	 callId = -1;

		for(int i=0; i < CcApi.MAX_CALLS; i++) {

			CcApi.callStateObject obj = m_callObjs[i];
			if ( obj.state == state ) {
				callId = obj.callId;
				break;
			}
		}
		return callId;
	}

	/**
	 * Not done while either slot is in state 1, or while any slot has a callId and at least one
	 * slot is outside states 8, 9 and 0. Example: slot 0 in state 9 with callId 3 and slot 1 idle
	 * gives true. Only slots 0 and 1 are read.
	 */
	public boolean isMidcallScreenDone()
	{
		boolean isDone = true;

		if(m_callObjs[0].state == 1 ||
		   m_callObjs[1].state == 1 ){
			isDone = false;
		}else if ( (m_callObjs[0].callId != -1 || m_callObjs[1].callId != -1) &&
				  ((m_callObjs[0].state != 8 &&
					m_callObjs[0].state != 9 && m_callObjs[0].state != 0) ||
				   (m_callObjs[1].state != 8 &&
					m_callObjs[1].state != 9 &&
					m_callObjs[1].state != 0)) ){
			isDone = false;
		}
		return isDone;
	}

	/**
	 * Frees a slot when its call ends, writing the call log and missed-call notification first,
	 * then resetting the slot's fields.
	 */
	private void updateCallIdle(CcApi.callStateObject call_state) {
		int index = -1;
		boolean bMakeCallFailed = false;

		// An idle event with callId -1 is a dial that failed before an id existed. The slot in
		// state 1 is freed and no call-log row is written.
		if ( call_state.callId == -1 ) {
			index = findCallByState(1);
			bMakeCallFailed = true;
		} else {
			index = findCallByCallId(call_state.callId);
		}

		// The call that was moving to another device has ended
		if (call_state.callId == m_movingCallId) {
			m_movingCallId = -1;
		}

		if ( index != -1 ) {
		  // A failed dial or reason 25 or 26 skips logging and notification, but the slot is still
		  // reset below.
		  if ( !bMakeCallFailed && m_callObjs[index].reason != 25 &&
				m_callObjs[index].reason != 26 ) {
        boolean isAnsweredElsewhere = m_callObjs[index].isAnsweredElsewhere;
        // A call answered on another device is logged as incoming and never raises a missed-call
        // notification.
        if(isAnsweredElsewhere)
        {
          m_callObjs[index].callType = CallLog.Calls.INCOMING_TYPE;
        }
        // insertCallLog writes nothing for a slot already in state 0 or of type 2, so those end
        // without a row.
        insertCallLog(RegisterService.getService().getContentResolver(), m_callObjs[index]);
        // Refresh the call list shortly after the call log entry is written
        if (RADialer.viewManager != null) {
			// The no-argument Handler binds to the calling thread's Looper, so this must run on a
			// thread that has one. After 500 ms, the current page reloads its call list if it is a
			// RecentScreen or DetailContactScreen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Fragment page = RADialer.viewManager.getCurrentPageFragment();
					if (page instanceof RecentScreen)
						((RecentScreen) page).startQuery();
					else if (page instanceof DetailContactScreen)
						((DetailContactScreen) page).restartTabCallLog();
				}
			}, 500);
        }
        // A missed notification needs callType still MISSED_TYPE (never answered or dialled out),
        // a type other than 2, and an available UI engine.
        boolean showMissedCall = ((m_callObjs[index].callType == CallLog.Calls.MISSED_TYPE)
            && (m_callObjs[index].type != 2)
            && (RegisterService.getService().getUIEngine() != null));
        if(isAnsweredElsewhere)
          showMissedCall = false;
        
        if (showMissedCall) { 
		      RegisterService.getService().getUIEngine().showMissedSipCallNotification(m_callObjs[index]);
        }
      }
      
      // The slot's party, name and type are not cleared here. They stay until the next dialling or
      // offering event replaces the whole slot.
      m_callObjs[index].state = 0;
      m_callObjs[index].callType = CallLog.Calls.MISSED_TYPE;
      m_callObjs[index].isAnswer = false;
      m_callObjs[index].callId = -1;
      m_callObjs[index].reason = -1;
      m_callObjs[index].callRouting = 0;
      m_callObjs[index].isAnsweredElsewhere = false;
      m_callObjs[index].isConferenceActive = false;
      m_callObjs[index].isConferenceEver = false;
      m_callObjs[index].isAnswering = false;
      m_callObjs[index].isVideoCall = false;
      
      updateNumberOfCalls();

      // With one call left, the other slot becomes active: freeing index 0 makes 1 active, and
      // vice versa. With zero or two calls, mute is switched off and the UI engine is told.
      if(m_numCalls == 1) {
        m_activeCall = (index == 0) ? 1 : 0;
      } else {
        m_mute = false;
        // reset mute for UI since no active call
        if(RegisterService.getService().getUIEngine() != null)
        	RegisterService.getService().getUIEngine().mute(m_mute, false);
      }

    }
  }

	/**
	 * Builds one CallLog.Calls row from a slot. The insert through the ContentResolver needs the
	 * platform's call-log write permission.
	 */
	private void insertCallLog(ContentResolver contentResolver, CcApi.callStateObject callObj) {
		String phoneNumber;
		String name;
		long duration = 0;
		ContentValues values = new ContentValues();

		// Slots in state 0 or of type 2 are skipped.
		if ( callObj.state == 0 ||
			(callObj.type == 2) ) {
			return;
		}

		name = "";
		if( callObj.partyName != null && callObj.partyName.length() > 0 ) {
			name = callObj.partyName;
		}

		phoneNumber = "";
		if( callObj.party != null && callObj.party.length() > 0 ) {
			  phoneNumber = callObj.party;
		}

		// Duration counts only answered calls, in whole seconds from startTime. Example: answered,
		// with 65 500 ms elapsed, gives 65, because integer division truncates. An unanswered call
		// logs 0.
		if ( callObj.isAnswer ) {
			long currTime = System.currentTimeMillis();
			duration = (currTime - callObj.startTime) / 1000;
		}

		// With an empty number the NUMBER column is left out of the row, not written as "".
		if ( phoneNumber.length() != 0 ) {
			values.put(CallLog.Calls.NUMBER, phoneNumber);
		}
		values.put(CallLog.Calls.DATE, callObj.date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, callObj.callType);
		int nCallType = -1;
		//Added for images in Call Log
		if(callObj.callMedia == 3) {
		  switch(callObj.callType) {
		  case CallLog.Calls.INCOMING_TYPE:
		    if(callObj.isAnsweredElsewhere)
		      nCallType = 101;
		    else
		      nCallType = 102;
		    break;
		  case CallLog.Calls.OUTGOING_TYPE:
		    nCallType = 103;
		    break;
		  case CallLog.Calls.MISSED_TYPE:
		    nCallType = 104;
		    break;
		  }
		}

		values.put(CallLog.Calls.NEW, 1);

    // The extra type goes to 'features' from API 21 on, to 'numbertype' before
		if (Build.VERSION.SDK_INT >= 21) {
		  values.put(CallLog.Calls.FEATURES, nCallType);
		} else {
		  values.put(CallLog.Calls.CACHED_NUMBER_TYPE, nCallType);
		}
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
		AxUtils.axLog(1, 1, "CallControlUIState.insertCallLog(): name: " + name + " - phoneNumber: " + phoneNumber + " - obj.isAnsweredElsewhere:" + callObj.isAnsweredElsewhere + " - obj.isVideoCall: " + callObj.isVideoCall + " - extraType:" + nCallType + "\n");
		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Claims the first idle slot by storing the event object itself, then sets fresh timing and a
	 * MISSED_TYPE default. With no idle slot the offer is only logged.
	 */
	private void updateCallOffering(CcApi.callStateObject call_state) {
		int index = findCallByState(0);

		if ( index == -1 ) {
			AxUtils.axLog(1, 1, "CallControlUIState.updateCallOffering(): No idle call to update! Ignoring.\n");
		} else {
			m_callObjs[index] = call_state;
			m_activeCall = index;
			m_callObjs[index].startTime = System.currentTimeMillis();
			m_callObjs[index].date = System.currentTimeMillis();
			m_callObjs[index].isAnswer = false;
			m_callObjs[index].isVideoCall = false;
			m_callObjs[index].callType    = CallLog.Calls.MISSED_TYPE;
			m_callObjs[index].type = call_state.type;
			m_callObjs[index].reason =	call_state.reason;
			// Reason 14 or 10 forces callRouting to 0. Other reasons keep the event's routing.
			if ( call_state.reason == 14 || call_state.reason == 10 )
				m_callObjs[index].callRouting = 0;

			// The engine is used without a null check, and the whisper flag is reset on every
			// offer before the reasons below can set it.
			RADialerUIEngine  engine = RegisterService.getService().getUIEngine();
			engine.setWhisperPage(false);

			// Intercom and page calls are answered automatically
			if(call_state.reason == 28 ||
				call_state.reason == 29 ||
				call_state.reason == 31){

				// Among the auto-answered reasons, only 29 also turns on whisper-page mode before
				// the answer is sent.
				if(call_state.reason == 29){
					engine.setWhisperPage(true);
				}

				AxUtils.axLog(8, 1,
								"updateCallOffering() AnswerCall: callID = "
								+call_state.callId+" ,reason = "+call_state.reason);
				// The call is answered right away through CcApi. The slot stays in the offering
				// state until a later event changes it.
				CcApi.getInstance().callCtrlAnswerCall(call_state.callId, 1);
			}
			updateNumberOfCalls();
		}
	}

	/**
	 * Claims an idle slot for an outgoing call in the same way as offering, but marks it
	 * OUTGOING_TYPE so insertCallLog logs it as outgoing.
	 */
	private void updateCallDialling(CcApi.callStateObject call_state) {
		int index = findCallByState(0);

		if ( index == -1 ) {
			AxUtils.axLog(2, 1, "No idle call\n");
		} else {
			m_callObjs[index] = call_state;
			m_activeCall = index;
			m_callObjs[index].startTime = System.currentTimeMillis();
			m_callObjs[index].date = System.currentTimeMillis();
			m_callObjs[index].callType = CallLog.Calls.OUTGOING_TYPE;
			m_callObjs[index].isAnswer = false;
			m_callObjs[index].isVideoCall = false;
			m_callObjs[index].reason =	call_state.reason;
			if ( call_state.reason == 14 ||
				call_state.reason == 10 )
				m_callObjs[index].callRouting = 0;
			// reset answering status after previous call hung up
			m_callObjs[index].isAnswering = false;
			// Dialling a conference-bridge string (see isUCBConferenceNumber) marks the slot as
			// conference from the start.
			if ( isUCBConferenceNumber(m_callObjs[index].party) ) {
				m_callObjs[index].isConferenceActive = true;
				m_callObjs[index].isConferenceEver = true;
			}
			updateNumberOfCalls();
		}
	}


	/**
	 * Applies states 3, 6, 7 and 10 to the slot with the event's callId. State 10 changes type,
	 * reason and videoClient but not the stored state.
	 */
	private void updateCallState(CcApi.callStateObject call_state) {
		int index = findCallByCallId(call_state.callId);

		if ( index != -1 ) {
			// it is possible for configuration to have held currently active call
			// when new state is hold then it is setting hold (via dialer) and wait for other state
			// dont updatestate active call cos it will reset back to unhold
			if ( call_state.state == 6 && m_activeCall > -1
				 && m_activeCall != index ) {
				// Example: active slot 0 in state 3 and an event moving slot 1 to 6: the event is
				// dropped entirely, including its reason and type.
				int    current_state = m_callObjs[m_activeCall].state;
				// check index of active call not idle or disconnecting
				if( current_state >= 1 && current_state <= 5 ) {
					return;
				}
			}

			// update state except conferencing
			if( call_state.state != 10 )
				m_callObjs[index].state = call_state.state;
			// Type is copied for every state handled here, state 10 included.
			m_callObjs[index].type = call_state.type;

			// State 6 makes this slot active and marks it answered, so insertCallLog will later
			// compute a duration. updateCallConnected then updates conference flags and the icon.
			if ( call_state.state == 6 ) {
				m_activeCall = index;
				m_callObjs[index].isAnswer = true;
				updateCallConnected(m_callObjs[m_activeCall]);
			} else if ( call_state.state == 7 ) {
				// Going to state 7 moves the active index only when exactly one call is counted.
				// With two calls the other slot keeps focus.
				if ( m_numCalls == 1 ) {
					m_activeCall = index;
				}

				// If a transfer was started while the active call was on hold,
				// keep the call in the transferring state
				if (RegisterService.getService().getUIEngine().getUIState().m_stateBeforeTransfer != 0) {
					// Overrides the state 7 written above, so the slot stays in state 11, where
					// findTransferringCall and endCallTransferring look for it.
					m_callObjs[index].state = 11;
				}
			}

			// for end call UI is loaded based on reason
			m_callObjs[index].reason = call_state.reason;
			// videoClient is copied for every state handled here.
			m_callObjs[index].videoClient = call_state.videoClient;
		}
	}

	/**
	 * Merges late caller information into a slot. A non-empty name always replaces the old one,
	 * but the number is replaced only when it passes isPhoneNumber.
	 */
	private void updateCallInfo(CcApi.callStateObject call_state) {
		int index = findCallByCallId(call_state.callId);
		if ( index != -1 ) {
			if ( call_state.partyName != null && call_state.partyName.length() > 0 ) {
				m_callObjs[index].partyName = call_state.partyName;
			}
      if ( call_state.party != null && call_state.party.length() > 0 ) {
        m_callObjs[index].party =
            isPhoneNumber(call_state.party) ? call_state.party : m_callObjs[index].party;
      }
      updatePartyNameCache(call_state);
		}
	}
	
	/**
	 * Accepts only digits and + * # - space ( ) , ; characters. The empty string matches and null
	 * does not. "*72#1,2" passes; "bob@host" fails.
	 */
	private boolean isPhoneNumber(String numStr) {
	  String pattern = "^[0-9\\+\\*\\#\\-\\ \\(\\)\\,\\;]*$";
	  return numStr != null ? numStr.matches(pattern) : false;
	}
	
	/**
	 * Caches the party name under the party number when both are known.
	 */
	public void updatePartyNameCache(CcApi.callStateObject call_state) {
	  // Both values must be non-empty. The entry is keyed by number, which is the key the
	  // disconnected handler and the state 14 fallback look up.
	  String party = call_state.party;
	  String partyName = call_state.partyName;
	  if (!TextUtils.isEmpty(party) && !TextUtils.isEmpty(partyName)) {
      //save to cache
      CallPartyAndPartyName c = new CallPartyAndPartyName();
      c.party = party;
      c.partyName = partyName;     
      mCallCache.put(party, c);	    
	  }
	}

	/**
	 * A slot in state 1 or 0 has nothing to tear down and goes straight to idle. Any other state
	 * becomes 8. Both leave the call count, so it is recomputed.
	 */
	private void updateCallDisconnecting(CcApi.callStateObject call_state) {
		int index = findCallByCallId(call_state.callId);

		if (index != -1) {
			if( m_callObjs[index].state != 1 &&
				m_callObjs[index].state != 0 ) {
				m_callObjs[index].state = 8;
			} else {
				m_callObjs[index].state = 0;
			}

			updateNumberOfCalls();
			m_callObjs[index].reason = call_state.reason;
			m_callObjs[index].isAnswering = false;
		}
	}

	/**
	 * Marks the slot disconnected, moves the active index and conference name when a merge is in
	 * progress, and clears per-call merge and moving flags.
	 */
	private void updateCallDisconnected(CcApi.callStateObject call_state) {
		int index = findCallByCallId(call_state.callId);
		boolean conferenceJoining = false;

		if (index != -1) {
			if ( m_callObjs[index].state != 1 &&
				m_callObjs[index].state != 0 ) {
				// if there is another call on hold change active to the other call (only 1 call back)
				// during conference 2 calls will be on call state: disconnected
				if ( isConferenceJoining() ) {
					// During a merge the other of the two slots becomes active, e.g. a disconnect
					// on index 0 makes 1 active.
					conferenceJoining = true;
					m_activeCall = 1 - index;
					// Sometimes disconnect event may come first
					// we need to ensure conference active call party name includes ';'
					if(!m_callObjs[m_activeCall].partyName.contains(";") &&
					    m_callObjs[index].partyName.contains(";")){
						// If this disconnect arrives before the conference event has joined names
						// into the surviving slot, the joined number and name are copied over.
						m_callObjs[m_activeCall].partyName = m_callObjs[index].partyName;
						m_callObjs[m_activeCall].party = m_callObjs[index].party;
					}
					IconBar.setConferenceCall(true);
				} else if( m_callObjs[index].isConferenceActive ) {
					m_callObjs[index].isConferenceActive = false;
					IconBar.setConferenceCall(false);
				}
				// m_numCalls is not recomputed in this branch, so the slot still counts until a
				// later idle event runs updateNumberOfCalls.
				m_callObjs[index].state = 9;

			} else {
				// The callId is kept, so a later idle event still finds this slot. insertCallLog
				// then skips it because its state is 0.
				m_callObjs[index].state = 0;
				updateNumberOfCalls();
			}

			m_callObjs[index].reason = call_state.reason;

			// reset answered elsewhere and isAnswering statuses after previous call hung up
			m_callObjs[index].isAnsweredElsewhere |= call_state.isAnsweredElsewhere;
			m_callObjs[index].isAnswering = false;
			m_callObjs[index].isConferenceEver = false;
		}

		if (!conferenceJoining) // after a conference join, the call cache is cleaned, on the last message for the conference call
		  mCallCache.remove(call_state.party);
		
		// The merge state and merge intent are reset on every disconnected event, even when no
		// slot matched.
		m_confState = CONF_STATE_IDLE;

		// reset movingCallState - not moving anymore
		if (m_movingCallId == call_state.callId) {
			m_movingCallId = -1;
		}

		m_intendMergeCall = false;
	}

	/**
	 * Receives the slot object itself from updateCallState. The icon follows that slot's
	 * isConferenceActive, after a conference-bridge number may have set it.
	 */
	private void updateCallConnected(CcApi.callStateObject call_state) {
		int index = findCallByCallId(call_state.callId);

		if ( index != -1 ) {
			m_callObjs[index].isAnswering = false;
			// once a conferencing is activated, we should not deactivate it
			if ( isUCBConferenceNumber(call_state.party) ) {
				m_callObjs[index].isConferenceActive = true;
				m_callObjs[index].isConferenceEver = true;
			}
		}

		IconBar.setConferenceCall(call_state.isConferenceActive);
	}

	/**
	 * True for a non-empty string ending in "#" that has "," or ";" after its first character.
	 * Example: "5000,1234#" is true, ",1234#" is false (separator at index 0), and "5000#" is
	 * false.
	 */
	private boolean isUCBConferenceNumber(String party) {
		boolean isConferenceCallParty = false;
		if ( !TextUtils.isEmpty(party) && party.endsWith("#") &&
			(party.indexOf(",") > 0 || party.indexOf(";") > 0) ) {
			isConferenceCallParty = true;
		}
		return isConferenceCallParty;
	}

	/**
	 * Saves the slot's state for endCallTransferring, puts the call on hold through CcApi unless
	 * it is already in state 7, and marks it 11. An unknown callId does nothing.
	 */
	public void callTransferring(int callId) {
		int index = findCallByCallId(callId);
		if ( index != -1 ) {
			m_stateBeforeTransfer = m_callObjs[index].state;
			CcApi.callStateObject obj = m_callObjs[index];
			if( obj != null && obj.callId != -1 ) {
				if ( obj.state != 7 )
					CcApi.getInstance().callCtrlHoldCall(obj.callId);
			}

			m_callObjs[index].state = 11;
		}
	}

	public void callMovingToOtherDevice(int callId) {
		// This method is called when a dial from other device callstate
		// event has been received by the master device.  We need to remember
		// the callId of the moving call.

		int index = findCallByCallId(callId);
		if(index != -1) {
			m_movingCallId = callId;
		}
	}

	public boolean isAnyCallTransferring() {
		return (findTransferringCall() != null);
	}

	/**
	 * First slot with a callId and state 11, or null.
	 */
	public CcApi.callStateObject findTransferringCall() {
		CcApi.callStateObject foundObj = null;

		for(CcApi.callStateObject obj : m_callObjs) {
			if ( obj != null && obj.callId != -1 && obj.state == 11 ) {
				foundObj = obj;
				break;
			}
		}
		return foundObj;
	}

	/**
	 * The transfer-consult flag is reset first, even when no slot is transferring.
	 */
	public void endCallTransferring() {
		int index = findCallByState(11);

		if (RegisterService.getService() != null) {
			RADialerUIEngine uiEngine = RegisterService.getService().getUIEngine();
			if (uiEngine != null && uiEngine.isTransferConsult()) {
				uiEngine.resetTransferConsultValue();
			}
		}

		if ( index != -1 ) {
			// The call is retrieved only if callTransferring held it, that is, when the saved
			// state was not 7.
			if ( m_stateBeforeTransfer != 7 ) {
				CcApi.callStateObject obj = m_callObjs[index];
				if ( obj != null && obj.callId != -1 ) {
					CcApi.getInstance().callCtrlRetrieveCall(obj.callId);
				}
			}

			m_callObjs[index].state = m_stateBeforeTransfer;
			m_stateBeforeTransfer = 0;
		}
	}

	/**
	 * Only records the intent. The conference-connected and disconnected handlers read it through
	 * isConferenceJoining.
	 */
	public void mergeCalls() {
		m_confState = CONF_STATE_MERGING;
	}

	public boolean isTwoCallOnHold() {
		if( m_numCalls >= 2 &&
			m_callObjs[0].state == 7 &&
			m_callObjs[1].state == 7 ) {
			return true;
		}

		return false;
	}
	
	public void setUserItendMergeCall(boolean itend) {
	  m_intendMergeCall = itend;
	}
	
	public boolean isUserIntendMergeCall() {
	  return m_intendMergeCall;
	}

	/**
	 * Returns -1 when the active slot is free.
	 */
	public int getActiveCallId() {
		return m_callObjs[m_activeCall].callId;
	}
	
	public CcApi.callStateObject getCallByNumber(String number) {
	  CcApi.callStateObject obj = null;
	  int index = findCallByNumber(number);
	  if (index != -1)
	    obj = m_callObjs[index];
	  return obj;
	}

  /**
   * A negative callId returns null without searching, so -1 never matches a free slot here.
   */
  public CcApi.callStateObject getCallByCallId(int callId) {
    CcApi.callStateObject obj = null;
    if (callId >= 0) {
      int index = findCallByCallId(callId);
      if (index != -1)
        obj = m_callObjs[index];
    }
    return obj;
  }

	public CcApi.callStateObject getActiveCall() {
		return (m_activeCall != -1) ? (m_callObjs[m_activeCall]) : null;
	}

	/**
	 * Returns the other of slots 0 and 1, and only when more than one call is counted.
	 */
	public CcApi.callStateObject getInactiveCall() {
		CcApi.callStateObject call = null;

		if ( m_activeCall != -1 && m_numCalls > 1 ) {
			call = m_activeCall == 0 ? m_callObjs[1] : m_callObjs[0];
		}

		return call;
	}

	public int getNumCalls() {
		return m_numCalls;
	}

	public int getMaxAllowedConcurrentCalls() {
		return 2;
	}

	private int callStateByIndex(int i) {
		return m_callObjs[i].state;
	}

	/**
	 * A proceeding event normally upgrades the slot in state 1. If no slot is dialling and one is
	 * already proceeding, the event is ignored. Otherwise updateCallDialling claims an idle slot
	 * and keeps the event's state.
	 */
	private void updateCallProceeding(CcApi.callStateObject call_state) {
		int index = findCallByState(1);

		if ( index == -1 ) {
			AxUtils.axLog(4, 1,
				"No call in dialling state, find call in idle state direct call made from native dialer\n");
			index = findCallByState(2);
			if ( index != -1 ) {
				AxUtils.axLog(4, 1,
					"We have call in CallStateProceeding skip\n");
			} else {
				updateCallDialling(call_state);
			}
		} else {
			// The event replaces the slot, but it inherits callType and date from the dialling
			// entry so the log keeps the outgoing type and original time. startTime restarts here.
			call_state.callType = m_callObjs[index].callType;
			call_state.date = m_callObjs[index].date;
			m_callObjs[index] = call_state;
			m_callObjs[index].startTime = System.currentTimeMillis();

			m_callObjs[index].reason = call_state.reason;
			// Reason 14 or 10 sets callRouting 0 and reason 15 sets 2. Other reasons keep the
			// event's routing.
			if ( call_state.reason == 14 ||
				call_state.reason == 10 )
				m_callObjs[index].callRouting = 0;
			else if ( call_state.reason == 15 )
				m_callObjs[index].callRouting = 2;

			if ( isUCBConferenceNumber(m_callObjs[index].party) ) {
				m_callObjs[index].isConferenceActive = true;
				m_callObjs[index].isConferenceEver = true;
			}

			// The count is not recomputed: states 1 and 2 are both counted, so it would not
			// change.
			m_activeCall = index;
		}
	}


	/**
	 * Every condition must hold: not a CDMA cell call, exactly one call, active slot in state 6 or
	 * 7, not in conference, callRouting not 1, and no call moving.
	 */
	public boolean isAddCallAllowed() {
		boolean result = true;

		// AddCall not allowed over cellcall
		result = !isCDMACellCall();
		// only with one call
		result = result && (m_numCalls == 1);
		result = result && (m_callObjs[m_activeCall].state == 6 ||
                        m_callObjs[m_activeCall].state == 7);
		//not in conference
		result = result && !m_callObjs[m_activeCall].isConferenceActive;
		// not Direct Call
		result = result && (m_callObjs[m_activeCall].callRouting != 1);
		// not handoverloss recovery mode
		result = result && !isCallMoving();

		return result;
	}


	/**
	 * Refused outright unless configMgr.getVideoCallAVailability() returns 0.
	 */
	public boolean isAddVideoCallAllowed() {
		boolean result = true;

		if(configMgr.getVideoCallAVailability() != 0)
			return false;

		VideoManager  videoMng = RegisterService.getService().getVideoManager();
		boolean videoActive = videoMng.getVideoActive();
		int     vidCallId   = videoMng.getVideoCallId();

		// Passes when there is no video call, or when video is inactive and its callId is the
		// active one. Example: video call 3 active gives false; video 3 inactive with active call
		// 3 gives true; video 3 inactive with active call 4 gives false.
		if ( (vidCallId == -1 || !(videoActive || (vidCallId != getActiveCallId())) ) )
			result = true;
		else
			result = false;

		// Add video call not allowed over cellcall
		result = result && !isCDMACellCall();

		// Requires state 6 only, and rejects any call ever in a conference, not just the current
		// one.
		result = result && (m_callObjs[m_activeCall].state == 6);

		//not in conference
		result = result && !m_callObjs[m_activeCall].isConferenceEver;
		// not Direct Call
		result = result && (m_callObjs[m_activeCall].callRouting != 1);
		// not handoverloss recovery mode
		result = result && !isCallMoving();

		return result;
	}

	/**
	 * Both slots 0 and 1 must be in state 6 or 7, of type 1 or 4, not in a conference and not
	 * meeting calls.
	 */
	public boolean isMergeCallsAllowed() {
		boolean result = true;
		CcApi.callStateObject call_0 = m_callObjs[0];
		CcApi.callStateObject call_1 = m_callObjs[1];

		result =  (call_0.state == 6 || call_0.state == 7);
		result = result && (call_1.state == 6 || call_1.state == 7); //connected

		// Conference (only sip call allow to conference)
		result = result && (call_0.type != 2 || call_0.callRouting != 1); // check current callRouting
		result = result && (call_1.type != 2 || call_0.callRouting != 1); // check current callRouting

		// both allow to conference
		result = result && (call_0.type == 1 || call_0.type == 4);
		result = result && (call_1.type == 1 || call_1.type == 4);

		result = result && !(call_0.isConferenceActive);
		result = result && !(call_1.isConferenceActive);

		result = result && !call_0.isMeetingCall() && !call_1.isMeetingCall(); //not meeting call
		return result;

	}

	/**
	 * True while at least one of slots 0 and 1 is outside states 0, 8 and 9.
	 */
	public boolean isEndCallAllowed() {
		return (callStateByIndex(0) != 0 && callStateByIndex(0) != 8 && callStateByIndex(0) != 9) ||
			(callStateByIndex(1) != 0 && callStateByIndex(1) != 8 && callStateByIndex(1) != 9);
	}

	/**
	 * Starts from hasActiveCall, then refuses for callRouting 1, a cell call without CcApi
	 * handover permission, two type-2 calls, a call ever in a conference, a CDMA cell call, a call
	 * that is not connected, or a moving call.
	 */
	public boolean isTransferAllowed() {
		boolean result = false;

		if ( hasActiveCall() ) {
			result = true;
			CcApi.callStateObject activeCall = getActiveCall();
			if ( activeCall != null ) {
				if ( activeCall.callRouting == 1 )
					result = false;
			}

			if ( result ) {
				// check if HandoverAllowed cellcall
				CcApi api = CcApi.getInstance();
				boolean cellCall = isCellCall();

				if ( cellCall && !api.isCellCallHandoverAllowed(activeCall.callId) ) {
					result = false;
				}
			}

			if (result && m_numCalls == 2) {
				CcApi.callStateObject inactiveCall = getInactiveCall();
				if (activeCall.type == 2 && inactiveCall.type == 2) {
					result = false;
				}
			}

			// not allowed once the call has been in a conference
			if (result && activeCall.isConferenceEver) {
				result = false;
			} else if ( isCDMACellCall() || !isCallConnected() || isCallMoving() ) {
				// This branch also runs when result is already false, which keeps it false.
				// isCallConnected needs exactly one counted call, so transfer is allowed only with
				// one call.
				result = false;
			}
		}

		return result;
	}

	public boolean isCallMoving() {
		return m_movingCallId != -1;
	}

	public boolean isEndTransferAllowed() {
		return (findCallIdByState(11) != -1);
	}

	/**
	 * Checks run in order and each refusal is logged. The three service flags are read from
	 * configMgr once and compared with 1.
	 */
	public boolean isHandoverAllowed() {
		boolean isAllow = true;
		CcApi.callStateObject activeCall = getActiveCall();

		if(activeCall == null) {
			AxUtils.axLog(8, 1,
					"CallCotrolUIState.isHandoverAllowed(): FALSE - " + "There is no active call");
			isAllow = false;
		} else {
			long isServVoipCellDataEnabled = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                                                             configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA);
			long isServVoipWiFiEnabled = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                                                         configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
			long isServCellularVoiceAllowed = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                                                         configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE);

			if (activeCall.callRouting == 1) {
				AxUtils.axLog(8, 1,
							  "CallCotrolUIState.isHandoverAllowed(): FALSE - " +
							  "this is a Directcall");
				isAllow = false;
			} else if(activeCall.type == 1 && activeCall.state == 7) {
				AxUtils.axLog(8, 1,
						"CallCotrolUIState.isHandoverAllowed(): FALSE - "
						+ "active Sip call is OnHold");
				isAllow = false;
			} else {
				// check if HandoverAllowed cellcall
				CcApi api = CcApi.getInstance();
				boolean cellCall = isCellCall();

				if (cellCall && !api.isCellCallHandoverAllowed(activeCall.callId)) {
					AxUtils.axLog(8, 1,
							"CallCotrolUIState.isHandoverAllowed(): FALSE - "
              + "Cell call handover is NOT allowed");
					isAllow = false;
				}
			}

			if ((isAllow) && (m_numCalls == 2)) {
				if (activeCall.type == 2 &&
						getInactiveCall().type == 2) {
					AxUtils.axLog(8, 1, 
							"CallCotrolUIState.isHandoverAllowed(): FALSE - "
							+ "there are 2 cell calls");
					isAllow = false;
				}
			}

			// A single type-2 call is allowed in three cases: the cell-data flag is 1 with
			// registered type 20; the WiFi flag is 1 with type 1, 8, 24 or 17; or either flag is 1
			// and the registered type is 0. Example: WiFi flag on and type 8 passes; cell-data
			// only with type 1 fails.
			if ((isAllow) && (m_numCalls == 1)) {
				if (activeCall.type == 2) {
					int registerType = IconBar.getRegisteredCallType();
					boolean chkCellData = false;
					boolean chkWiFi = false;
					boolean chkDefault = false;
					if ((isServVoipCellDataEnabled == 1) && (registerType == 20)) {
						// configMgr is Enabled, SIP/CellNet is registered
						chkCellData = true;
					}
					if ((isServVoipWiFiEnabled == 1) &&
							((registerType == 1) || (registerType == 8) ||
							(registerType == 24) || (registerType == 17))) {
						// configMgr is Enabled, SIP/WiFi are registered
						chkWiFi = true;
					}
					if (!chkCellData && !chkWiFi &&
							((isServVoipCellDataEnabled == 1) || (isServVoipWiFiEnabled == 1)) &&
							(IconBar.getRegisteredCallType() == 0)) {
						// Default switch: CellData & WiFi can be supported
						chkDefault = true;
					}
					// if any one of above is true, isAllow keeps true
					isAllow = chkCellData || chkWiFi || chkDefault;
					if(!isAllow) {
						AxUtils.axLog(8, 1, 
								"CallCotrolUIState.isHandoverAllowed(): FALSE - "
                + "registerType and voipEnable are NOT available, registerType=" + IconBar.getRegisteredCallType());
						return false;
					}
				} else {
					// A single call of any other type needs the cellular-voice flag set to 1.
					if (isServCellularVoiceAllowed != 1) {
					AxUtils.axLog(8, 1, 
							"CallCotrolUIState.isHandoverAllowed(): FALSE - " + "isServCellularVoiceAllowed=FALSE");
					return false;
					}
				}
			}
			if((isAllow) && (m_numCalls == 2)) {
				// With two calls, both must be type 1 and cellular voice must be allowed.
				if	(activeCall.type != 1 || getInactiveCall().type != 1 ||
						 (isServCellularVoiceAllowed != 1)) {
						AxUtils.axLog(8, 1, 
								"CallCotrolUIState.isHandoverAllowed(): FALSE - " 
								+ "there is 2 calls, at least a cell call but "
								+ "isServCellularVoiceAllowed=FALSE");
				isAllow = false;
				}
			}

			if((isAllow) && (isCallMoving())) {
				AxUtils.axLog(8, 1, 
						"CallCotrolUIState.isHandoverAllowed(): FALSE - " + "call is moving");
				isAllow = false;
			}
			else if (isAllow) {
				AxUtils.axLog(8, 1, 
						"CallCotrolUIState.isHandoverAllowed(): TRUE");
			}
		}
		return isAllow;
	}

	/**
	 * Both hold and unhold need a non-type-2 active slot, in state 6 to hold or state 7 to unhold.
	 */
	public boolean isHoldCallAllowed() {
		return !isCellCall() && m_callObjs[m_activeCall].state == 6;
	}

	public boolean isUnholdCallAllowed() {
		return !isCellCall() && m_callObjs[m_activeCall].state == 7;
	}

	/**
	 * Counts slots in state 6 or 7 directly, without m_numCalls, and needs at least two.
	 */
	public boolean isSwapCallsAllowed() {
		boolean result = false;
		if( !isCellCall() ) {
			int numCalls = 0;
			for(int i=0; i < CcApi.MAX_CALLS; i++) {
				CcApi.callStateObject obj = m_callObjs[i];
				if( obj.state == 6 || obj.state == 7 ) {
					numCalls++;
				}
			}
			if( numCalls > 1 ) {
				result = true;
			}
		}
		return result;
	}

	public boolean isMute() {
		return m_mute;
	}

	public void setMute(boolean mute) {
		m_mute = mute;
	}

	/**
	 * Like isCallAlerting, it returns false when no call is counted, before the active slot is
	 * read.
	 */
	public boolean isCallOnHold() {
		boolean ret = false;
		if( m_numCalls > 0 ) {
			if( m_callObjs[m_activeCall].state == 7 ) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isCallAlerting() {
		boolean ret = false;
		if( m_numCalls > 0 ) {
			if( m_callObjs[m_activeCall].state == 3 ) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * A slot in state 4 counts as ringing only while it is not being answered.
	 */
	public boolean isCallRinging() {
		boolean ret = false;
		if( ((m_callObjs[0].state == 4) && !m_callObjs[0].isAnswering) ||
			((m_callObjs[1].state == 4) && !m_callObjs[1].isAnswering) ) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * True for at most one call when the active slot is incoming or still MISSED_TYPE and not yet
	 * answered.
	 */
	public boolean isThereOneCallOnlyAndIncomingTypeAndNotAnsweredYet() {
	  boolean ret = false;
	  CcApi.callStateObject activeCall = getActiveCall();
	  if (activeCall != null) {
	    if (m_numCalls <= 1 && (activeCall.callType == CallLog.Calls.MISSED_TYPE || activeCall.callType == CallLog.Calls.INCOMING_TYPE) && !activeCall.isAnswer) {
	      ret = true;
	    }
	    
	  }
	  return ret;	  
	}

	/**
	 * Requires exactly one counted call, then accepts state 6 or 7 in either slot 0 or 1.
	 */
	public boolean isCallConnected() {
		// check index of call connect, allow transfer when call state connect, hold and remote hold.
		boolean ret = false;
		if( m_numCalls == 1 ) {
			if( m_callObjs[0].state == 6 || m_callObjs[1].state == 6 ||
				m_callObjs[0].state == 7 || m_callObjs[1].state == 7 ) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isActiveCallConnected() {
		boolean ret = false;
		if( m_numCalls != 0 ) {
			if( m_callObjs[m_activeCall].state == 6 ) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * True when at least one call is counted and the active slot is in state 6 or 7.
	 */
	public boolean hasActiveCall() {
		boolean result = false;
		if ( m_numCalls != 0 ) {
			int activeCallState = m_callObjs[m_activeCall].state;
			if ( activeCallState == 6 ||
				 activeCallState == 7 )
				result = true;
		}
		return result;
	}


	public boolean isConferenceJoining() {
		return (m_confState == CONF_STATE_MERGING);
	}

	public CcApi.callStateObject getRingingCall() {
		CcApi.callStateObject ringingCall = null;
		int ringingCallIndex = findCallByState(4);
		if ( ringingCallIndex != -1 ) {
			ringingCall = m_callObjs[ringingCallIndex];
		}
		return ringingCall;
	}

	/**
	 * Reads the active slot without checking the call count, so a freed slot's leftover type
	 * decides the result.
	 */
	public boolean isCellCall() {
	    return  m_callObjs[m_activeCall].type == 2;
	}

	/**
	 * Reads the active call from the UI engine's state object, not from this instance's fields.
	 */
	public boolean isCDMACellCall() {
		CallControlUIState state  = RegisterService.getService().getUIEngine().getUIState();
		CcApi.callStateObject activeCall = state.getActiveCall();
		boolean isCDMA    = AxDevice.isCDMA();
		boolean isCell    = (activeCall != null) && (activeCall.type == 2);

	    return ( isCell && isCDMA );
	}

	/**
	 * The dialpad is allowed only when the active slot is in state 6, 7, 2 or 3.
	 */
	public boolean isShowDialpadAllowed() {
	    boolean result = false;

	    if (m_numCalls > 0) {
	      int activeCallState = m_callObjs[m_activeCall].state;
	      if ( activeCallState == 6 ||
	           activeCallState == 7 ||
	           activeCallState == 2 ||
	           activeCallState == 3) {
	        result = true;
	      }
	    }

	    return result;
	  }
	
	  /**
	   * Returns the callId of the slot whose startTime is nearest call_time, ignoring slots in
	   * state 0 or 9; delta is only logged. Example: startTimes 1000 and 5000 with call_time 4200
	   * gives slot 1 (800 against 3200). Ties keep the lower index.
	   */
	  public int findCallIdByTime(long call_time, int delta)
	  {
	    Long min = Long.MAX_VALUE, d;
	    int idx = -1;
	    
	    AxUtils.axLog(4, 1, "Search call: start=" + call_time + " duration=" + delta);
	    for( int i=0; i < CcApi.MAX_CALLS; i++ ) {
	      if( callStateByIndex(i) != 0 && callStateByIndex(i) != 9 ) {
	        d = Math.abs(m_callObjs[i].startTime - call_time);
	        if( d < min ) {
	          min = d;
	          Log.d(TAG, "findCallIdByTime delta=" + d + " index=" + i + " callID=" + m_callObjs[i].callId);
	          idx = i;
	        }
	      }
	    }
	    if( idx != -1 ) {
	      idx = m_callObjs[idx].callId;
	    }
	    return idx;
	  }

    /**
     * Like findCallIdByTime, but idle slots are included and the slot object is returned.
     */
    public CcApi.callStateObject findCallStateObjByTime(long call_time)
    {
      Long min = Long.MAX_VALUE, d;
      int idx = -1;

      for( int i=0; i < CcApi.MAX_CALLS; i++ ) {
        d = Math.abs(m_callObjs[i].startTime - call_time);
        if( d < min ) {
          min = d;
          Log.d(TAG, "findCallStateObjByTime delta=" + d + " index=" + i + " callID=" + m_callObjs[i].callId);
          idx = i;
        }
      }
      return (idx != -1) ? m_callObjs[idx] : null;
    }

    /**
     * First slot with this callId decides; false when none matches.
     */
    public boolean isAnswer(int callid) {
      boolean isAnswer = false;
      for( int i=0; i < CcApi.MAX_CALLS; i++ ) {
        CcApi.callStateObject obj = m_callObjs[i];
        if( obj.callId == callid) {
          isAnswer = obj.isAnswer;
          break;
        }
      }
      return isAnswer;
    }
    
    /**
     * Sets the flag on the first slot with this callId and reports whether one was found.
     */
    public boolean setIsVideoCall(int id, boolean isVideoCall) {
      boolean isSuccess = false;
      for( int i=0; i < CcApi.MAX_CALLS; i++ ) {
        CcApi.callStateObject obj = m_callObjs[i];
        if( obj.callId == id) {
          obj.isVideoCall = isVideoCall;
          isSuccess = true;
          break;
        }
      }
      return isSuccess;
    }
}

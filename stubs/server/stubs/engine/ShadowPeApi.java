// Robolectric binding of the native-engine stand-in (see Engine) for PeApi: presence and chat go
// to the PresenceEngine, whose events come back through CcApi.peEvent; the static readers turn
// an event's payload handle into its Java object.
package stubs.engine;

import com.belneza.RADialer.jni.peEngine.PeApiBuddyOperation;
import com.belneza.RADialer.jni.peEngine.PeApiDiscoveryInfo;
import com.belneza.RADialer.jni.peEngine.PeApiGroup;
import com.belneza.RADialer.jni.peEngine.PeApiPresenceData;
import com.belneza.RADialer.jni.peEngine.PeError;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(className = "com.belneza.RADialer.jni.peEngine.PeApi")
public class ShadowPeApi {

    private static final String PKG = "com.belneza.RADialer.jni.peEngine.";

    @RealObject
    private Object peApi;

    @Implementation
    protected static String encodeString(String str) {
        try {
            return str == null ? null : URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void initializeJni() {
        Engine.peApi = peApi;
    }

    @Implementation
    protected int Start() {
        return Engine.presence().start();
    }

    @Implementation
    protected int Stop(boolean stopPresenceChannel) {
        return Engine.presence().stop();
    }

    @Implementation
    protected int SetStatus(int value) {
        return Engine.presence().setStatus(value);
    }

    @Implementation
    protected int SetExtendedStatus(int location, int activity, String custom, int language) {
        return Engine.presence().setLocation(location, activity, custom);
    }

    @Implementation
    protected int AddGroup(PeApiGroup group) {
        return Engine.presence().addGroup(group);
    }

    @Implementation
    protected int ModifyGroup(PeApiGroup group) {
        return Engine.presence().modifyGroup(group);
    }

    @Implementation
    protected int DeleteGroup(int id) {
        return Engine.presence().deleteGroup(id);
    }

    @Implementation
    protected int AddBuddy(@ClassName(PKG + "PeApiBuddy") Object buddy) {
        return Engine.presence().addBuddies(Collections.singletonList(buddy));
    }

    @Implementation
    protected int AddBuddys(List<?> buddies) {
        return Engine.presence().addBuddies(buddies);
    }

    @Implementation
    protected int ModifyBuddy(int id, int access) {
        return Engine.presence().modifyBuddy(id, access, null, null);
    }

    @Implementation
    protected int ModifyBuddys(List<?> buddies) {
        int result = PresenceEngine.SUCCESS;
        for (Object b : buddies) {
            int r = Engine.presence().modifyBuddy((Integer) Engine.call(b, "getBuddyHandle"),
                    (Integer) Engine.call(b, "getAccessLevel"), (short[]) Engine.call(b, "getGroup"), null);
            result = r != PresenceEngine.SUCCESS ? r : result;
        }
        return result;
    }

    @Implementation
    protected int ModifyBuddyGroups(int id, short[] groups) {
        return Engine.presence().modifyBuddy(id, Integer.MIN_VALUE, groups, null);
    }

    @Implementation
    protected int DeleteBuddy(int handle) {
        return Engine.presence().deleteBuddy(handle);
    }

    @Implementation
    protected int DeleteBuddys(List<?> buddies) {
        return Engine.presence().deleteBuddies(buddies);
    }

    @Implementation
    protected int AcceptBuddyAdd(String buddyId, int access) {
        return Engine.presence().acceptRequests(Collections.singletonList(buddyId), access);
    }

    @Implementation
    protected int AcceptBuddiesAdd(List<String> buddyIds, int access) {
        return Engine.presence().acceptRequests(buddyIds, access);
    }

    @Implementation
    protected int AddNote(String msg) {
        return Engine.presence().setNote(msg);
    }

    @Implementation
    protected int Search(String text) {
        return Engine.presence().search(text);
    }

    @Implementation
    protected int PeApiStartIMSession(@ClassName(PKG + "PeApiIMSession") Object session) {
        return Engine.presence().startSession(session);
    }

    @Implementation
    protected int PeApiAcceptIMSession(String sessionId) {
        return Engine.presence().accept(sessionId);
    }

    @Implementation
    protected int PeApiSendIM(@ClassName(PKG + "PeIMMessage") Object message) {
        return Engine.presence().send(message);
    }

    @Implementation
    protected int PeApiTerminateIMSession(String sessionId) {
        return Engine.presence().terminate(sessionId);
    }

    @Implementation
    protected int PeApiIMParticipants(String sessionId, List<?> buddies, boolean add) {
        return Engine.presence().participants(sessionId, buddies, add);
    }

    @Implementation
    protected int PeApiComposingState(String sessionId, int state) {
        return Engine.presence().getSessionIds().contains(sessionId) ? PresenceEngine.SUCCESS
                : PresenceEngine.IM_SESSION_MISSING;
    }

    @Implementation
    protected int ActivateBuddy(int handle) {
        return Engine.presence().modifyBuddy(handle, Integer.MIN_VALUE, null, true);
    }

    @Implementation
    protected int DeactivateBuddy(int handle) {
        return Engine.presence().modifyBuddy(handle, Integer.MIN_VALUE, null, false);
    }

    @Implementation
    protected int EnumerateBuddies(List<PeApiBuddyOperation> operations) {
        return Engine.presence().enumerate(operations);
    }

    @Implementation
    protected PeApiDiscoveryInfo PeApiGetServices() {
        return Engine.presence().services();
    }

    @Implementation
    protected void SetServices(PeApiDiscoveryInfo info) {
        Engine.presence().setServices(info);
    }

    // Payload readers: the handle of an event names the object the engine made for it.

    @Implementation
    protected static ArrayList<?> GetListPeApiPresenceData(long payload) {
        return (ArrayList<?>) Engine.presence().payload(payload);
    }

    @Implementation
    protected static ArrayList<?> GetListPeApiAckData(long payload) {
        return (ArrayList<?>) Engine.presence().payload(payload);
    }

    @Implementation
    protected static PeApiPresenceData GetPeApiPresenceData(long payload) {
        return (PeApiPresenceData) Engine.presence().payload(payload);
    }

    @Implementation
    protected static PeApiDiscoveryInfo GetPeApiDiscoveryInfo(long payload) {
        return (PeApiDiscoveryInfo) Engine.presence().payload(payload);
    }

    @Implementation
    protected static @ClassName(PKG + "PeIMMessage") Object GetPeIMMessage(long payload) {
        return Engine.presence().payload(payload);
    }

    @Implementation
    protected static @ClassName(PKG + "PeApiIMSessionStatus") Object GetPeApiIMSessionStatus(long payload) {
        return Engine.presence().payload(payload);
    }

    @Implementation
    protected static PeApiGroup GetPeApiGroup(long payload) {
        return (PeApiGroup) Engine.presence().payload(payload);
    }

    @Implementation
    protected static @ClassName(PKG + "PeApiBuddy") Object GetPeApiBuddy(long payload) {
        return Engine.presence().payload(payload);
    }

    @Implementation
    protected static ArrayList<?> GetListPeApiBuddy(long payload) {
        return (ArrayList<?>) Engine.presence().payload(payload);
    }

    @Implementation
    protected static PeError GetPeError(long payload) {
        return (PeError) Engine.presence().payload(payload);
    }

    @Implementation
    protected static String GetStringValue(long payload) {
        return (String) Engine.presence().payload(payload);
    }

    @Implementation
    protected static int GetIntValue(long payload) {
        Object value = Engine.presence().payload(payload);
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Implementation
    protected static void ReleaseDataPointer(int type, long payload, boolean appCreated) {
        Engine.presence().release(payload);
    }
}

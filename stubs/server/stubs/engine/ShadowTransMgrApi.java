// Robolectric binding of the native-engine stand-in (see Engine) for TransMgrApi: each
// transaction is answered by the EngineServer. The app passes its arguments in other places than
// the parameter names say; the comments give what the callers send.
package stubs.engine;

import com.belneza.RADialer.jni.transmgr.AbcTicketRsp;
import com.belneza.RADialer.jni.transmgr.Certificate;
import com.belneza.RADialer.jni.transmgr.DirectoryUserQueryRsp;
import com.belneza.RADialer.jni.transmgr.GetRacProvisionRsp;
import com.belneza.RADialer.jni.transmgr.ProvisioningRacAppRsp;
import com.belneza.RADialer.jni.transmgr.RacConfigRsp;
import com.belneza.RADialer.jni.transmgr.RacImageUrlRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TransMgrApi.class)
public class ShadowTransMgrApi {

    @Implementation
    protected void initializeJni(String server) {
    }

    /** (server, user, null, password, ticket) */
    @Implementation
    protected static ProvisioningRacAppRsp ProvisioningGetRacAppProxy(String server, String user, String imsi,
            String password, String ticket) {
        return Engine.server().provisioningApp(server, user, password, ticket);
    }

    /**
     * (server, user, null, password, ticket, 0, extension, enterprise number, mobile number,
     * device label, device id or null for a new device, primary)
     */
    @Implementation
    protected static GetRacProvisionRsp GetRacProvisionProxy(String server, String user, String mac, String password,
            String ticket, int application, String extension, String enterpriseNumber, String mobile, String label,
            String deviceId, boolean primary) {
        return Engine.server().provisionDevice(server, user, password, ticket, extension, mobile, label, deviceId,
                primary);
    }

    @Implementation
    protected static RacConfigRsp GetRacConfigProxy(int updatePriority, boolean rtpConfig) {
        return Engine.server().configure(Engine.config());
    }

    /** (null, 0, the app's version) */
    @Implementation
    protected static RacImageUrlRsp GetRacImageUrlProxy(String fullVersion, int updatePriority, String appVersion) {
        return Engine.server().imageUrl(Engine.config(), appVersion);
    }

    /** (query text, then eight nulls) */
    @Implementation
    protected static DirectoryUserQueryRsp DirectoryUserQueryProxy(String query, String lastName, String firstName,
            String phoneNumber, String extension, String email, String companyName, String jobTitle,
            String department) {
        return Engine.server().queryDirectory(Engine.config(), query);
    }

    @Implementation
    protected static AbcTicketRsp GetABCTicket() {
        return Engine.server().abcTicket(Engine.config());
    }

    /** The server hands out no certificates: all three are empty. */
    @Implementation
    protected static Certificate GetCertificate() {
        return Engine.make(Certificate.class);
    }

    /** (user id, presence id, password): the server checks the presence login and keeps it. */
    @Implementation
    protected static boolean PresencePasswordUpdate(String userId, String presenceId, String password) {
        EngineServer.Account presenceUser = Engine.server().getAccount(presenceId);
        boolean ok = Engine.server().reachable(Engine.config()) && Engine.server().getAccount(userId) != null
                && presenceUser != null && presenceUser.password.equals(password);
        if (ok) {
            Engine.presence().rememberPassword(password);
        }
        return ok;
    }

    /** (user id, CAS login, CAS password): 0 when the CAS accepts the login, 5 when not. */
    @Implementation
    protected static int CASPasswordUpdate(String userId, String casLogin, String casPassword) {
        return Engine.server().casPasswordUpdate(userId, casLogin, casPassword);
    }

    @Implementation
    protected static boolean SetCallOptionsProxy(String userId, String forwardBusyNumber, boolean forwardBusyAll,
            boolean ringOnMute, String forwardAllNumber, boolean doNotDisturb, boolean voicemail, boolean forwardAll) {
        return Engine.server().reachable(Engine.config()) && Engine.server().getAccount(userId) != null;
    }
}

// Robolectric binding of the native-engine stand-in (see Engine) for ABCSession: the ABC
// (authentication) requests are checked against the EngineServer's users and answered through
// ABCSession's callbacks on the main looper; cancel() and terminate() drop answers still pending.
package stubs.engine;

import com.belneza.RADialer.jni.ax.AxErrorCode;
import com.belneza.RADialer.jni.cas.ABCSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ABCSession.class)
public class ShadowABCSession {

    static final int ERROR_UNKNOWN_USER = 1;
    static final int ERROR_AUTHENTICATION = 5;

    @RealObject
    private ABCSession session;
    private int generation;

    @Implementation
    protected void startWithRequest(String siteId, String email, String password) {
        EngineServer.Account a = Engine.server().findByLogin(email);
        if (a != null && a.password.equals(password)) {
            String ticket = Engine.server().ticket(a.user);
            answer(() -> session.onObtainAuthenticationTicket(ticket));
        } else {
            answer(() -> session.onRequestFailed(ERROR_AUTHENTICATION, 0, "Invalid user name or password"));
        }
    }

    @Implementation
    protected void cancel() {
        generation++;
    }

    @Implementation
    protected void terminate() {
        generation++;
    }

    /** The app passes (user, current password, new password, server, tunnel connected). */
    @Implementation
    protected void changePassword(String user, String oldPassword, String newPassword, String server,
            boolean tunnel) {
        if (Engine.server().changePassword(user, oldPassword, newPassword)) {
            answer(() -> session.onChangePasswordSuccess());
        } else {
            answer(() -> session.onRequestFailed(ERROR_AUTHENTICATION, 0, "The current password is not right"));
        }
    }

    @Implementation
    protected void lookupLocation(String siteId, String email, String password) {
        if (Engine.server().findByLogin(email) != null) {
            String url = Engine.server().abcUrl();
            answer(() -> session.onLocationUrlUpdated(url));
        } else {
            answer(() -> session.onRequestFailed(ERROR_UNKNOWN_USER, 0, "Unknown user " + email));
        }
    }

    @Implementation
    protected String lookupLocationSynchronous(AxErrorCode error, String locationUrl, String siteId, String email) {
        if (Engine.server().findByLogin(email) == null) {
            error.setFields(ERROR_UNKNOWN_USER, 0, "Unknown user " + email);
            return null;
        }
        error.setFields(0, 0, "OK");
        return Engine.server().abcUrl();
    }

    private void answer(Runnable callback) {
        int asked = generation;
        Engine.post(0, () -> {
            if (asked == generation) {
                callback.run();
            }
        });
    }
}

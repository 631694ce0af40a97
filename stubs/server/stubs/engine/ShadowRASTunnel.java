// Robolectric binding of the native-engine stand-in (see Engine) for RASTunnel: the secure tunnel
// to the server's remote address. It comes up when the app's remote address and TCP port are where
// the server allows remote access and the ticket or password is good; the server then answers the
// provisioning requests sent through it. Flows through it are plain sockets (TLS for protocol
// 0x38) to the host.
package stubs.engine;

import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

@Implements(RASTunnel.class)
public class ShadowRASTunnel {

    private static final Map<Integer, Socket> flows = new HashMap<>();
    private static int nextFlow = 1;

    @Implementation
    protected int StartTunnelWithTicket(String ticket) {
        if (!reachesServer()) {
            return RASTunnel.RAST_RESPONSE_CONNECTION_REFUSED;
        }
        if (ticket == null || Engine.server().ticketUser(ticket) == null) {
            return RASTunnel.RAST_RESPONSE_UNAUTHORIZED;
        }
        Engine.tunnel = true;
        return RASTunnel.RAST_RESPONSE_SUCCESSFUL;
    }

    /** Checks the password of the provisioned user; before provisioning the server checks it later. */
    @Implementation
    protected int StartTunnelWithPassword(String password) {
        if (password == null || password.isEmpty()) {
            return RASTunnel.RAST_RESPONSE_MISSING_PASSWORD;
        }
        if (!reachesServer()) {
            return RASTunnel.RAST_RESPONSE_CONNECTION_REFUSED;
        }
        EngineServer.Account user = Engine.server().getAccount(Engine.config().getString(ConfigStore.COMMON,
                configParams.RA_S_RAMP_USR_ID));
        if (user != null && !user.password.equals(password)) {
            return RASTunnel.RAST_RESPONSE_UNAUTHORIZED;
        }
        Engine.tunnel = true;
        return RASTunnel.RAST_RESPONSE_SUCCESSFUL;
    }

    @Implementation
    protected void StartProvisioning() {
    }

    @Implementation
    protected void StopTunnels() {
        Engine.tunnel = false;
        synchronized (flows) {
            for (Socket s : flows.values()) {
                close(s);
            }
            flows.clear();
        }
    }

    @Implementation
    protected boolean IsTunnelConnected() {
        return Engine.tunnelConnected();
    }

    @Implementation
    protected boolean IsRastTunnelConnected() {
        return Engine.tunnelConnected();
    }

    /** The app passes the protocol first (0x38 TLS, 0x08 TCP), then the flow type. */
    @Implementation
    protected int openFlow(int protocol, int flowType, String host, int port) {
        if (!Engine.tunnelConnected()) {
            return -1;
        }
        try {
            Socket s = protocol == RASTunnel.RAST_FLOW_PROTOCOL_TLS ? SSLSocketFactory.getDefault().createSocket(host, port)
                    : new Socket(host, port);
            synchronized (flows) {
                flows.put(nextFlow, s);
                return nextFlow++;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean sendFlow(int flowId, byte[] bytes, int count) {
        Socket s = flow(flowId);
        try {
            s.getOutputStream().write(bytes, 0, count);
            s.getOutputStream().flush();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    /** Reads what is there, up to the count the app asks for; null once the far side closed. */
    @Implementation
    protected byte[] readFlow(int flowId, int count) {
        Socket s = flow(flowId);
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[Math.max(1, count)];
            int n = in.read(buffer);
            return n < 0 ? null : Arrays.copyOf(buffer, n);
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    @Implementation
    protected boolean closeFlow(int flowId) {
        Socket s;
        synchronized (flows) {
            s = flows.remove(flowId);
        }
        close(s);
        return s != null;
    }

    /** Nothing but the server's remote access answers the tunnel. */
    private static boolean reachesServer() {
        return Engine.server().remoteAccessAt(Engine.config().getString(ConfigStore.COMMON,
                configParams.RA_S_RASERVER_REMOTE_ADDRESS), Engine.config().getInt(ConfigStore.COMM_MANAGER,
                configParams.RA_I_COMM_RAST_TCP_PORT));
    }

    private static Socket flow(int flowId) {
        synchronized (flows) {
            return flows.get(flowId);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}

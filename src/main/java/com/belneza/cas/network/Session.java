package com.belneza.cas.network;

import android.util.Base64;

import com.belneza.RADialer.abc.AbcTicket;
import com.belneza.cas.network.command.NetworkCommand;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stores session and CAS command state information.
 */
public class Session {

    public String userName = "";

    public String userNameShort = ""; // user account name, without the domain
    public String password = "";
    public String serverName = "";
    public String serverPort = "";
    public String cas_port = "";        // CAS login port

    // The below values are used in CAS command messages
    public String browserIP = null;
    public String logonIP = null;
    public String userRole = null;
    public String auth_token = null; // auth token
    public String sessionId = null; // CAS session ID
    public String userDn = null; // User DN, returned from get-user-extension

    /**
     * The currently active command.
     */
    private NetworkCommand activeCommand;

    /**
     * Synchronize access to activeCommand.
     */
    private final Object activeCommandLock = new Object();

    /**
     * Full URI to use to connect to the home server.
     */
    private String httpUri = null;

    /**
     * Gets if ABC is enabled, or should happen.
     */
    public boolean isABCEnabled() {
        return abc_ticket != null;
    }

    /**
     * Gets if this ticket is null or expired.
     */
    public boolean isABCTicketNeedRenewal() {
        boolean result;
        if (abc_ticket == null) {
            result = true;
        } else {
            AbcTicket temp = new AbcTicket(abc_ticket);
            result = temp.needsRenewal();
        }
        return result;
    }

    /**
     * Call to get the ABC ticket in base64 encoding. Will return null if abc_ticket==null.
     */
    public String abcTicketBase64Encoding() {

        String result;
        if (abc_ticket == null) {
            result = null;
        } else {
            try {
                byte[] data = abc_ticket.getBytes("UTF-8");
                result = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // could not encode the ABC ticket string
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Sets the cached ABC ticket.
     */
    public void setAbcTicket(String abc_ticket) {
        this.abc_ticket = abc_ticket;
    }

    /**
     * Gets the abc ticket, or null if not enabled.
     */
    public String abcTicket() {
        return abc_ticket;
    }

    private String abc_ticket = null;

    /** Sets the host name. */
    public void setHomeServer(String pHomeServer) {
        httpUri = pHomeServer != null ? "http://" + pHomeServer + ":" + cas_port : null;
    }

    /**
     * Sets the uri directly.
     */
    public void setUri(String uri) {
        httpUri = uri;
    }

    /**
     * The full URI to use to connect to the home server. Will be null if not set.
     */
    public String getHttpUri() {
        return httpUri;
    }

    /**
     * Extracts the server name from the uri.
     */
    public String getServer() {
        String result = null;
        if (httpUri != null) {
            try {
                URI server = new URI(httpUri);
                result = server.getHost();
            } catch (URISyntaxException ex) {
                // handles by returning null.
            }
        }
        return result;
    }

    /**
     * This clears all session parameters, ready for a new login attempt.
     */
    public void cleanSessionParams() {
        auth_token = null;
        sessionId = null;
        userDn = null;
        abc_ticket = null;
    }

    /**
     * True if there is an active command.
     */
    public boolean hasActiveCommand() {
        return activeCommand != null;
    }

    /**
     * Wait until we can get the active runningCommand, and registers yourself as that active
     * command.
     */
    public void waitToStartCommand(ILogger logger, NetworkCommand useToRegisterCommand)
            throws InterruptedException {
        while (true) {
            synchronized (activeCommandLock) {
                if (activeCommand == null || activeCommand == useToRegisterCommand) {
                    logger.t("Session.waitToStartCommand()", "Setting active command.");
                    activeCommand = useToRegisterCommand;
                    return;
                }
                logger.t("Session.waitToStartCommand()", "Waiting for another command to complete.");
                activeCommandLock.wait();
            }
        }
    }

    /**
     * Clears the active command and wakes up threads waiting to start a command.
     */
    public void activeCommandCompleted(ILogger logger) {
        synchronized (activeCommandLock) {
            logger.d("Session.activeCommandCompleted()", "Notifying waiting threads.");
            activeCommand = null;
            activeCommandLock.notifyAll();
        }
    }

    /** True if there is an active command and it is aborting. */
    public boolean isActiveCommandAborting() {
        boolean result = false;
        NetworkCommand command = activeCommand;
        if (command != null) {
            result = command.isAborting();
        }
        return result;
    }

    /** Throws InterruptedException if there is an active command and it has been aborted. */
    public void throwIfCommandAborting() throws InterruptedException {
        if (isActiveCommandAborting()) {
            throw new InterruptedException();
        }
    }
}

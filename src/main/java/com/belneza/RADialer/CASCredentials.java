package com.belneza.RADialer;

import java.io.Serializable;

/**
 * One-shot handoff: a consumer blocks in waitForProducer until a producer reports OK, cancel or an
 * error. done is never reset, so after the first report later waits return at once.
 */
public class CASCredentials implements Serializable {

    private static final long serialVersionUID = 4956795638151753486L;
    private String userName;
    private String password;
    // a flag to remember that a consumer requested credentials and we are
    // waiting for producer
    private boolean done = false;
    // a flag that remembers the reason of why we are notified:
    // true means cancelled, otherwise successful
    private boolean canceled = false;
    // error reported by the producer, rethrown to the waiting consumer
    private Exception error;

    public CASCredentials() {
    }
    
    public CASCredentials(String suggestedUserName, String suggestedPassword) {
        userName = suggestedUserName;
        password = suggestedPassword;
    }

    public String getUserName() {
        return userName;
    }
    
    public String getPassword() {
        return password;
    }
    
    public boolean getCanceled() {
        return canceled;
    }
    
    /**
     * The loop re-checks done after each wakeup. A stored error is rethrown before the outcome is
     * read; otherwise true means OK and false means cancelled.
     */
    public synchronized boolean waitForProducer() throws InterruptedException, Exception {
        while (!done) {
            wait();
        }
        if (error != null) {
            throw error;
        }
        return !canceled;
    }
    
    public synchronized void notifyOK(String userName, String password) {
        canceled = false;
        this.userName = userName;
        this.password = password;
        done = true;
        notifyAll();
    }

    public synchronized void notifyCancel() {
        canceled = true;
        done = true;
        notifyAll();
    }
    
    /**
     * Because the error is checked first, it wins over any OK or cancel reported on the same
     * object.
     */
    public synchronized void notifyError(Exception e) {
        error = e;
        done = true;
        notifyAll();
    }
}

/*
 * Wraps an authentication ticket kept as raw JSON text, offers it as Base64, and reads expiry,
 * renew-by, created time and username from its "payload" object on demand. Each getter parses the
 * JSON only while its cached field is still 0 or null, so a missing value is parsed again on every
 * call. Expiry checks build on getExpiry: a missing expiry counts as expired and as expiring
 * before any threshold, while a renew-by time must lie in the future. Only a failure to parse the
 * expiry raises a RuntimeException; the other fields fall back to 0 or null.
 */
package com.belneza.RADialer.abc;

import android.text.TextUtils;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;

public class AbcTicket {
    private String  impl;
    private String  username;
    private long    expiryMilliSeconds;
    private long    renewByMilliSeconds;
    private long    createdMilliSeconds;

    public AbcTicket(String jsonString) {
        this.impl = jsonString;
    }


    /**
     * getExpiry can throw on malformed JSON, so the catch keeps toString working and prints null
     * for the expiry.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(impl)) {
            return "(uninitialized)";
        }
        Date expiry;
        try {
            expiry = getExpiry();
        } catch (RuntimeException e) {
            expiry = null;
        }
        return String.format("[username=%s expiry=%s]", getUsername(), expiry);
    }


    public String toJsonString() {
        return impl;
    }

    /**
     * UTF-8 is a required charset in Java, so the catch branch is not expected to run; NO_WRAP
     * keeps the Base64 text free of line breaks.
     */
    public String toBase64String() {
        if (impl == null) {
            return null;
        }
        try {
            byte[] data = impl.getBytes("UTF-8");
            String b64Value = Base64.encodeToString(data, Base64.NO_WRAP);
            return b64Value;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public java.util.Date getExpiry() {
        long ms = getExpiryMilliSeconds();
        return ((ms == 0) ? null : new java.util.Date(ms));
    }


    /**
     * A missing "payload" or "expiry" throws JSONException, which is rethrown as RuntimeException,
     * unlike renewBy and created, which fall back to 0.
     */
    public long getExpiryMilliSeconds() {
        if ((expiryMilliSeconds == 0) && (!TextUtils.isEmpty(impl))) {
            try {
                expiryMilliSeconds = JSONObjectInstrumentation.init(impl).getJSONObject("payload").getLong("expiry");

            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return expiryMilliSeconds;
    }


    public java.util.Date getRenewBy() {
        long ms = getRenewByMilliSeconds();
        return ((ms == 0) ? null : new java.util.Date(ms));
    }


    public long getRenewByMilliSeconds() {

        if ((renewByMilliSeconds == 0) && (!TextUtils.isEmpty(impl))) {
            try {
                renewByMilliSeconds = JSONObjectInstrumentation.init(impl).getJSONObject("payload").getLong("renewBy");

            } catch (JSONException ignore) {
            }
        }
        return renewByMilliSeconds;
    }


    public java.util.Date getCreated() {
        long ms = getCreatedMilliSeconds();
        return ((ms == 0) ? null : new java.util.Date(ms));
    }


    public long getCreatedMilliSeconds() {

        if ((createdMilliSeconds == 0) && (!TextUtils.isEmpty(impl))) {
            try {
                createdMilliSeconds = JSONObjectInstrumentation.init(impl).getJSONObject("payload").getLong("created");

            } catch (JSONException ignore) {
            }
        }
        return createdMilliSeconds;
    }


    /**
     * A missing expiry (0) counts as expired; otherwise the ticket is expired when the expiry
     * instant is earlier than now.
     */
    public boolean isExpired() {
        java.util.Date expiry = getExpiry();
        return (expiry != null) ? expiry.before(new java.util.Date()) : true;
    }


    public boolean isRenewable() {
        java.util.Date renewBy = getRenewBy();
        return (renewBy != null && renewBy.after(new java.util.Date()));
    }

    /**
     * Applies a 5000 ms margin: a ticket expiring three seconds from now needs renewal, and one
     * expiring ten seconds from now does not.
     */
    public boolean needsRenewal() {
        java.util.Date tryRenewThreshold = new java.util.Date(System.currentTimeMillis() + 5000);
        return expiresBefore(tryRenewThreshold);
    }


    /**
     * A null threshold gives false, while a ticket without an expiry gives true for any non-null
     * threshold.
     */
    public boolean expiresBefore(java.util.Date dateThreshold) {
        boolean expires = false;
        if (dateThreshold == null) {
            expires = false;
        } else {
            java.util.Date expiry = getExpiry();
            expires = (expiry == null) ? true : expiry.before(dateThreshold);
        }
        return expires;
    }


    /**
     * Reads payload.identity.username; any parse failure leaves null, and a null result makes the
     * next call parse again.
     */
    public String getUsername() {
        if ((username == null) && (!TextUtils.isEmpty(impl))) {
            try {
                username = JSONObjectInstrumentation.init(impl).getJSONObject("payload").getJSONObject("identity").getString("username");

            } catch (JSONException ignore) {
            }
        }
        return username;
    }
}

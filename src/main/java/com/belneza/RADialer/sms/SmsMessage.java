/*
 * Wraps one SMS server message as the JSONObject it came in and reads each field on demand, mostly
 * through opt getters that fall back to defaults instead of throwing. Direction is worked out from
 * the send_pending key alone: without it the message was received, and with it the message was
 * sent. Only setSendPending changes the JSON, and clone copies the JSON by serialising and
 * reparsing it, so a clone and its original never share that mutable object. The static parse
 * turns the server's timestamp strings into a Date for getUpdatedAt and getDisplayDate.
 */
package com.belneza.RADialer.sms;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.belneza.RADialer.jni.ax.AxLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessage implements Cloneable {
    private JSONObject json;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        final SmsMessage clone = (SmsMessage) super.clone();
        if (json != null) {
            try
            {
              // Round-tripping through a string gives the clone its own JSONObject; a parse
              // failure here becomes an unchecked exception.
              clone.json = JSONObjectInstrumentation.init(!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString((JSONObject) json));
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              throw new RuntimeException(e);
            }
        }
        return clone;
    }

    public SmsMessage(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        // Gives 0 when "id" is missing or not a number.
        return json.optLong("id");
    }

    public String getDestination() {
        return json.optString("destination");
    }

    public String getSource() {
        return json.optString("source");
    }

    public String getText() {
        return json.optString("text");
    }

    /**
     *
     * @return null - if this is a received message; True - if this is a sent message that is awaiting sending; false - is this sent message that has already been sent.
     */
    public Boolean getSendPending() {
        // Only the key's presence matters for direction; if the key is present but not a boolean,
        // this gives false rather than null.
        return json.has("send_pending")?json.optBoolean("send_pending",false):null;
    }

    public long getLastUpdateId() {
        return json.optLong("last_update_id", 0);
    }

    public Date getUpdatedAt() {
        Date result = null;
        try {
            result = parse(getUpdatedAtString());
        } catch (ParseException e) {
            // A bad timestamp is printed and swallowed, so callers get null just as they do for a
            // missing "updated_at".
            e.printStackTrace();
        }
        return result;
    }

    public String getUpdatedAtString() {
        return json.optString("updated_at", null);
    }

    /**
     * Adding the key also makes the message count as sent from then on.
     */
    void setSendPending(boolean value) {
        try {
            json.put("send_pending", value);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String getSendFailedMessage() {
        // The isNull check stops an explicit JSON null from coming back as the text "null".
        return json.has("send_failed_message") && !json.isNull("send_failed_message")?json.optString("send_failed_message", null):null;
    }

    public boolean wasReceived() {
        return getSendPending() == null;
    }

    public boolean wasSent() {
        return !wasReceived();
    }

    public String getPhoneNumber() {
        // Gives the other party's number: the destination for a sent message, the source for a
        // received one.
        return wasSent() ? getDestination() : getSource();
    }

    // Returns the date/time for use in displaying this message in UI.
    public Date getDisplayDate() {
        String dateInfo = null;
        // isNull covers both a missing key and JSON null, which optString would otherwise turn
        // into "null".
        if (!json.isNull("timestamp")) {
            dateInfo = json.optString("timestamp");
        }
        if (TextUtils.isEmpty(dateInfo)) {
            // If "sent_at" is missing as well, optString gives an empty string and the date stays
            // null.
            dateInfo = json.optString("sent_at");
        }

        Date date = null;
        if (TextUtils.isEmpty(dateInfo)==false) {
            try {
                date = parse(dateInfo);
            } catch (ParseException e) {
                AxLog.exception(e);
            }
        }
        return date;
    }

    public static Date parse(String input) throws ParseException {
        if(input == null) {
            return null;
        }
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
        // A 27-character string ending in "Z" has a six-digit fraction, so it is cut to its first
        // 23 characters plus "Z".
        if (input.length() == 27) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSz";
            if (input.endsWith("Z")) {
                // Keep only the millisecond digits of the fraction.
                input = input.substring(0, 23) + "Z";
            }
        }
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        String fixed = null;
        if (input.endsWith("Z")) {
            // The "z" pattern letter needs a GMT form, so "Z" becomes "GMT-00:00".
            fixed = input.substring(0, input.length() - 1) + "GMT-00:00";
        } else {
            int inset = 6;
            // The last six characters are taken as an offset, for example "...123+02:00" becomes
            // "...123GMT+02:00".
            String s0 = input.substring( 0, input.length() - inset );
            String s1 = input.substring( input.length() - inset, input.length() );
            fixed = s0 + "GMT" + s1;
        }
        return df.parse( fixed );
    }
}

/*
 * Turns an SMS server error response into one readable prompt. The body must be a JSON object
 * whose "errors" object maps each error code to an array of message strings. Each code becomes one
 * line: the code with underscores turned into spaces and its first letter capitalised, then its
 * messages joined by commas, ending with a full stop. Lines are separated by newlines and follow
 * the key order of the "errors" object.
 */
package com.belneza.RADialer.sms;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.belneza.RADialer.jni.ax.AxLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmsError {
    public static String parseJsonError(String responseBody) {
        // Returned even when parsing fails part way, so the caller may get an empty string or only
        // the lines built before the failure.
        StringBuilder totalPrompt = new StringBuilder("");

        try {
            // Throws JSONException if the body is not a JSON object or has no "errors" object; the
            // catch below handles it.
            JSONObject rootErrors =
              JSONObjectInstrumentation.init(
                responseBody
              )
              .getJSONObject("errors");
            Iterator<String> keys = rootErrors.keys();

            while (keys.hasNext()) {
                String errCode = keys.next();

                // The newline goes only between lines, so the result never ends with one.
                if (totalPrompt.length() > 0) {
                    totalPrompt.append("\n");
                }
                String errCodeText = errCode.replace("_", " ");
                // For example, "phone_number" with ["is invalid", "is too short"] gives "Phone
                // number is invalid, is too short."
                String errCodeTextOut =
                  String.format("%s ",
                    Character.toUpperCase(errCodeText.charAt(0))
                      +errCodeText.substring(1)
                  );
                totalPrompt.append(errCodeTextOut);
                JSONArray msgList = rootErrors.getJSONArray(errCode);
                int listLen = msgList.length();

                for (int i = 0; i < listLen; ++i) {
                    String msg = msgList.getString(i);
                    if (i > 0) totalPrompt.append(", ");
                    totalPrompt.append(msg);
                }
                totalPrompt.append(".");
            }
        } catch (JSONException e) {
            // Logs the raw body and the exception and does not rethrow, so callers only ever get a
            // string.
            AxLog.w("SmsError.parseJsonError(): JSON parsing failed. responseBody='%s' e=%s\n",
              responseBody, e.toString());
        }

        return totalPrompt.toString();
    }
}

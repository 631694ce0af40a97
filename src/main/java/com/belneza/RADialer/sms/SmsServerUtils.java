/*
 * Wraps the SMS server's REST endpoints for registering and unregistering the device, paging
 * through messages, sending a message, and reading phone numbers and directory users. Each public
 * method builds a URL from the caller's base URL and creates a client through one of the two
 * factory helpers, so the versioned Accept header is always set. It then attaches the ticket and
 * the optional phone number ID, runs the request and checks the status. Any non-2xx status goes
 * through parseSmsError and buildUiError to form a user-facing message, and
 * throwSmsRequestFailedException then throws, so response bodies are parsed only on success. JSON
 * build or parse failures are logged and rethrown as RuntimeException.
 */
package com.belneza.RADialer.sms;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.belneza.RADialer.abc.AbcTicket;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.util.JsonRestClient;
import com.belneza.RADialer.util.RestClient;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants, with no state shared between calls; each request builds
 * its own client.
 */
public final class SmsServerUtils {

    /**
     * Versioned media type that both client factories add as an Accept value.
     */
    public static final String SMS_API_VERSION_ACCEPT_HEADER = "application/sms.belneza.com.v2";
    /**
     * Response header whose JSON value carries offset, length and total, read by
     * getMessagesUpdatedAfter to decide whether to fetch another page.
     */
    protected static final String PAGINATION_HEADER = "Pagination";

    /**
     * Client for the query-parameter requests here (GET and DELETE); the JSON-body variant below
     * serves the POST requests.
     */
    protected static RestClient createSmsApiRestClient(final String url) {
        final RestClient restClient = new RestClient(url);
        restClient.addHeader("Accept", "application/json");
        // Two Accept values are added: the plain JSON type first, then the versioned SMS API type.
        restClient.addHeader("Accept", SMS_API_VERSION_ACCEPT_HEADER);
        return restClient;
    }

    /**
     * Used for the POST requests whose body is set with setJson; it carries only the versioned
     * Accept value.
     */
    protected static JsonRestClient createSmsApiJsonRestClient(final String url) {
        final JsonRestClient jsonRestClient = new JsonRestClient(url);
        jsonRestClient.addHeader("Accept", SMS_API_VERSION_ACCEPT_HEADER);
        return jsonRestClient;
    }

    /**
     * Deletes the server's registration for the given device ID, the ID that registerAndroidDevice
     * returns, and returns normally only on a 2xx status.
     */
    public static void unregisterAndroidDevice(final long deviceId, final long phoneNumberId, final String baseUrl, final AbcTicket ticket) {
        final String url = baseUrl + "/sms/google_devices/" + Long.toString(deviceId);
        // A null ticket is sent as an empty string. Query-parameter requests send the ticket's
        // JSON form, while the POST bodies below send its Base64 form.
        final String ticketJsonString = (ticket != null) ? ticket.toJsonString() : "";

        final RestClient restClient = createSmsApiRestClient(url);
        restClient.addParam("ticket", ticketJsonString);

        // Zero means no phone number was chosen, so the parameter is left out rather than sent as
        // 0.
        if (phoneNumberId != 0) {
            restClient.addParam("phone_number_id", Long.toString(phoneNumberId));
        }

        AxLog.d("SmsServerUtils.unregisterAndroidDevice(): Sending SMS server DELETE request to unregister this device. deviceId=%d phoneNumberId=%d\n",
                deviceId, phoneNumberId);
        restClient.execute(RestClient.RequestMethod.DELETE);

        final int responseCode = restClient.getResponseCode();
        // Any status outside 200-299, redirects included, counts as failure.
        if (responseCode < 200 || responseCode > 299) {
            final String errorMessage = restClient.getErrorMessage();
            final String smsError = parseSmsError(restClient);
            final String uiError = buildUiError(errorMessage, smsError);
            AxLog.w("SmsServerUtils.unregisterAndroidDevice(): SMS server DELETE request failed. code=%d error='%s' smsError='%s' url='%s' phoneNumberId=%d\n",
                    responseCode, errorMessage, smsError, url, phoneNumberId);
            // Always throws, so nothing after this block runs on failure.
            throwSmsRequestFailedException(responseCode, uiError);
        }
    }

    /**
     * Throws an exception matching the type of error returned by the server.
     * Validation (422) and authentication (401) errors result in a specific
     * exception, any other error in a generic RuntimeException.
     *
     * @param responseCode http response code
     * @param uiError      error to show to the user
     */
    private static void throwSmsRequestFailedException(final int responseCode,
                                                       final String uiError) {
        if (responseCode == 422) {
            throw new SmsServerValidationException(uiError);
        }
        else if (responseCode == 401) {
            throw new SmsServerAuthenticationException(uiError);
        }
        else {
            throw new RuntimeException(uiError);
        }
    }

    /**
     * Prefers the server's own error text; for example, an empty smsError with errorMessage "Not
     * Found" gives "SMS server request failed. Not Found".
     */
    private static String buildUiError(final String errorMessage, final String smsError) {
        final String uiError = String.format("SMS server request failed. %s",
                !TextUtils.isEmpty(smsError) ? smsError : errorMessage);
        return uiError;
    }

    /**
     * Only a body starting with "{" is handed to SmsError.parseJsonError; an empty body, a JSON
     * array or any other text yields "" so that buildUiError falls back to the HTTP error message.
     */
    private static String parseSmsError(final RestClient restClient) {
        String smsError = "";
        final String json = restClient.getResponse();
        if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
            smsError = SmsError.parseJsonError(json);
        }
        return smsError;
    }

    /**
     * Registers gcmRegistrationId and returns the device ID that the server assigns, taken from
     * the response's "id" field.
     */
    public static long registerAndroidDevice(final String gcmRegistrationId, long phoneNumberId,
                                             final String baseUrl, final AbcTicket ticket) {
        try {
            final String url = baseUrl + "/sms/google_devices";

            final JSONObject root = new JSONObject();
            // The POST body carries the ticket in Base64 form; a null ticket gives an empty
            // string.
            final String ticketJsonString = (ticket != null) ? ticket.toBase64String() : "";
            root.put("ticket", ticketJsonString);

            if (phoneNumberId != 0) {
                // The ID is put into the JSON body as a string, not as a number.
                root.put("phone_number_id", Long.toString(phoneNumberId));
            }

            final JSONObject googleDevice = new JSONObject();
            // The registration ID goes in a nested "google_device" object next to the top-level
            // ticket.
            googleDevice.put("google_registration_id", gcmRegistrationId);
            root.put("google_device", googleDevice);

            final JsonRestClient jsonRestClient = createSmsApiJsonRestClient(url);
            jsonRestClient.setJson(root);

            AxLog.d("SmsServerUtils.registerAndroidDevice(): Sending SMS server POST request to register this device. phoneNumberId=%d regId=%s\n",
                    phoneNumberId, gcmRegistrationId);
            jsonRestClient.execute(RestClient.RequestMethod.POST);

            final int responseCode = jsonRestClient.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                final String errorMessage = jsonRestClient.getErrorMessage();
                final String smsError = parseSmsError(jsonRestClient);
                final String uiError = buildUiError(errorMessage, smsError);
                AxLog.w("SmsServerUtils.registerAndroidDevice(): SMS server POST request failed. code=%d error='%s' smsError='%s' response='%s' url='%s'\n",
                        responseCode, errorMessage, smsError, jsonRestClient.getResponse(), url);
                throwSmsRequestFailedException(responseCode, uiError);
            }

            final JSONObject rootObject = JSONObjectInstrumentation.init(jsonRestClient.getResponse());
            // getLong throws JSONException if "id" is missing, and the catch below turns that into
            // a RuntimeException.
            final long deviceId = rootObject.getLong("id");

            return deviceId;

        } catch (JSONException e) {
            // Build and parse errors are logged, then rethrown unchecked, like the HTTP failures
            // above.
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects messages page by page into one array. A maxMessages of zero or less means no limit;
     * otherwise fetching stops once that count is reached. updatedAfterId is sent only when
     * positive, and phoneNumberId only when non-zero.
     */
    public static JSONArray getMessagesUpdatedAfter(final long phoneNumberId, final long updatedAfterId, int maxMessages,
                                                    final String baseUrl, final AbcTicket ticket) {

        try {
            final JSONArray messageArray = new JSONArray();

            final String url = baseUrl + "/sms/sms_messages";
            final String ticketJsonString = (ticket != null) ? ticket.toJsonString() : "";

            // Starts at 0; after each page it is taken from the Pagination header rather than
            // counted locally.
            int nextOffset = 0;
            // Default page size; it only ever shrinks, and only on the page needed to reach
            // maxMessages.
            int desiredPageSize = 200;
            do {
                // A fresh client is built for every page, and every parameter is added to it
                // again.
                final RestClient restClient = createSmsApiRestClient(url);
                restClient.addParam("ticket", ticketJsonString);

                // Worked example: maxMessages 450 requests 200, then 200, then 450-400=50;
                // maxMessages 1 requests a single message.
                if ((maxMessages > 0) && ((maxMessages - messageArray.length()) < desiredPageSize)) {
                    desiredPageSize = maxMessages - messageArray.length();
                }
                restClient.addParam("length", Integer.toString(desiredPageSize));
                restClient.addParam("offset", Integer.toString(nextOffset));

                if (updatedAfterId > 0) {
                    restClient.addParam("updated_after_id", Long.toString(updatedAfterId));
                }

                if (phoneNumberId != 0) {
                    restClient.addParam("phone_number_id", Long.toString(phoneNumberId));
                }

                AxLog.d("SmsServerUtils.getMessagesUpdatedAfter(): Sending SMS server GET request to retrieve messages. updatedAfterId=%d nextOffset=%d length=%d phoneNumberId=%d\n",
                        updatedAfterId, nextOffset, desiredPageSize, phoneNumberId);

                restClient.execute(RestClient.RequestMethod.GET);

                final int responseCode = restClient.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    final String errorMessage = restClient.getErrorMessage();
                    final String smsError = parseSmsError(restClient);
                    final String uiError = buildUiError(errorMessage, smsError);
                    AxLog.w("SmsServerUtils.getMessagesUpdatedAfter(): SMS server GET request failed. code=%d error='%s' smsError='%s' url='%s' phoneNumberId=%d updatedAfterId=%d\n",
                            responseCode, errorMessage, smsError, url, phoneNumberId, updatedAfterId);
                    throwSmsRequestFailedException(responseCode, uiError);
                }

                AxLog.d("SmsServerUtils.getMessagesUpdatedAfter(): Retrieved messages from SMS server. response.length=%dbytes\n", restClient.getResponse().length());

                final JSONObject rootObject = JSONObjectInstrumentation.init(restClient.getResponse());

                // Each page's messages are appended in the order the server sent them; a missing
                // "sms_messages" key throws JSONException.
                final JSONArray pageOfMessages = rootObject.getJSONArray("sms_messages");
                for (int i = 0; i < pageOfMessages.length(); ++i) {
                    messageArray.put(pageOfMessages.getJSONObject(i));
                }

                final String paginationJson = restClient.getResponseHeader(PAGINATION_HEADER);
                // Without the header the total is unknown, so the messages gathered so far are
                // returned.
                if (TextUtils.isEmpty(paginationJson)) {
                    AxLog.w("SmsServerUtils.getMessagesUpdatedAfter(): No pagination header in the response. responseHeaders='%s'\n",
                            restClient.getHttpResponse().getAllHeaders().toString());
                    break;
                }

                final JSONObject paginationObject = JSONObjectInstrumentation.init(paginationJson);
                // Example: offset 0, length 200 and total 450 give nextOffset 200, which is below
                // 450, so another page is fetched; at offset 400 the sum reaches at least 450 and
                // the loop ends.
                nextOffset = paginationObject.getInt("offset") + paginationObject.getInt("length");
                if (nextOffset >= paginationObject.getInt("total")) {
                    // A sum of 0 means an empty result, so the last-page log is skipped, but the
                    // loop still ends.
                    if (nextOffset != 0) {
                        AxLog.d("SmsServerUtils.getMessagesUpdatedAfter(): This was the last page of SMS messages. paginationJson='%s'\n", paginationJson);
                    }
                    break;
                }

                // Checked after the total test, so it ends the loop early only while the server
                // still reports more messages.
                if ((maxMessages > 0) && (messageArray.length() >= maxMessages)) {
                    // Stop retrieving messages once the requested number is reached.
                    break;
                }

                AxLog.i("SmsServerUtils.getMessagesUpdatedAfter(): Getting next page of messages from SMS server. nextOffset=%d paginationJson='%s\n",
                        nextOffset, paginationJson);

            } while (true);

            AxLog.d("SmsServerUtils.getMessagesUpdatedAfter(): All updated SMS messages successfully retrieved. messageCount=%d\n", messageArray.length());
            // Reached only through one of the breaks above; every failure path throws instead.
            return messageArray;

        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Queries the SMS server for the most recently updated message.
     *
     * @param phoneNumberId SMS phone number ID.
     * @return null if there are no messages. Otherwise a non-null JSONObject
     * instance representing the last updated message.
     */
    public static JSONObject getLastUpdatedMessage(final long phoneNumberId, final String baseUrl, final AbcTicket ticket) {

        // Get the most recently updated message
        final JSONArray messageArray =
                SmsServerUtils.getMessagesUpdatedAfter(phoneNumberId, 0, 1, baseUrl, ticket);
        // With updatedAfterId 0 the filter is left out, and maxMessages 1 requests a page of
        // length 1, so the array holds the server's first message or none.
        if ((messageArray == null) || (messageArray.length() == 0)) {
            return null;
        }

        try {
            return messageArray.getJSONObject(0);
        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts one message to phoneNumber and returns the response's "sms_messages" array rather than
     * a single object.
     */
    public static JSONArray sendMessage(final String phoneNumber, final String messageBody, final long phoneNumberId,
                                        final String baseUrl, final AbcTicket ticket) {
        try {
            final String url = baseUrl + "/sms/sms_messages";

            final JsonRestClient jsonRestClient = createSmsApiJsonRestClient(url);

            final JSONObject root = new JSONObject();
            final String ticketJsonString = (ticket != null) ? ticket.toBase64String() : "";
            root.put("ticket", ticketJsonString);

            if (phoneNumberId != 0) {
                root.put("phone_number_id", Long.toString(phoneNumberId));
            }

            final JSONObject message = new JSONObject();
            // The body goes under "text" and the recipient under "destination", both inside a
            // nested "sms_message" object.
            message.put("text", messageBody);
            message.put("destination", phoneNumber);
            root.put("sms_message", message);

            jsonRestClient.setJson(root);

            AxLog.d("SmsServerUtils.sendMessage(): Sending SMS server POST request to send SMS message. destination=%s phoneNumberId=%d message='%s'\n",
                    phoneNumber, phoneNumberId, messageBody);
            jsonRestClient.execute(RestClient.RequestMethod.POST);

            final int responseCode = jsonRestClient.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                final String errorMessage = jsonRestClient.getErrorMessage();
                final String smsError = parseSmsError(jsonRestClient);
                final String uiError = buildUiError(errorMessage, smsError);
                AxLog.w("SmsServerUtils.sendMessage(): SMS server POST request failed. code=%d error='%s' smsError='%s' response='%s' url='%s'",
                        responseCode, errorMessage,
                        smsError, jsonRestClient.getResponse(), url);
                throwSmsRequestFailedException(responseCode, uiError);
            }

            AxLog.d("SmsServerUtils.sendMessage(): SMS successfully sent. response.length=%d\n", jsonRestClient.getResponse().length());

            final JSONObject rootObject = JSONObjectInstrumentation.init(jsonRestClient.getResponse());

            final JSONArray messageArray = rootObject.getJSONArray("sms_messages");
            return messageArray;

        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other reads, a successful body is parsed as a top-level JSON array; a body
     * wrapped in an object throws JSONException and ends as a RuntimeException.
     */
    public static JSONArray retrievePhoneNumbers(final String baseUrl, final AbcTicket ticket) {
        final String url = baseUrl + "/sms/sms_phone_numbers";

        final RestClient restClient = createSmsApiRestClient(url);

        final String ticketJsonString = (ticket != null) ? ticket.toJsonString() : "";
        restClient.addParam("ticket", ticketJsonString);

        AxLog.d("SmsServerUtils.retrievePhoneNumbers(): Sending SMS server GET request to retrieve SMS phone numbers.\n");
        restClient.execute(RestClient.RequestMethod.GET);

        final int responseCode = restClient.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            final String errorMessage = restClient.getErrorMessage();
            final String smsError = parseSmsError(restClient);
            final String uiError = buildUiError(errorMessage, smsError);
            AxLog.w("SmsServerUtils.retrievePhoneNumbers(): SMS server GET request failed. code=%d error='%s' smsError='%s' url=%s",
                    responseCode, errorMessage, smsError, url);
            throwSmsRequestFailedException(responseCode, uiError);
        }

        AxLog.d("SmsServerUtils.retrievePhoneNumbers(): Retrieved phone numbers from SMS server. response.length=%d\n", restClient.getResponse().length());

        try {
            final JSONArray phoneNumberArray = JSONArrayInstrumentation.init(restClient.getResponse());
            return phoneNumberArray;
        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the phone number ID in the path and returns the whole parsed response object without
     * picking out a key.
     */
    public static JSONObject retrievePhoneNumber(final long phoneNumberId,
                                                 final String baseUrl, final AbcTicket ticket) {
        final String url = baseUrl + "/sms/sms_phone_numbers/" + phoneNumberId;

        final RestClient restClient = createSmsApiRestClient(url);

        final String ticketJsonString = (ticket != null) ? ticket.toJsonString() : "";
        restClient.addParam("ticket", ticketJsonString);

        AxLog.d("SmsServerUtils.retrievePhoneNumbers(): Sending SMS server GET request to retrieve SMS settings. phoneNumberId=%d\n", phoneNumberId);
        restClient.execute(RestClient.RequestMethod.GET);

        final int responseCode = restClient.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            final String errorMessage = restClient.getErrorMessage();
            final String smsError = parseSmsError(restClient);
            final String uiError = buildUiError(errorMessage, smsError);
            AxLog.w("SmsServerUtils.retrievePhoneNumber(): SMS server GET request failed. code=%d error='%s' smsError='%s' url=%s",
                    responseCode, errorMessage, smsError, url);
            throwSmsRequestFailedException(responseCode, uiError);
        }

        AxLog.d("SmsServerUtils.retrievePhoneNumber(): Retrieved SMS settings from SMS server. phoneNumberId=%d response.length=%d\n", phoneNumberId, restClient.getResponse().length());

        try {
            final JSONObject phoneNumberObject = JSONObjectInstrumentation.init(restClient.getResponse());
            return phoneNumberObject;
        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up directory users by phone numbers and usernames. Null arrays and empty entries are
     * skipped, so when nothing is left only the ticket is sent.
     */
    public static JSONArray lookupUsers(final String[] phoneNumbers, final String[] usernames,
                                        final String baseUrl, final AbcTicket ticket) {
        final String url = baseUrl + "/sms/directory/lookup";

        final RestClient restClient = createSmsApiRestClient(url);

        // Set the ABC ticket parameter
        final String ticketJsonString = (ticket != null) ? ticket.toJsonString() : "";
        restClient.addParam("ticket", ticketJsonString);

        // Add phone number parameters
        if (phoneNumbers != null) {
            for (final String phoneNumber : phoneNumbers) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Each non-empty value gets its own parameter under the same "[]" key.
                    restClient.addParam("phone_numbers[]", phoneNumber);
                }
            }
        }

        // Add username parameters
        if (usernames != null) {
            for (final String username : usernames) {
                if (!TextUtils.isEmpty(username)) {
                    restClient.addParam("usernames[]", username);
                }
            }
        }

        AxLog.d("SmsServerUtils.retrievePhoneNumbers(): Sending SMS server GET request to lookup users. phoneNumbers=%s usernames=%s\n",
                Arrays.toString(phoneNumbers), Arrays.toString(usernames));
        restClient.execute(RestClient.RequestMethod.GET);

        final int responseCode = restClient.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            final String errorMessage = restClient.getErrorMessage();
            String smsError = parseSmsError(restClient);
            final String uiError = buildUiError(errorMessage, smsError);
            AxLog.w("SmsServerUtils.retrievePhoneNumber(): SMS server GET request failed. code=%d error='%s' smsError='%s' url=%s",
                    responseCode, errorMessage, smsError, url);
            throwSmsRequestFailedException(responseCode, uiError);
        }

        AxLog.d("SmsServerUtils.retrievePhoneNumber(): SMS server user lookup successful. response.length=%d\n", restClient.getResponse().length());

        try {
            final JSONObject rootObject = JSONObjectInstrumentation.init(restClient.getResponse());
            // The result is the "users" array of the response object; a missing key throws
            // JSONException.
            final JSONArray usersArray = rootObject.getJSONArray("users");
            return usersArray;
        } catch (JSONException e) {
            AxLog.exception(e);
            throw new RuntimeException(e);
        }
    }
}

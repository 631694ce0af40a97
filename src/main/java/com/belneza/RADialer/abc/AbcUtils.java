package com.belneza.RADialer.abc;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.cas.ABCSession;
import com.belneza.RADialer.jni.transmgr.AbcTicketRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.sms.SmsSettings;
import com.belneza.RADialer.ui.CASServerLoginDialog;
import com.belneza.RADialer.util.JsonRestClient;
import com.belneza.RADialer.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Utility methods for BelneZa's ABC infrastructure.
///
@SuppressWarnings("deprecation")
public class AbcUtils {
    // Timeout for SMS HTTP requests, in milliseconds.
    final static int TIMEOUT_MILLISECONDS = 10000;

    /**
     * Used both when no bootstrapper address is stored and as the one retry target after another
     * bootstrapper fails.
     */
    private static final String SKY_BOOTSTRAPPER_SERVER = ABCSession.DEFAULT_SKY_BOOTSTRAP_ADDRESS;
    private static final String SKY_BOOTSTRAPPER_URL_FORMAT = "https://%s/start";

    // Premise bootstrapper
    private static final String PREMISE_BOOTSTRAPPER_URL_FORMAT = "https://%s/shorestart/start";

    ///
    /// Builds the bootstrapper URL for the passed in server address, choosing the Sky
    /// or premise URL format depending on whether the address is the Sky bootstrapper.
    ///
    public static String getBootstrapperUrl(String bootstrapperAddress) {
        // The Sky or premise choice comes from the address alone, so the same address always gets
        // the same URL form.
        boolean isAbcSkySystem = ABCSession.IS_SKY_BOOTSTRAPPER(bootstrapperAddress);
        return getBootstrapperUrl(bootstrapperAddress, isAbcSkySystem);
    }

    ///
    /// Builds the bootstrapper URL for the passed in server address as an https:// URL,
    /// using "/start" for Sky systems and "/shorestart/start" for premise systems.
    ///
    public static String getBootstrapperUrl(String bootstrapperAddress, boolean isAbcSkySystem) {
        String bootstrapperUrl;
        if (isAbcSkySystem) {
            bootstrapperUrl = String.format(SKY_BOOTSTRAPPER_URL_FORMAT, bootstrapperAddress);
        } else {
            bootstrapperUrl = String.format(PREMISE_BOOTSTRAPPER_URL_FORMAT, bootstrapperAddress);
        }
        return bootstrapperUrl;
    }

    /**
     * All ticket access locks on the class, but ensureAuthenticated checks and stores in separate
     * calls, so the lock does not cover a whole renewal.
     */
    public static synchronized AbcTicket getActiveTicket() {
        return activeTicket;
    }

    public static synchronized String getActiveTicketJsonString() {
        // Empty string, not null, when no ticket is set.
        return (activeTicket != null) ? activeTicket.toJsonString() : "";
    }

    public static synchronized String getActiveTicketBase64String() {
        // Empty string, not null, when no ticket is set, so a request built from it still goes
        // out.
        return (activeTicket != null) ? activeTicket.toBase64String() : "";
    }

    public static synchronized void setActiveTicket(AbcTicket ticket) {
        AbcUtils.activeTicket = ticket;
    }

    ///
    /// Ensure that there is a valid ABC session ticket for SMR operations.
    /// If not this method will request a new one automatically. If we succeed
    /// in getting a new ticket we will store it as the active ABC ticket.
    ///
    public static void ensureAuthenticated() {
        // If we don't have an active ticket or it needs to be renewed, get a new ABC session ticket now.
        AbcTicket ticket = getActiveTicket();
        // A ticket that merely needs renewal is replaced too, not only a missing one.
        boolean needNewAbcTicket = (ticket == null || ticket.needsRenewal());
        if (needNewAbcTicket) {
            AxLog.d("AbcUtils.ensureAuthenticated(): Need new ABC ticket. t=%s\n", 
                ticket != null ? ticket.toString() : "null");
            // On failure the active ticket is left as it was, so an older ticket may still be in
            // place afterwards.
            ticket = doGetTicketFromSmr();
            if (ticket != null) {
                // We have a new ticket. Store it as the active ticket.
                setActiveTicket(ticket);
            } else if (ticket == null || ticket.isExpired()) {
                // We failed to get a new ticket, so there is no valid ticket for further SMR requests.
                AxLog.w("AbcUtils.ensureAuthenticated(): Failed. No valid ABC ticket and failed to get a new one from the SMR. t=%s\n", 
                    ticket != null ? ticket.toString() : "(null)");
                return;
            }
        }
    }

    ///
    /// The active ABC session ticket.
    ///
    private static AbcTicket activeTicket = null;

    ///
    /// This method requests a new ABC session ticket from the SMR and, if all goes well,
    /// returns it so that it can be used to access other web services.
    ///
    /// @return ABC session ticket or null if we failed to get a new one
    ///
    public static AbcTicket doGetTicketFromSmr() {
        AxLog.d("AbcUtils.getTicketFromSmr(): Requesting ABC ticket from SMR.\n");
        AbcTicket ticket = null;
        AbcTicketRsp rsp = TransMgrApi.GetABCTicket();
        // Response code 12 means the credentials were rejected.
        if (rsp.getCode() == 12) {
            // Prompt the user to log in to CAS again.
            new Thread() {
                @Override
                public void run() {
                    // The dialog is posted to the current activity's UI thread; with no current
                    // activity no prompt appears, and either way this method has already returned
                    // null.
                    Activity currentActivity = RADialer.getContext();
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int page = RADialer.viewManager.getCurrentPage();
                                Fragment currentFragment = RADialer.viewManager.getPageAdapter().getItem(page);
                                CASServerLoginDialog.createDialog(currentFragment);
                            }
                        });
                    }
                }
            }.start();
        } else {
            // What ticket string did we get back?
            String ticketString = rsp.getTicket();
            // Only null counts as failure; an empty ticket string is still wrapped in an
            // AbcTicket.
            boolean success = (ticketString != null);
            if (!success) {
                // Without a ticket string the request failed somehow. We didn't
                // get a usable ticket back.
                AxLog.w("AbcUtils.doGetTicketFromSmr(): Failed to get ABC ticket from SMR.\n");
            } else {
                // Wrap the ticket string in an AbcTicket.
                ticket = new AbcTicket(ticketString);
            }
        }
        // Null after rejected credentials as well as after a missing ticket string.
        return ticket;
    }

    ///
    /// Return the URL for accessing the SMS server. This can potentially be a long
    /// running operation if it can not locate the address from local storage.
    ///
    public static String getSmsServerBaseUrl(Context context) {
        // Check locally to see if we already know about the SMS server address.
        String serverAddress = SmsSettings.getSmsServerAddress(context);
        // Null and empty both mean no address is known.
        boolean serverAddressIsKnown = !TextUtils.isEmpty(serverAddress);
        // If we know about an SMS server then just return it. Otherwise, go
        // through the bootstrapper process to locate a server to use.
            if (!serverAddressIsKnown) {
                // The address is stored only after a successful lookup, so a failure leaves the
                // setting unchanged and the next call asks the bootstrapper again.
                try {
                    // The device does not yet know about an SMS server address, so use the Bootstraper.
                    serverAddress = doCallBootstrapperToLocateSmsServer(context);
                    // If we successfully determined an SMS service address then store it locally
                    // so that we don't have to determine it again in the future. 
                    SmsSettings.storeSmsServerAddress(context, serverAddress);
                } catch (BootstrapFailedException e) {
                    // serverAddress still holds the value read from settings, because the
                    // bootstrapper call threw before assigning.
                    AxLog.w("AbcUtils.getSmsServerBaseUrl(): Failed to determine SMS server URL using bootstrapper. serverAddress=%s\n",
                                        serverAddress);
                    // BootstrapFailedException is unchecked; it is only logged here and passed on.
                    throw e;
                }
            }
        return serverAddress;
    }

    private static String doCallBootstrapperToLocateSmsServer(Context context) throws BootstrapFailedException {
        // The device does not yet have a URL for accessing the SMS server, so ask the bootstrapper
        // for the location of an appropriate server to use.
        boolean stop = false;
        String bootstrapperAddress = AbcSettings.getBootstrapperAddress(context);
        if (TextUtils.isEmpty(bootstrapperAddress)) {
            // If we have no bootstrapper address stored then substitute in the default Sky bootstrap address
            // as a fallback.
            bootstrapperAddress = SKY_BOOTSTRAPPER_SERVER;
            AxLog.w("AbcUtils.useBootstrapperToLocateSmsServer(): No bootstrapper address. Using hard-coded fallback. " +
                    "bootstrapperAddress=%s\n", bootstrapperAddress);
        }
        JSONObject json;
        try {
            // Each pass ends in a return, a throw, or a continue after switching to the Sky
            // bootstrapper.
            do {
                // Get a new Session Ticket if we don't already have one. This is required for the
                // bootstrapper web service.
                AbcUtils.ensureAuthenticated();
                // Make the POST request.
                json = new JSONObject();
                json.put("svc", "sms");
                // If ensureAuthenticated got no ticket, this sends an empty ticket value.
                json.put("ticket", AbcUtils.getActiveTicketBase64String());
                final String bootstrapperUrl = AbcUtils.getBootstrapperUrl(bootstrapperAddress);
                JsonRestClient restClient = new JsonRestClient(bootstrapperUrl);
                restClient.setJson(json);
                AxLog.d("AbcUtils.useBootstrapperToLocateSmsServer(): Requesting SMS server address from bootstrapper using POST request. url=%s\n",
                                     bootstrapperUrl);
                try {
                    // Only a RuntimeException from the request is handled here; an HTTP error
                    // status is checked below through the response code.
                    restClient.execute(RestClient.RequestMethod.POST);
                } catch (RuntimeException e) {
                    // If the request failed then fail immediately unless we were not using the Sky
                    // bootstrapper server. If that is the case then perform an additional retry on
                    // the Sky bootstrapper server to see if it responds.
                    if (ABCSession.IS_SKY_BOOTSTRAPPER(bootstrapperAddress)) {
                        // We just tried the Sky bootstrapper and it didn't work. Give up with failure.
                        stop = true;
                        // The outer handler wraps this into a BootstrapFailedException.
                        throw e;
                    } else {
                        // We were using a non-Sky bootstrapper server but it failed. We will try the
                        // Sky bootstrapper as a fallback.
                        AxLog.i("AbcUtils.useBootstrapperToLocateSmsServer(): Bootstrapper request failed. Retrying with Sky bootstrapper for fallback. " + 
                            "bootstrapperAddress=%s e=%s\n", bootstrapperAddress, e.toString());
                        // Try again with the Sky bootstrapper server instead.
                        bootstrapperAddress = SKY_BOOTSTRAPPER_SERVER;
                        // In a do-while, continue re-tests the condition; stop is still false, so
                        // the loop runs again against the Sky address.
                        continue;
                    }
                }
                // The request worked. Check to see what our bootstrapper returned.
                int responseCode = restClient.getResponseCode();
                String responseString = restClient.getResponse();
                // Any status from 200 to 299 inclusive counts as success.
                if (responseCode >= 200 && responseCode <= 299) {
                    // If we get a positive response from the bootstrapper then we will use it to talk to
                    // the SMS server.
                    stop = true;
                    JSONObject jsonResponse = JSONObjectInstrumentation.init(responseString);
                    // A body without "svcLocation" throws JSONException, which the outer handler
                    // turns into a plain RuntimeException rather than a BootstrapFailedException.
                    String serverAddress = jsonResponse.getString("svcLocation");
                    AxLog.i("AbcUtils.useBootstrapperToLocateSmsServer(): Bootstrapper returned URL for SMS server. smsUrl=%s\n", serverAddress);
                    return serverAddress;
                }  else if (responseCode == 422) {
                    // An HTTP 422 with reason 480 or 481 means SMS is not accessible for this user from
                    // this bootstrapper. From the Sky bootstrapper that disables SMS; from any other
                    // bootstrapper we retry with the hardcoded Sky bootstrapper.
                    try {
                        JSONObject jsonResponse = JSONObjectInstrumentation.init(responseString);
                        int jsonErrorCode = jsonResponse.getInt("reason");
                        // A 422 with any other reason falls through to the generic failure below.
                        boolean failureIsServiceUnavailable = (jsonErrorCode == 480 || jsonErrorCode == 481);
                        if (failureIsServiceUnavailable) {
                            // If we tried to use the hardcoded Sky bootstrapper then turn off sms, otherwise,
                            // we have not tried the sky bootstrapper yet, so try that first.
                            String message = jsonResponse.optString("message");
                            if (ABCSession.IS_SKY_BOOTSTRAPPER(bootstrapperAddress)) {
                                stop = true;
                                // SMS messaging is not available for this user, so disable SMS locally
                                // so that we don't waste further requests for this account.
                                AxLog.i("AbcUtils.useBootstrapperToLocateSmsServer(): SMS service is not accessible for this user from the Sky bootstrapper. Will not try again. " +
                                        "responseCode=%d reason=%d message='%s' username=%s bootstrapperAddress=%s body='%s'\n", 
                                        responseCode, jsonErrorCode, message,
                                        AbcUtils.getActiveTicket() != null ? AbcUtils.getActiveTicket().getUsername() : "(null)",
                                        bootstrapperAddress,
                                        responseString);
                                // SMS is switched off locally before throwing, so the setting
                                // holds even though the caller only sees the exception.
                                SmsSettings.setSmsEnabledLocally(context, false);
                                throw new BootstrapFailedException("SMS not available for this user.");
                            } else { // Try Sky
                                AxLog.i("AbcUtils.useBootstrapperToLocateSmsServer(): SMS service is not accessible for this user from this bootstrapper. Retrying with Sky bootstrapper for fallback. bootstrapperAddress=%s responseCode=%d reason=%d message='%s' username=%s body='%s'\n", 
                                    bootstrapperAddress, 
                                    responseCode, 
                                    jsonErrorCode, 
                                    message, 
                                    AbcUtils.getActiveTicket() != null ? AbcUtils.getActiveTicket().getUsername() : "(null)", 
                                    responseString);
                                // Try again with the Sky bootstrapper server instead.
                                bootstrapperAddress = SKY_BOOTSTRAPPER_SERVER;
                                // Same as the transport fallback: the condition is re-tested with
                                // stop still false.
                                continue;
                            }
                        }
                    } catch (JSONException e) {
                        // If we can't parse the response as JSON then treat it as a generic failure
                        // (instead of disabling SMS).
                        AxLog.e("AbcUtils.useBootstrapperToLocateSmsServer(): Failed to parse response body as JSON. responseCode=%d body='%s' e=%s\n", 
                              responseCode, responseString, e.toString());
                    }
                }
                // Any other response from the bootstrapper is a failure. We didn't get a lookup answer.
                AxLog.w("AbcUtils.useBootstrapperToLocateSmsServer(): Bootstrapper request failed. responseCode=%d body=%s url=%s\n", 
                                    responseCode, responseString, bootstrapperUrl);
                // Status 503 with body "busy" gives the message "503 busy".
                String message = String.format("%d %s", responseCode, responseString);
                stop = true;
                // Reached for a non-2xx status, for a 422 with another reason, and for a 422 body
                // that is not valid JSON.
                throw new BootstrapFailedException(message);
                // Loop again only after switching to the Sky bootstrapper as a fallback.
            } while (!stop);
        } catch (BootstrapFailedException e) {
            // This catch must precede the RuntimeException catch, since BootstrapFailedException
            // is a RuntimeException and would otherwise be wrapped a second time.
            throw e;
        } catch (RuntimeException e) {
            AxLog.e("AbcUtils.useBootstrapperToLocateSmsServer(): Failed to get SMS server address from bootstrapper. e=%s\n", e.toString());
            // Failures from the request or the response handling, including a rethrown Sky
            // transport error, reach callers as BootstrapFailedException.
            throw new BootstrapFailedException(e);
        } catch (JSONException e) {
            AxLog.exception(e);
            // JSON errors, such as a missing "svcLocation", leave as a plain RuntimeException,
            // which getSmsServerBaseUrl does not catch.
            throw new RuntimeException(e);
        }
        // The loop never ends with stop set, so control cannot reach this line.
        throw new RuntimeException("Bug in AbcUtils.useBootstrapperToLocateSmsServer(). This should never happen.");
    }
}

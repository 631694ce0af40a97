/*
 * Pulls dial-in details (local number, extension, conference ID, password, VoIP string, conference
 * URL and extra calling text) out of free-text meeting descriptions, and adds helpers for day
 * boundaries, organizer lookup, joining a call and the join button's background.
 * getMeetingProperty tries the line-based parser first and falls back to the CCP/WebEx parser only
 * when the first gives an empty or null result. Both parsers split the text with
 * parseMeetingDescription and clean candidates with three private digit formatters that differ in
 * which digits they keep. The two day-boundary methods share one static Calendar, which is why
 * they are synchronized.
 */
package com.belneza.RADialer.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.calendar.internal.CalendarConstants;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.CallUsingPopUp;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CalendarUtils {
	private static final String TAG = "CalendarUtils";
	private static final String UPDATED_TAG = "(updated)";

	private static final String UCB_LOCAL_DIALIN_TAG = "local dial in";
	private static final String UCB_EXT_TAG = "extension";
	private static final String UCB_PASSWORD_TAG = "password";
	private static final String UCB_VOIP_TAG = "voip://";
	private static final String UCB_CONF_ID_TAG = "participant code:";
	private static final String UCB_CONF_URL_TAG = "http";

	private static final String WEBEX_TOLL_NUMBER_TAG = "Call-in toll number";
	private static final String WEBEX_ACCESS_CODE = "Access code:";
	private static final String WEBEX_GOTO_TAG = "/collabs/meetings/join";
	private static final String GOTOMEETING_URL_TAG = "/join/";

	private static final String CCP_TAG = "CCP:";

	private static final String ADDITIONAL_CALLING_INFO_TAG = "additional calling info";
	private static final String ADDITIONAL_CALLING_INFORMATION_TAG = "additional calling information";

	/**
	 * A password candidate longer than this is treated as no password: "12345678" is accepted,
	 * while "123456789" is dropped and the search moves to the next line.
	 */
	private static int MAX_PASSWORD_LENGTH = 8;

	// amount of time before the start the meeting. During this period
	// location of meeting will be highlighted
	private static final long HIGHLIGHT_PERIOD = 15 * 60 * 1000;

	/**
	 * This Calendar is mutated by both day-boundary methods and is read only inside them, so any
	 * new use must also hold the class lock.
	 */
	private static Calendar mSharedCalendar = Calendar.getInstance();

	/**
	 * Only some of these values are handled by the parsers; Summary, Organizer, Attendees, Notes,
	 * Status and OpenCalendar make getMeetingProperty return "".
	 */
	public enum MeetingEventPropertyType {
		MeetingEventPropertyTypeSummary,
		MeetingEventPropertyTypeDialInExtension,
		MeetingEventPropertyTypeDialInLocal,
		MeetingEventPropertyTypeVoIP,
		MeetingEventPropertyTypeDialInConfID,
		MeetingEventPropertyTypeDialInConfPwd,
		MeetingEventPropertyTypeConfUrl,
		MeetingEventPropertyTypeOrganizer,
		MeetingEventPropertyTypeAttendees,
		MeetingEventPropertyTypeAdditionalCallingInfo,
		MeetingEventPropertyTypeNotes,
		MeetingEventPropertyTypeStatus,
		MeetingEventPropertyTypeOpenCalendar
	}

	// Reuses one shared Calendar instance; access is synchronized
	public static synchronized long getTimeForBeginningOfDay(long milliseconds) {
		mSharedCalendar.setTimeInMillis(milliseconds);
		// Zeroing the time fields in the Calendar's default time zone gives local midnight of the
		// given instant's day.
		mSharedCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mSharedCalendar.set(Calendar.MINUTE, 0);
		mSharedCalendar.set(Calendar.SECOND, 0);
		mSharedCalendar.set(Calendar.MILLISECOND, 0);
		return mSharedCalendar.getTimeInMillis();
	}

	/**
	 * Sets the last millisecond of the local day (23:59:59.999), so together with
	 * getTimeForBeginningOfDay it gives an inclusive day range.
	 */
	public static synchronized long getTimeForEndingOfDay(long milliseconds) {
		mSharedCalendar.setTimeInMillis(milliseconds);
		mSharedCalendar.set(Calendar.HOUR_OF_DAY, 23);
		mSharedCalendar.set(Calendar.MINUTE, 59);
		mSharedCalendar.set(Calendar.SECOND, 59);
		mSharedCalendar.set(Calendar.MILLISECOND, 999);
		return mSharedCalendar.getTimeInMillis();
	}

	/**
	 * Keeps every digit wherever it appears, so "Code: 123-456 789" gives "123456789"; null input
	 * or a string without digits gives null.
	 */
	private static String getNumbersOnly(String str) {
		StringBuffer sb = new StringBuffer();
		if (str != null) {
			for (int i = 0, nLen = str.length(); i < nLen; i++) {
				char c = str.charAt(i);
				if (Character.isDigit(c)) {
					sb.append(c);
				}
			}
		}
		return (sb.length() == 0 ? null : sb.toString());
	}

	/**
	 * Returns only the last run of consecutive digits: for "ext. 12 or 345" the space after 12
	 * arms the reset, the 3 clears "12", and "345" is returned. Trailing non-digits do not clear
	 * the last run; null or no digits gives null.
	 */
	private static String formatDecimalNumber(String str) {
		StringBuffer sb = new StringBuffer();
		if (str != null) {
			boolean resetSb = false;

			for (int i = 0, nLen = str.length(); i < nLen; i++) {
				char c = str.charAt(i);
				if (Character.isDigit(c)) {
					if (resetSb) {
						if (sb.length() > 0)
							sb.setLength(0);
						resetSb = false;
					}
					sb.append(c);
				} else {
					// anything other than a digit starts a new number at the next digit
					resetSb = true;
				}
			}
		}
		return (sb.length() == 0 ? null : sb.toString());
	}

	/**
	 * Keeps '+' and digits, skips spaces, dashes and parentheses, but any other character discards
	 * everything gathered so far. "Tel: +1 (555) 123-4567" gives "+15551234567", while "123-4567
	 * ext" gives null because the letters clear the buffer at the end.
	 */
	private static String formatPhoneNumber(String str) {
		StringBuffer sb = new StringBuffer();

		if (str != null) {
			for (int i = 0, nLen = str.length(); i < nLen; i++) {
				char c = str.charAt(i);
				switch (c) {
					case '+':
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						sb.append(c);
						break;
					case ' ':
					case '-':
					case '(':
					case ')':
						// skip
						break;
					default:
						sb.setLength(0);
						break;
				}
			}
		}

		return (sb.length() == 0 ? null : sb.toString());
	}

	/**
	 * The result is "" or null when neither parser finds the property, because the CCP/WebEx
	 * branches can return null from the formatters.
	 */
	public static String getMeetingProperty(MeetingEventPropertyType type, String meetingDescription) {
		String result = getUcbMeetingProperty(type, meetingDescription);
		if (TextUtils.isEmpty(result)) {
			result = getWebExMeetingProperty(type, meetingDescription);
		}
		return result;
	}

	// parses meeting description looking for required property
	private static String getUcbMeetingProperty(MeetingEventPropertyType type, String meetingDescription) {
		if (meetingDescription != null) {
			String[] lines = parseMeetingDescription(meetingDescription);

			int linesLen = lines.length;
			for (int i = 0; i < linesLen; i++) {
				String line = lines[i].trim();
				if (!(line.length() > 0)) {
					continue;
				}

				// The local dial-in, extension, conference-ID and password cases share one
				// look-ahead: starting at the tag line, later lines are tried until one yields a
				// value, which is returned. A later non-empty line that yields nothing sets i to
				// that line, so the outer loop's i++ resumes just past it. Blank lines are stepped
				// over, and if the lines run out the last empty or null result is returned.
				int index;
				switch (type) {
					case MeetingEventPropertyTypeDialInLocal: {
						index = line.toLowerCase().indexOf(UCB_LOCAL_DIALIN_TAG);
						if (index >= 0) {
							String localDialStr;
							String localDial;
							boolean doContinue = false;
							int j = i;
							do {
								// The whole line is used, with the tag removed after lower-casing.
								// For "Local dial in: +1 555 1234" the ':' clears the buffer, and
								// "+15551234" remains.
								localDialStr = lines[j].toLowerCase().replace(UCB_LOCAL_DIALIN_TAG, "").trim();
								localDial = formatPhoneNumber(localDialStr);
								if (TextUtils.isEmpty(localDial)) {
									// A miss on the tag line itself never ends the search; only a
									// later non-empty line without a number does.
									if (i != j && !TextUtils.isEmpty(localDialStr)) {
										i = j;
										doContinue = true;
										break;
									}
								} else {
									return localDial;
								}
								j++;
							} while (j < linesLen);

							if (doContinue) {
								break;
							}
							return localDial;
						}
						break;
					}

					case MeetingEventPropertyTypeDialInExtension: {
						index = line.toLowerCase().indexOf(UCB_EXT_TAG);
						if (index >= 0) {
							String extStr;
							String ext;
							boolean doContinue = false;
							int j = i;
							do {
								// The whole line, tag text included, is passed on. The
								// last-digit-run rule still works: "Extension: 4021" gives "4021".
								extStr = lines[j].trim();
								ext = formatDecimalNumber(extStr);
								if (TextUtils.isEmpty(ext)) {
									// A line holding only ":" is a separator between tag and
									// value, so the search keeps going past it.
									if (i != j && !TextUtils.isEmpty(extStr) && !extStr.equals(":")) {
										i = j;
										doContinue = true;
										break;
									}
								} else {
									return ext;
								}
								j++;
							} while (j < linesLen);

							if (doContinue) {
								break;
							}
							return ext;
						}
						break;
					}
					case MeetingEventPropertyTypeVoIP:
						index = line.toLowerCase().indexOf(UCB_VOIP_TAG);
						if (index >= 0) {
							AxLog.w(TAG + ".getMeetingProperty() - type:MeetingEventPropertyTypeVoIP - line:" + line);
							String combinedVoIPNumber = null;
							String splits[] = line.split("#");
							for (String split: splits) {
								if (split.contains(UCB_VOIP_TAG)) {
									combinedVoIPNumber = split;
									break;
								}
							}
							if (combinedVoIPNumber != null) {
								index = combinedVoIPNumber.indexOf(UCB_VOIP_TAG);
								combinedVoIPNumber = combinedVoIPNumber.substring(index + UCB_VOIP_TAG.length());
								if (!combinedVoIPNumber.endsWith("#"))
									combinedVoIPNumber = combinedVoIPNumber + "#";
								AxLog.w(TAG + ".getMeetingProperty() - type:MeetingEventPropertyTypeVoIP - result:" + combinedVoIPNumber);
								return combinedVoIPNumber;
							}
						}
						break;

					case MeetingEventPropertyTypeDialInConfID: {
						// find the line with the tag, then look through it and the following lines for the number
						index = line.toLowerCase().indexOf(UCB_CONF_ID_TAG);
						if (index >= 0) {
							String confIdStr;
							String ConfId;
							boolean doContinue = false;
							int j = i;
							do {
								if (j == i) {
									// first iteration, grep through the first line
									confIdStr = line.substring(index + UCB_CONF_ID_TAG.length()).trim();
								} else {
									// get the next line
									confIdStr = lines[j].trim();
								}

								// All digits are joined, so "Participant code: 123 456 789" gives
								// "123456789".
								ConfId = getNumbersOnly(confIdStr);
								if (TextUtils.isEmpty(ConfId)) {
									if (i != j && !TextUtils.isEmpty(confIdStr)) {
										i = j;
										doContinue = true;
										break;
									}
								} else {
									return ConfId;
								}
								++j;
							} while (j < linesLen);
							if (doContinue)
								break;
							return ConfId;
						}
						break;
					}
					case MeetingEventPropertyTypeDialInConfPwd: {
						index = line.toLowerCase().indexOf(UCB_PASSWORD_TAG);
						if (index >= 0) {
							String passStr;
							String password;
							boolean doContinue = false;
							int j = i;
							do {
								if (j == i) {
									// first iteration, grep through the first line
									passStr = line.substring(index + UCB_PASSWORD_TAG.length()).trim();
								} else {
									// get the next line
									passStr = lines[j].trim();
								}

								// On the tag line passStr is the text after the tag. "Password:
								// 4711 (updated)" becomes ": 4711", which the next step cuts to
								// "4711".
								password = passStr.replace(UPDATED_TAG, "").trim();

								if (password.startsWith(": ")) {
									// strip a leading ": " separator
									password = password.substring(2).trim();
								}

								if (password.length() > MAX_PASSWORD_LENGTH) {
									password = null;
								}

								// A bare ":" left after stripping counts as no password, so the
								// look-ahead keeps going.
								if (TextUtils.isEmpty(password) || password.equals(":")) {
									if (i != j && !TextUtils.isEmpty(passStr)) {
										i = j;
										doContinue = true;
										break;
									}
								} else {
									return password;
								}
								++j;
							} while (j < linesLen);

							if (doContinue)
								break;
							return password;
						}
						break;
					}

					case MeetingEventPropertyTypeConfUrl:
						index = line.indexOf(UCB_CONF_URL_TAG);
						if (index >= 0) {
							String confUrl = line.substring(index).trim();
							if ((confUrl.startsWith("http://") || confUrl.startsWith("https://")) && confUrl.contains("/conference/")) {
								confUrl = confUrl.replaceAll("[<>]", "");
								return confUrl;
							}
						}
						break;

					case MeetingEventPropertyTypeAdditionalCallingInfo:
						// The longer tag is tried first because the shorter one is its prefix;
						// matching "additional calling info" first on an "information" line would
						// leave "rmation" at the front of the result.
						String effectiveTag = ADDITIONAL_CALLING_INFORMATION_TAG;
						index = line.toLowerCase().indexOf(effectiveTag);
						if (index < 0) {
							effectiveTag = ADDITIONAL_CALLING_INFO_TAG;
							index = line.toLowerCase().indexOf(effectiveTag);
						}

						if (index >= 0) {
							String addtionalCallingInfo = line.substring(index + effectiveTag.length()).trim();
							if (addtionalCallingInfo.startsWith(":")) {
								addtionalCallingInfo = addtionalCallingInfo.substring(1);
							}
							// Following non-empty lines are appended with newlines. Blank lines
							// before any text are skipped, and the first blank line after text
							// ends the block.
							for (int j = i + 1; j < linesLen; j++) {
								String text = lines[j].trim();
								if (!TextUtils.isEmpty(text)) {
									addtionalCallingInfo += "\n" + text;
								} else {
									if (!TextUtils.isEmpty(addtionalCallingInfo)) {
										break;
									}
								}
							}

							return addtionalCallingInfo.trim();
						}
						break;
				}
			}
		}

		// An empty result is what makes getMeetingProperty fall back to getWebExMeetingProperty.
		return ("");
	}

	/**
	 * Handles only local dial-in, conference ID and conference URL. When "CCP:" is present, the
	 * rest of that line is read as number, 'x', code and '#'. For "CCP: +18005551234x987654#" the
	 * local number is "+18005551234" and the conference ID is "987654". Without an 'x', the local
	 * number is the whole trimmed remainder, unformatted.
	 */
	public static String getWebExMeetingProperty(MeetingEventPropertyType type, String meetingDescription) {
		if (meetingDescription != null) {
			int index;
			int ccpIndex = meetingDescription.indexOf(CCP_TAG);

			if (type == MeetingEventPropertyType.MeetingEventPropertyTypeDialInLocal) {
				if (ccpIndex != -1) {
					ccpIndex = ccpIndex + CCP_TAG.length();
					String tmp;
					int eolIndex = meetingDescription.indexOf('\n', ccpIndex);
					if (eolIndex == -1) {
						tmp = meetingDescription.substring(ccpIndex);
					} else {
						tmp = meetingDescription.substring(ccpIndex, eolIndex);
					}

					tmp = tmp.trim();
					index = tmp.indexOf('x');
					if (index != -1) {
						tmp = tmp.substring(0, index);
					}
					return tmp;
				} else {
					String[] lines = parseMeetingDescription(meetingDescription);

					// Lines without the case-sensitive toll tag are tested against this
					// phone-layout pattern, and the first match is cleaned by formatPhoneNumber. A
					// line with the tag but no ':' after it matches neither way, and the loop
					// moves on.
					String tollNumberRegex = "(\\+?\\d{0,2}(\\s|\\-)?((\\(\\d{3,}\\))|\\d{3,})(\\s|\\-)?\\d{3}(\\s|\\-)?\\d{4})|(\\+\\d{0,2}(\\s|\\-)?\\d+((\\s|\\-)?\\d{4,}){1,})";
					Pattern regexPattern = Pattern.compile(tollNumberRegex);
					for (String line : lines) {
						line = line.trim();
						if (line.length() > 0) {
							index = line.indexOf(WEBEX_TOLL_NUMBER_TAG);
							if (index > -1) {
								index += WEBEX_TOLL_NUMBER_TAG.length();
								index = line.indexOf(':', index);
								if (index > -1) {
									String tollNumberStr = line.substring(index + 1).trim();
									String tollNumber = formatPhoneNumber(tollNumberStr);
									return tollNumber;
								}
							} else {
								Matcher match = regexPattern.matcher(line);
								if (match.find()) {
									return formatPhoneNumber(match.group());
								}
							}
						}
					}
				}
			} else if (type == MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfID) {
				if (ccpIndex == -1) {
					// There is no CCP tag at all.
					// Check for the Access code tag/value-pair.
					String[] lines = parseMeetingDescription(meetingDescription);
					for (String line : lines) {
						line = line.trim();
						if (line.length() > 0) {
							// The tag is matched case-insensitively. Dashes and spaces are removed
							// first so that the last-digit-run rule returns the whole code:
							// "Access code: 123 456 789" gives "123456789".
							index = line.toLowerCase().indexOf(WEBEX_ACCESS_CODE.toLowerCase());
							if (index > -1) {
								String accessCode = line.substring(index + WEBEX_ACCESS_CODE.length()).trim();
								accessCode = accessCode.replace("-", "").replace(" ", "");
								String conferenceId = formatDecimalNumber(accessCode);
								return conferenceId;
							}
						}
					}
				} else {
					ccpIndex = ccpIndex + CCP_TAG.length();
					String tmp;
					int eolIndex = meetingDescription.indexOf('\n', ccpIndex);
					if (eolIndex == -1) {
						tmp = meetingDescription.substring(ccpIndex);
					} else {
						tmp = meetingDescription.substring(ccpIndex, eolIndex);
					}

					tmp = tmp.trim();

					// find off the 'x' that should be at the tail end
					index = tmp.indexOf('x');
					// With "CCP:" present but no 'x' on that line, no conference ID is taken and
					// the method returns "".
					if (index > -1) {
						// get off the x (thus +1)
						index++;
						// find off the hash
						eolIndex = tmp.indexOf('#', index);
						if (eolIndex == -1)
							tmp = tmp.substring(index);
						else
							tmp = tmp.substring(index, eolIndex);
						return tmp;
					}
				}
			} else if (type == MeetingEventPropertyType.MeetingEventPropertyTypeConfUrl) {
				// Returns the first line containing either path marker, whole and untrimmed,
				// rather than only the URL.
				String[] lines = parseMeetingDescription(meetingDescription);
				for (String line : lines) {
					int webExIndex = line.indexOf(WEBEX_GOTO_TAG);
					int goToMeetingIndex = line.indexOf(GOTOMEETING_URL_TAG);
					if (webExIndex > -1 || goToMeetingIndex > -1) {
						// we have a WebEx or GoToMeeting url
						return line;
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the name of the first attendee with the organizer role, or null when the list is
	 * null or has no organizer.
	 */
	public static String findOrganizerName(List<MeetingDAO.MeetingAttendee> attendees) {
		String organizerName = null;
		if (attendees != null) {
			for (MeetingDAO.MeetingAttendee attendee : attendees) {
				if (attendee.getRole() == CalendarConstants.Attendees_ROLE_ORGANIZER) {
					organizerName = attendee.getName();
					break;
				}
			}
		}
		return organizerName;
	}

	/**
	 * Same search as findOrganizerName, but returns the attendee object itself.
	 */
	public static MeetingDAO.MeetingAttendee findOrganizer(List<MeetingDAO.MeetingAttendee> attendees) {
		MeetingDAO.MeetingAttendee organizer = null;
		if (attendees != null) {
			for (MeetingDAO.MeetingAttendee attendee : attendees) {
				if (attendee.getRole() == CalendarConstants.Attendees_ROLE_ORGANIZER) {
					organizer = attendee;
					break;
				}
			}
		}
		return organizer;
	}

	/**
	 * Nothing happens unless the RegisterService and its UI engine exist. When showUsing is true,
	 * context is cast to RADialer, so callers must then pass that activity or the cast fails.
	 */
	public static void joinMeeting(Context context, String voipUrl, boolean showUsing) {
		Log.d(TAG, "joinMeeting() - url= " + voipUrl);

		RegisterService service = RegisterService.getService();
		if (service != null && voipUrl != null) {
			RADialerUIEngine ui = service.getUIEngine();
			if (ui != null) {
				String number = voipUrl;
				if (showUsing) {
					CallUsingPopUp callUsingPopUp = new CallUsingPopUp((RADialer) context, null);
					callUsingPopUp.showPopupMenu(number);
				} else {
					ui.makeCall(number);
				}
			}
		}
	}

	/**
	 * Returns a drawable resource ID. The button is green from 15 minutes (900000 ms) before the
	 * start until just before the end: for a meeting at 10:00–10:30 it turns green at 9:45 and
	 * goes gray again at 10:30.
	 */
	public static int getJoinButtonBgColor(long eventStartTime, long eventEndTime) {
		long now = System.currentTimeMillis();

		return (eventStartTime - HIGHLIGHT_PERIOD <= now && now < eventEndTime) ? R.drawable.green_join_button : R.drawable.gray_join_button;
	}

	private static String[] parseMeetingDescription(String meetingDescription) {
		// Because the character class is tried before "\r\n", a CRLF break splits into an extra
		// empty element between the two characters, which the look-ahead loops step over as a
		// blank line.
		String lineTerminators = "[\\n\\r]|(\\r\\n)";
		String[] lines;

		if (meetingDescription.split(lineTerminators).length > MeetingEventPropertyType.values().length)
			lines = meetingDescription.split(lineTerminators);
		else {
			lineTerminators = "[\\n\\r]|(\\r\\n)";
			lines = meetingDescription.split(lineTerminators);
		}
		return lines;
	}
}

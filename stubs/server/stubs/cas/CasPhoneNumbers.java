// Part of the stand-in for the CAS server (see CasStandInServer): "phone-number"/"parse", the
// server's number normalizing. Extensions stay as they are; external numbers get the site's
// country and area code and come back in three forms: canonical ("+1 (408) 5551234"),
// displayable ("(408) 555-1234", or the canonical form for other countries) and
// tac-plus-canonical, the dialable form with the trunk access code ("9+14085551234").
package stubs.cas;

final class CasPhoneNumbers {

    /** Result of a parse; valid is false when the input holds nothing dialable. */
    static final class Parsed {
        boolean valid;
        boolean internal;
        String tacPlusCanonical = "";
        String canonical = "";
        String displayable = "";
        /** Country code and national number, digits only; "" for extensions. */
        String e164Digits = "";
    }

    private CasPhoneNumbers() {
    }

    /**
     * @param input           Number as the user typed it.
     * @param isExtension     Whether the digits are one of the site's extensions.
     * @param extensionLength Digits of an extension; shorter or equal numbers count as internal.
     */
    static Parsed parse(String input, String countryCode, String areaCode, String trunkAccessCode,
            boolean isExtension, int extensionLength) {
        Parsed p = new Parsed();
        if (input == null || input.trim().length() == 0) {
            // Nothing to parse is not an error: every form is empty.
            p.valid = true;
            return p;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        String digits = sb.toString();
        if (digits.length() == 0 || digits.equals("+")) {
            return p;
        }
        p.valid = true;
        if (isExtension || (!digits.startsWith("+") && digits.length() <= extensionLength)
                || digits.indexOf('*') >= 0 || digits.indexOf('#') >= 0) {
            // Extensions and feature codes are dialed as they are.
            p.internal = true;
            p.tacPlusCanonical = digits;
            p.canonical = digits;
            p.displayable = digits;
            return p;
        }

        String full; // country code + national number
        if (digits.startsWith("+")) {
            full = digits.substring(1);
        } else {
            String rest = digits;
            if (rest.startsWith(trunkAccessCode) && rest.length() - trunkAccessCode.length() > extensionLength) {
                rest = rest.substring(trunkAccessCode.length());
            }
            if (rest.startsWith("011")) {
                full = rest.substring(3);
            } else if (rest.length() == 11 && rest.startsWith(countryCode)) {
                full = rest;
            } else if (rest.length() == 10) {
                full = countryCode + rest;
            } else if (rest.length() == 7) {
                full = countryCode + areaCode + rest;
            } else {
                full = countryCode + rest;
            }
        }
        p.e164Digits = full;
        p.tacPlusCanonical = trunkAccessCode + "+" + full;
        if (full.startsWith(countryCode) && full.length() == countryCode.length() + 10) {
            String national = full.substring(countryCode.length());
            String area = national.substring(0, 3);
            String subscriber = national.substring(3);
            p.canonical = "+" + countryCode + " (" + area + ") " + subscriber;
            p.displayable = "(" + area + ") " + subscriber.substring(0, 3) + "-" + subscriber.substring(3);
        } else {
            p.canonical = "+" + full;
            p.displayable = "+" + full;
        }
        return p;
    }
}

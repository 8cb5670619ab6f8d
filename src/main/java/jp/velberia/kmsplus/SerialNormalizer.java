/*
 * Reduces a serial string to its digits and strips known leading prefixes, choosing which prefix
 * to strip by the digit count.
 */
package jp.velberia.kmsplus;

public class SerialNormalizer {
    public static String normalize(String serial) {
        // Keeps digits only, so "0086-123" becomes "0086123"; null input throws.
        serial = serial.replaceAll("[^0-9]", "");
        serial = serial.trim();

        serial = stripCountryPrefix(serial);

        int len = serial.length();
        // Twelve digits starting "01" lose the leading 0, so "012345678901" becomes "12345678901".
        // Thirteen digits starting "86" lose two, and fifteen starting "0086" lose four. Other
        // lengths pass unchanged.
        switch (len) {
        case 12:
            if (serial.startsWith("01"))
                serial = serial.substring(1);
            break;
        case 13:
            if (serial.startsWith("86"))
                serial = serial.substring(2);
            break;
        case 15:
            if (serial.startsWith("0086"))
                serial = serial.substring(4);
            break;
        default:
            break;
        }

        return serial;

    }

    /**
     * Only strings longer than 15 digits that begin with one of the five listed codes lose their
     * first five digits.
     */
    private static String stripCountryPrefix(String serial) {

        int len = serial.length();
        if (len > 15) {
            if ((serial.indexOf("12520") == 0) || (serial.indexOf("17951") == 0)
                    || (serial.indexOf("17911") == 0) || (serial.indexOf("17909") == 0)
                    || (serial.indexOf("12593") == 0))
                return serial.substring(5, len);
        }
        return serial;
    }
}

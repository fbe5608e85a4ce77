package Util;

import javax.swing.JOptionPane;

/**
 * Checks on the text typed in dialog fields. The forms with a message show it in an error dialog
 * when the check fails.
 */
public class FieldChecker {

    /** True when the text is a number as the blocks parse it (Float.parseFloat). */
    public static boolean checkStringIsNumeric(String value) {
        if (value == null) {
            return false;
        }
        try {
            Float.parseFloat(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean checkStringIsNumeric(String value, String errMsg) {
        boolean ok = checkStringIsNumeric(value);
        if (!ok) {
            JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
        }
        return ok;
    }

    /** True for a dotted IPv4 address, four numbers from 0 to 255. */
    public static boolean isValidIP(String ip, String errMsg) {
        boolean ok = ip != null && ip.trim().matches("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
        if (ok) {
            for (String part : ip.trim().split("\\.")) {
                if (Integer.parseInt(part) > 255) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
        }
        return ok;
    }
}

/*
 * Accepts a text that is a 15-digit number whose check digit passes CheckISO7064Mod11_10,
 * optionally followed by one trailing "S" or "N".
 */
package net.obsavex.xbrl.filing.utils;

import org.apache.commons.lang3.StringUtils;

import system.util.checkdigits.CheckDigit;
import system.util.checkdigits.CheckISO7064Mod11_10;

public class ICRegisterNumber {
    public static boolean isValid(String text) {
        if (StringUtils.isEmpty(text))
            return false;
        // Trimming comes first, so surrounding spaces do not count toward the 15 or 16 characters.
        // A 16th character other than S or N rejects the text.
        text = text.trim();
        if (text.length() != 15) {
            if (text.length() != 16)
                return false;
            if (!(text.endsWith("S") || text.endsWith("N")))
                return false;
            text = text.substring(0, 15);
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i)))
                return false;
        }
        CheckDigit validator = new CheckISO7064Mod11_10();
        return validator.verify(text);
    }

    public static void main(String[] args) {
        String code = "440101000009080";
        CheckDigit validator = new CheckISO7064Mod11_10();
        boolean valid = validator.verify("440101000009080");
        System.out.println(code + " valid = " + valid);
    }
}

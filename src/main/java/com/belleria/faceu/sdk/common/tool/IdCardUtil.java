/*
 * Checks ID numbers by format, by the embedded birth date and, for 18-digit numbers, by the
 * weighted check character.
 */
package com.belleria.faceu.sdk.common.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 身份证号码校验
 */
public class IdCardUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String CHECK_CODES = "10X98765432";

    /**
     * 18 digits (the last may be X) with a real birth date and the right check digit, or 15
     * digits with a real birth date.
     */
    public static boolean isValidIdCardNo(String idCardNo) {
        if (idCardNo == null) {
            return false;
        }
        if (idCardNo.matches("\\d{15}")) {
            // A 15-digit number holds a two-digit year at positions 6-11, which is read as 19yy.
            return isDate("19" + idCardNo.substring(6, 12));
        }
        if (!idCardNo.matches("\\d{17}[\\dXx]") || !isDate(idCardNo.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Each of the first 17 digits is multiplied by its weight, and sum % 11 indexes
            // CHECK_CODES, so a remainder of 2 requires a final X, compared case-insensitively.
            sum += (idCardNo.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idCardNo.charAt(17));
    }

    private static boolean isDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects a date such as 19990230 instead of rolling it into March.
        format.setLenient(false);
        try {
            format.parse(yyyyMMdd);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}

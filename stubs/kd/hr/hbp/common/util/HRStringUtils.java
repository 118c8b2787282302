/*
 * Stand-in for the host's HR layer: text checks.
 */
package kd.hr.hbp.common.util;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }



    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

/*
 * Stand-in for the host's HR layer: array checks.
 */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

}

/*
 * Stand-in for the host's HR layer: date helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date getNowDate() {
        return new Date();
    }
}

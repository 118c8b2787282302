/*
 * Builds the in-work employee filter (empstatus = "1") that MsgSendService combines with an
 * adminorg condition.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件
 */
public final class HrrQfilterUtils {

    private HrrQfilterUtils() {
    }

    /**
     * 在职员工（hrpi_employee 的用工状态 empstatus 为 1）
     */
    public static QFilter employeeInWork() {
        return new QFilter("empstatus", "=", "1");
    }
}

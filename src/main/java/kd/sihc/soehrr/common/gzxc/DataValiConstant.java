/*
 * Holds a fixed template id that decides where data validation applies.
 */
package kd.sihc.soehrr.common.gzxc;

/**
 * 数据校核常量
 */
public final class DataValiConstant {

    /** 适用数据校核的预置报表模板（收入情况表）id */
    public static final long incomeTplId = 1000000L;

    private DataValiConstant() {
    }
}

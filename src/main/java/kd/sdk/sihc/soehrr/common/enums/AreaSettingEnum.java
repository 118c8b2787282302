/*
 * Lists the kinds of report area with the code each is stored under and whether it is locked.
 * TOTAL_SUMMARY and CAL are locked; FILL and DYNAMIC_SUMMARY are not.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * 报表区域类型；值为填报页面区域图例面板（containflex+值）的后缀，锁定的区域在编辑态不可录入
 */
public enum AreaSettingEnum {
    /** 填报区 */
    FILL("1", false),
    /** 合计区 */
    TOTAL_SUMMARY("2", true),
    /** 计算区 */
    CAL("3", true),
    /** 动态汇总区：明细表中表头以上锁定 */
    DYNAMIC_SUMMARY("4", false);

    private final String value;

    private final boolean isLock;

    AreaSettingEnum(String value, boolean isLock) {
        this.value = value;
        this.isLock = isLock;
    }

    public String getValue() {
        return value;
    }

    public boolean getIsLock() {
        return isLock;
    }
}

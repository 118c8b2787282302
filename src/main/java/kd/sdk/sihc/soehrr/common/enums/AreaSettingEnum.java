package kd.sdk.sihc.soehrr.common.enums;

/**
 * 报表区域类型
 */
public enum AreaSettingEnum {
    /** 填报区 */
    FILL,
    /** 合计区 */
    TOTAL_SUMMARY,
    /** 计算区 */
    CAL
}

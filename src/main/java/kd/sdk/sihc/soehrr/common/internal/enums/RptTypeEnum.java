/*
 * Maps template kinds to the stored rpttype code; DETAIL, code "1", is the only kind listed.
 */
package kd.sdk.sihc.soehrr.common.internal.enums;

/**
 * 报表模板类型（soehrr_rpttpl.rpttype）
 */
public enum RptTypeEnum {
    /** 明细表 */
    DETAIL("1");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

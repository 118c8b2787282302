/*
 * Small working replacement of the sibling app (soebs): the types of report plans.
 */
package kd.sihc.soebs.common.enums;

public enum ReportTypeEnum {

    /** 快速取数（系统取数策略的报表方案） */
    REPORTRAPIDACCESS("rapidaccess");

    private final String type;

    ReportTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

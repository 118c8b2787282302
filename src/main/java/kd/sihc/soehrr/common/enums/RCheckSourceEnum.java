/*
 * Opening-source value passed as the page parameter "from"; getName returns "fill".
 */
package kd.sihc.soehrr.common.enums;

/**
 * 填报页面的打开来源（页面参数 from）
 */
public enum RCheckSourceEnum {

    FILL("fill");

    private final String name;

    RCheckSourceEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

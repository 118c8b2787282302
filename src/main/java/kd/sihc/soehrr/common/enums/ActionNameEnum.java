/*
 * Maps the client event names sent by the spreadsheet control to constants, so handlers can switch
 * on a type instead of comparing raw strings.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 报表控件的客户端动作（客户端事件名）
 */
public enum ActionNameEnum {
    /** 修改单元格值 */
    UPDATE_VALUE("updateValue"),
    /** 选中单元格 */
    CELL_SELECT("cellSelect"),
    /** 多个单元格的值被改动 */
    UPDATE_MULVALUE("updateMulValue");

    private final String action;

    ActionNameEnum(String action) {
        this.action = action;
    }

    /**
     * 事件名对应的动作，没有时为null
     */
    public static ActionNameEnum of(String action) {
        // Linear search over the constants. The match is exact and case-sensitive, and a null or
        // unknown name falls through to null because equals(null) is false.
        for (ActionNameEnum value : values()) {
            if (value.action.equals(action)) {
                return value;
            }
        }
        return null;
    }
}

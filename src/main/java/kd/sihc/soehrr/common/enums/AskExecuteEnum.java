/*
 * Lists the toolbar method names the spreadsheet control asks the server about before running
 * them; getM returns the exact string used on the wire.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 报表控件工具栏询问执行的方法名
 */
public enum AskExecuteEnum {
    /** 删除行 */
    DELETE_ROW("deleteRow"),
    /** 插入行 */
    INSERT_ROW("insertRow"),
    /** 插入少量行 */
    INSERT_ROWSMALL("insertRowSmall");

    private final String methodName;

    AskExecuteEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getM() {
        return methodName;
    }
}

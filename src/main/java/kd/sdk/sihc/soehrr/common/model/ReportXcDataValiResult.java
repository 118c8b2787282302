/*
 * Immutable result of one check, returned in lists by IGzxcDataValidateService implementations;
 * all fields are set once in the constructor.
 */
package kd.sdk.sihc.soehrr.common.model;

/**
 * 一项数据校核的结果：所在报表页签与行、是否通过、错误级别（"-1" 为整份报表无法校核）与错误信息
 */
public class ReportXcDataValiResult {

    private final boolean success;

    private final String errorLevel;

    private final String error;

    private final String sheetName;

    private final int row;

    /**
     * The arguments run success, level, message, sheet, row; the two leading strings are easy to
     * swap.
     */
    public ReportXcDataValiResult(boolean success, String errorLevel, String error, String sheetName, int row) {
        this.success = success;
        this.errorLevel = errorLevel;
        this.error = error;
        this.sheetName = sheetName;
        this.row = row;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public String getError() {
        return error;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }
}

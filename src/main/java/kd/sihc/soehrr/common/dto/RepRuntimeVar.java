/*
 * Carries one report template variable in the sheet cache: its code and name, the row and col of
 * its cell, whether it is period-bound, and its current runtime value. RptTplVarService fills it
 * from the database. The toolbar executor and the cell listeners match its row and col against
 * spreadsheet events, and UpdRunVarListener writes its value.
 */
package kd.sihc.soehrr.common.dto;

import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

/**
 * 报表模板变量（soehrr_rpttplvar）的运行时缓存对象：变量所在单元格及其当前值
 */
public class RepRuntimeVar extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private int row;

    private int col;

    private boolean belongPeriod;

    private Object value;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * 变周期变量（所属期间类变量）
     */
    public boolean isBelongPeriod() {
        return belongPeriod;
    }

    public void setBelongPeriod(boolean belongPeriod) {
        this.belongPeriod = belongPeriod;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

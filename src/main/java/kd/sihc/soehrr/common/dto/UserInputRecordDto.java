/*
 * Cache object for one user-edited cell on a named sheet. The constructor sets its entity id to
 * ENTITY, and FillTaskUpdCellListener selects these records through getAllEnableByEntityId(ENTITY)
 * on a cache invoker.
 */
package kd.sihc.soehrr.common.dto;

import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

/**
 * 用户手工录入记录（soehrr_fillbyuserinput）的缓存对象：工作表中用户改过的单元格
 */
public class UserInputRecordDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    /** 录入记录实体 */
    public static final String ENTITY = "soehrr_fillbyuserinput";

    private String sheetName;

    private int row;

    private int col;

    public UserInputRecordDto() {
        setEntityId(ENTITY);
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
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
}

/*
 * Immutable holder of one sheet's detail file: the sheet's order, the file path and the row count.
 * totalNum is an Integer and may be null, which toString prints as null.
 */
package kd.sihc.soehrr.common.entity;

/**
 * 大明细表一个工作表的明细文件：工作表在有序工作表中的序号、文件地址及明细行数
 */
public class DetailFileData {

    private final int sheetOrder;

    private final String filePath;

    private final Integer totalNum;

    public DetailFileData(int sheetOrder, String filePath, Integer totalNum) {
        this.sheetOrder = sheetOrder;
        this.filePath = filePath;
        this.totalNum = totalNum;
    }

    public int getSheetOrder() {
        return sheetOrder;
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    @Override
    public String toString() {
        return "DetailFileData{sheetOrder=" + sheetOrder + ", filePath=" + filePath + ", totalNum=" + totalNum + "}";
    }
}

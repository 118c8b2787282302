/*
 * Holds the permission item id checked for importing into the summary report; getPermItemId
 * returns it unchanged.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 汇总报表（大明细）的权限项
 */
public enum DetailSumPermitemEnum {
    /** 导入 */
    importexcel("4730fc9f000000ac");

    private final String permItemId;

    DetailSumPermitemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}

/*
 * Links each fill-task operation key, held as the constant's own name, to its permission item id;
 * lookups go through the constant name rather than a separate key field.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 填报任务的权限项：常量名为操作编码
 */
public enum DetailFillPermitemEnum {
    /** 跟踪查看 */
    traceview("47163a25000000ac"),
    /** 导入Excel */
    importexcel("4730fc9f000003ae");

    private final String permItemId;

    DetailFillPermitemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * 操作编码对应的权限项，无则返回 null
     */
    public static String getPermItemIdByOperateKey(String operateKey) {
        // Compares against name(), so the match is case-sensitive: "importexcel" returns that
        // constant's id, while "ImportExcel" or null returns null.
        for (DetailFillPermitemEnum value : values()) {
            if (value.name().equals(operateKey)) {
                return value.permItemId;
            }
        }
        return null;
    }
}

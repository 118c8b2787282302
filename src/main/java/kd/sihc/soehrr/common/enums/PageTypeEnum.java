/*
 * Page-type codes that ShowRbForConfigCommand and HideRbForConfigCommand send as "pageType" to
 * choose which configured ribbon buttons apply.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 报表控件功能区的页面类型（按类型配置显示的按钮）
 */
public enum PageTypeEnum {
    /** 填报任务查看 */
    FILLTASKVIEW("1"),
    /** 填报任务编辑 */
    FILLTASKEDIT("2"),
    /** 明细表填报编辑 */
    FILLTASKEDITDETAIL("5"),
    /** 明细表填报编辑（无批注） */
    FILLTASKEDITDETAILNOCOMMENT("6"),
    /** 明细填报显示的命令 */
    DETAILFILLSHOWCOMMAND("7");

    private final String num;

    PageTypeEnum(String num) {
        this.num = num;
    }

    public String getNum() {
        return num;
    }
}

/*
 * Holds the callback names attached to commands sent to the spreadsheet control. The client echoes
 * the name back when it replies, and getM gives the wire string the server matches on.
 * GET_SAMPLE_SPREADJSON and ONLY_SAVE_SAMPLE also serve as operation keys, so changing their
 * strings changes both the callback and the operation binding.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 报表控件回调方法名：发给客户端的命令带上该名，客户端以该名回调；样例的两个保存操作也以该名为操作编码
 */
public enum CallBackEnum {
    /** 获取样例json并保存（操作编码） */
    GET_SAMPLE_SPREADJSON("getsamplespreadjson"),
    /** 获取样例公式 */
    GET_SAMPLE_FORMULAS("getsampleformulas"),
    /** 仅保存样例（操作编码） */
    ONLY_SAVE_SAMPLE("onlysavesample"),
    /** 打开设置公式页面 */
    OPEN_FORMULA_JSON("openformulajson"),
    /** 设置公式后获取公式以保存工作表 */
    GET_FORMULA_4SAVESHEET("getformula4savesheet"),
    /** 获取压缩的区域json（校验单元格） */
    GET_COMPRESS_RANGE_JSON("getcompressrangejson"),
    /** 获取填报json并保存 */
    SAVE_FILL_TASK_SPREAD_DATA("savefilltaskspreaddata"),
    /** 获取填报json，保存并提交 */
    SAVE_And_SUBMIT_SPREAD_DATA("saveandsubmitspreaddata"),
    /** 单元格穿透 */
    LINK_CALL_BACK("linkcallback"),
    /** 切换工作表后按工作簿同步批注显示 */
    INVOKE_EXTSERVICE("invokeextservice"),
    /** 获取填报json并审计 */
    FILLTASK_AUDIT_REPORT("filltaskauditreport"),
    /** 获取填报json并引用汇总数据 */
    FILLTASK_IMPORT_DATA("filltaskimportdata"),
    /** 获取填报json后打回 */
    AFTER_GETJSON_TOREPULSE("aftergetjsontorepulse"),
    /** 获取填报json并按校验规则校验 */
    FILL_CHECKRULE_BUTTON("fillcheckrulebutton"),
    /** 虚拟滚动加载下一页 */
    LOAD_NEXT_PAGE("loadnextpage"),
    /** 客户端样式更新 */
    UPDATE_STYLE("updatestyle");

    private final String methodName;

    CallBackEnum(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Returns the lowercase wire name, for example "linkcallback" for LINK_CALL_BACK.
     */
    public String getM() {
        return methodName;
    }
}

/*
 * Static helpers for the report template page: they turn cross-sheet references into a dotted
 * display form and open the modal set-formula dialog with the selected cell and its formula.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;

/**
 * 报表模板界面辅助类
 */
public final class RptTplFormHelper {

    private RptTplFormHelper() {
    }

    /**
     * 表达式的展示形式：跨表引用"表!单元格"（表名可带单引号）显示为"表.单元格"；空值原样返回
     */
    public static String replaceWithPoint(String expression) {
        if (expression == null) {
            return null;
        }
        // Each reference is either a quoted name (group 1) or a run of word or CJK characters
        // (group 2) before '!'. Only one group matches, so "$1$2." yields that name plus a dot;
        // for example 'My Sheet'!A1+S2!B3 becomes My Sheet.A1+S2.B3.
        return expression.replaceAll("'([^']+)'!|([\\w\\u4e00-\\u9fa5]+)!", "$1$2.");
    }

    /**
     * 打开设置公式弹窗：带选中单元格及客户端返回的公式，关闭时回调插件（soehrr_setformula）
     */
    public static void showFormulaPage(Object cell, IFormPlugin plugin, SpreadModelParam spreadParam,
        Object formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_setformula");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The sample callback handler reads cell back when the dialog returns, and compares it
        // with the client's formulas.
        parameter.setCustomParam("cell", cell);
        parameter.setCustomParam("formula", formula);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_setformula"));
        spreadParam.getView().showForm(parameter);
    }
}

/*
 * Routes client callbacks from the report sample spreadsheet by method name. In the usual save
 * flow, the GET_SAMPLE_FORMULAS reply goes to checkFormulas. checkFormulas either asks the user to
 * confirm or requests the workbook JSON tagged GET_SAMPLE_SPREADJSON. That reply reaches
 * saveSample, which compresses the JSON into the parent template's editing version and saves the
 * template. The formula dialog path runs saveSheetFormula, which pushes a changed formula and
 * requests JSON tagged ONLY_SAVE_SAMPLE, and that reply also ends in saveSample.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;

/**
 * 报表样例的客户端回调处理
 */
public final class RptSampleCallBackHandler {

    private static final Log LOG = LogFactory.getLog(RptSampleCallBackHandler.class);

    private static final RptSampleCallBackHandler INSTANCE = new RptSampleCallBackHandler();

    private RptSampleCallBackHandler() {
    }

    public static RptSampleCallBackHandler ins() {
        return INSTANCE;
    }

    /**
     * 按回调方法名处理客户端返回的内容
     */
    public void invokeMethod(String methodName, Object arg, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Method names that match none of these branches only log a warning.
        if (CallBackEnum.GET_SAMPLE_FORMULAS.getM().equals(methodName)) {
            checkFormulas(arg, spreadParam, plugin);
        } else if (CallBackEnum.GET_SAMPLE_SPREADJSON.getM().equals(methodName)
            || CallBackEnum.ONLY_SAVE_SAMPLE.getM().equals(methodName)) {
            saveSample(arg, plugin.getView());
        } else if (CallBackEnum.GET_FORMULA_4SAVESHEET.getM().equals(methodName)) {
            saveSheetFormula(arg, spreadParam, plugin.getView());
        } else {
            LOG.warn("RptSampleCallBackHandler: no handling of {}", methodName);
        }
    }

    /**
     * 样例没有公式时询问是否继续（has_no_formulas），有公式时获取样例json以保存
     */
    private void checkFormulas(Object formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Null, an empty collection or an empty map count as having no formulas; any other reply
        // goes on to fetch the JSON.
        boolean empty = formulas == null || formulas instanceof Collection && ((Collection<?>) formulas).isEmpty()
            || formulas instanceof Map && ((Map<?, ?>) formulas).isEmpty();
        if (empty) {
            plugin.getView().showConfirm(ResManager.loadKDString("样例中没有设置公式，是否继续？",
                "RptSampleCallBackHandler_0", "sihc-soehrr-business"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("has_no_formulas", plugin));
            return;
        }
        // The reply comes back through invokeMethod as GET_SAMPLE_SPREADJSON and is then handled
        // by saveSample.
        new GetSpreadJsonCommand(CallBackEnum.GET_SAMPLE_SPREADJSON.getM()).invokeMethod(spreadParam);
    }

    /**
     * 客户端的工作簿json压缩后写入报表模板页面当前编辑版本的样例，并保存报表模板
     */
    private void saveSample(Object spreadJson, IFormView sampleView) {
        // The sample is written into its parent template page; without a parent there is nowhere
        // to write it.
        IFormView rptTplView = sampleView.getParentView();
        if (rptTplView == null) {
            LOG.warn("RptSampleCallBackHandler: the sample has no report template view to save in");
            return;
        }
        // Payloads that are not strings, such as a map, are serialized with fastjson before
        // compression.
        String json = spreadJson instanceof String ? (String) spreadJson : JSON.toJSONString(spreadJson);
        for (DynamicObject entry : rptTplView.getModel().getEntryEntity("entryentity")) {
            // Every row flagged isnowedit receives the sample. If no row is flagged, nothing is
            // written, but the save still runs.
            if (entry.getBoolean("isnowedit")) {
                entry.set("samplejson_tag", GzipTools.compressJson(json));
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("saveBase", "0");
        rptTplView.invokeOperation("save", operateOption);
        // Sends the parent page's pending actions through the sample view, so the parent's update
        // reaches the client.
        sampleView.sendFormAction(rptTplView);
    }

    /**
     * 设置公式弹窗返回的单元格（自定义参数cell）公式与客户端该单元格的公式不同时，设到客户端并获取json保存样例
     */
    private void saveSheetFormula(Object formulas, SpreadModelParam spreadParam, IFormView sampleView) {
        // The cell parameter is removed and the show parameter is re-cached before anything else,
        // so a later callback on this view cannot reuse a stale cell.
        Map<String, Object> cell = GzipTools.fromByteSerialized(sampleView.getFormShowParameter().getCustomParam("cell"));
        sampleView.getFormShowParameter().getCustomParams().remove("cell");
        sampleView.cacheFormShowParameter();
        if (cell == null) {
            return;
        }
        // A reply that is not a collection is treated as having no current formulas, so the
        // dialog's formula is always applied.
        if (formulas instanceof Collection) {
            for (Object item : (Collection<?>) formulas) {
                Map<?, ?> formula = (Map<?, ?>) item;
                // If the client already has the same formula at the same row and column, nothing
                // is set or saved.
                if (sameCell(formula, cell) && String.valueOf(cell.get("formula")).equals(formula.get("formula"))) {
                    return;
                }
            }
        }
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setFormula", cell);
        new GetSpreadJsonCommand(CallBackEnum.ONLY_SAVE_SAMPLE.getM()).invokeMethod(spreadParam);
    }

    /**
     * row and col must be numbers in both maps; a missing key or a non-number value throws.
     */
    private static boolean sameCell(Map<?, ?> formula, Map<?, ?> cell) {
        return ((Number) formula.get("row")).intValue() == ((Number) cell.get("row")).intValue()
            && ((Number) formula.get("col")).intValue() == ((Number) cell.get("col")).intValue();
    }
}

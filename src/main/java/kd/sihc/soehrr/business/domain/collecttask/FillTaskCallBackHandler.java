/*
 * Handles the callbacks of the spread control on the fill task page, where the client sends back
 * the workbook or a changed range as json. invokeMethod picks a branch by method name: save
 * (optionally followed by fast fill), save and submit with rule checks, rule checks and audits,
 * summary import, the repulse dialog, numeric cell checks, or the detail list. Every payload
 * passes through workbookOf. Every save goes through saveSpreadJson, which writes the compressed
 * workbook both to the stored task and to the page's data entity. previousStep and nextStep move
 * the sheet combo through the sheet order cached on the page.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.CheckRuleEvaluator;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;

/**
 * 填报任务页面报表控件回调的处理：客户端按命令所带的方法名回传工作簿（或区域）json
 */
public class FillTaskCallBackHandler {

    /**
     * Single shared instance returned by ins(); the class keeps no per-call state in fields.
     */
    private static final FillTaskCallBackHandler INSTANCE = new FillTaskCallBackHandler();

    private static final String PROJECT = "sihc-soehrr-business";

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    public static FillTaskCallBackHandler ins() {
        return INSTANCE;
    }

    /**
     * 按方法名处理客户端回传的工作簿json（未知方法名不处理）
     */
    public void invokeMethod(String methodName, Object arg, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        if (CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM().equals(methodName)) {
            saveSpreadJson(spreadParam, workbookOf(arg), false);
            // Fast fill is dispatched only after the save, because FastFillTask loads the workbook
            // from the stored task, not from the page.
            if ("true".equals(view.getPageCache().get("fastautofill"))) {
                FillTaskHelper.dispatchFastFill(new HashMap<>(16), view, plugin, spreadParam);
            } else {
                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "FillTaskCallBackHandler_0", PROJECT));
            }
        } else if (CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM().equals(methodName)) {
            JSONObject workbook = workbookOf(arg);
            saveSpreadJson(spreadParam, workbook, false);
            // Rules are evaluated on the json just received, after it is saved, so the checked
            // workbook and the saved one are the same.
            List<String> failed = CheckRuleEvaluator.failedRules("soehrr_rpttplverrule", workbook, rptTplRows(view));
            // Any failed rule turns submission into a confirmation, whose answer the plugin
            // handles under submit_confirm_callback.
            if (failed.isEmpty()) {
                view.invokeOperation("submit");
            } else {
                view.showConfirm(String.format(ResManager.loadKDString("以下校验未通过：%s，确定继续上报？",
                    "FillTaskCallBackHandler_1", PROJECT), String.join("；", failed)), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("submit_confirm_callback", plugin));
            }
        } else if (CallBackEnum.FILL_CHECKRULE_BUTTON.getM().equals(methodName)) {
            showCheckResult(view, CheckRuleEvaluator.failedRules("soehrr_rpttplverrule", workbookOf(arg), rptTplRows(view)),
                ResManager.loadKDString("校验通过。", "FillTaskCallBackHandler_2", PROJECT),
                ResManager.loadKDString("校验未通过：%s", "FillTaskCallBackHandler_3", PROJECT));
        } else if (CallBackEnum.FILLTASK_AUDIT_REPORT.getM().equals(methodName)) {
            JSONObject workbook = workbookOf(arg);
            List<String> failed = CheckRuleEvaluator.failedRules("soehrr_rpttplverrule", workbook, rptTplRows(view));
            // An audit reports verification rules and reverse-check rules together in one message.
            failed.addAll(CheckRuleEvaluator.failedRules("soehrr_reversecheck", workbook, rptTplRows(view)));
            showCheckResult(view, failed, ResManager.loadKDString("审计通过。", "FillTaskCallBackHandler_4", PROJECT),
                ResManager.loadKDString("审计未通过：%s", "FillTaskCallBackHandler_5", PROJECT));
        } else if (CallBackEnum.FILLTASK_IMPORT_DATA.getM().equals(methodName)) {
            importSumReport(spreadParam, workbookOf(arg));
        } else if (CallBackEnum.AFTER_GETJSON_TOREPULSE.getM().equals(methodName)) {
            showRepulseForm(view, workbookOf(arg), plugin);
        } else if (CallBackEnum.INVOKE_EXTSERVICE.getM().equals(methodName)) {
            // Only the sheet selected in the sheet combo is checked. If the workbook has no such
            // sheet, a null range is passed and an empty comment list is sent.
            String sheetName = view.getModel().getDataEntity().getString("sheetcombo");
            JSONObject sheet = workbookOf(arg).getJSONObject("sheets").getJSONObject(sheetName);
            checkCells(spreadParam, sheetName, sheet == null ? null : sheet.getJSONObject("data"));
        } else if (CallBackEnum.LINK_CALL_BACK.getM().equals(methodName)) {
            ListShowParameter detailList = ShowFormHelper.createShowListForm("soehrr_persondetail", false);
            detailList.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list shows only detail rows whose filltask is this page's task.
            detailList.getListFilterParameter().setFilter(
                new QFilter("filltask", "=", view.getModel().getDataEntity().getPkValue()));
            view.showForm(detailList);
        }
    }

    /**
     * 单元格录入后客户端回传所改区域的json（压缩）：{sheet, dataTable}；按单元格的数字校验检查其值，
     * 不通过的单元格加上校验批注并提示
     */
    public static void fillTaskCheckCell(SpreadCBackParam param, SpreadModelParam spreadParam,
        AbstractFormPlugin plugin) {
        // Here the payload is the changed range itself, which carries its own dataTable and sheet
        // name. The INVOKE_EXTSERVICE branch instead passes a whole sheet's data node.
        JSONObject range = workbookOf(param.getArg());
        checkCells(spreadParam, range.getString("sheet"), range);
    }

    /**
     * 上一步：选中顺序中的上一个工作表
     */
    public static void previousStep(SpreadModelParam spreadParam) {
        step(spreadParam, -1);
    }

    /**
     * 下一步：选中顺序中的下一个工作表
     */
    public static void nextStep(SpreadModelParam spreadParam) {
        step(spreadParam, 1);
    }

    private static void step(SpreadModelParam spreadParam, int offset) {
        IFormView view = spreadParam.getView();
        // The sheet order is a json array of sheet numbers held in the page cache; without it the
        // index is -1 and nothing moves.
        List<String> sheets = JSON.parseArray(view.getPageCache().getBigObject("getCollectRpttplNumberAndNames"),
            String.class);
        int index = sheets == null ? -1 : sheets.indexOf(view.getModel().getDataEntity().getString("sheetcombo"));
        // Moving past either end does nothing. With sheets [A, B, C] and C selected, nextStep
        // computes index 3, which is not below 3.
        if (index >= 0 && index + offset >= 0 && index + offset < sheets.size()) {
            view.getModel().setValue("sheetcombo", sheets.get(index + offset));
        }
    }

    private static JSONObject workbookOf(Object arg) {
        if (arg instanceof String) {
            String json = (String) arg;
            // Strings with the base64 prefix are compressed workbooks and are uncompressed first.
            // OrderedField keeps sheet and cell keys in their received order.
            return JSON.parseObject(json.startsWith("base64") ? GzipTools.uncompressJson(json) : json,
                Feature.OrderedField);
        }
        // Anything that is not a string is expected to be a JSONObject already; null stays null.
        return (JSONObject) arg;
    }

    private static DynamicObject[] rptTplRows(IFormView view) {
        // Templates of this page's fill task, used as the scope of the rule checks.
        return new ReportQueryService().getRptTplByFillTasks((Long) view.getModel().getDataEntity().getPkValue());
    }

    /**
     * 工作簿压缩后存入填报任务（页面数据同步），记录录入时间；缓存中的用户录入记录一并保存
     */
    private static String saveSpreadJson(SpreadModelParam spreadParam, JSONObject workbook, boolean imported) {
        IFormView view = spreadParam.getView();
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        // Compressed once and returned, so the import path can push exactly the saved string back
        // to the client.
        String json = GzipTools.compressJson(workbook.toJSONString());
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        Date now = new Date();
        // The stored task and the page entity get the same json, timestamp and import flag, so the
        // page stays in step with the database without reloading.
        for (DynamicObject task : new DynamicObject[]{fillTask, view.getModel().getDataEntity()}) {
            task.set("reportcontent_tag", json);
            task.set("lastrdtime", now);
            // Only importSumReport passes true; ordinary saves leave an existing import flag
            // unchanged.
            if (imported) {
                task.set("isimportdata", true);
            }
        }
        FILL_TASK_HELPER.saveOne(fillTask);
        SheetManager sheetManager = spreadParam.getSheetManager();
        // User input records are saved only when the page has a sheet manager.
        if (sheetManager != null) {
            new FillByUserInputService().save(fillTaskId, sheetManager);
        }
        return json;
    }

    private static void showCheckResult(IFormView view, List<String> failed, String passed, String failedText) {
        if (failed.isEmpty()) {
            view.showSuccessNotification(passed);
        } else {
            // failedText must carry one %s, which receives the rule names joined by a Chinese
            // semicolon.
            view.showErrorNotification(String.format(failedText, String.join("；", failed)));
        }
    }

    /**
     * 引用汇总数据：把页面自定义参数 soehrr_sumreports 所指汇总报表的数据（importreportdata）中同名工作表的
     * 可录入区域单元格覆盖到工作簿，保存后重新加载到客户端；明细表的填报区增行到容下汇总的全部明细行
     */
    private static void importSumReport(SpreadModelParam spreadParam, JSONObject workbook) {
        IFormView view = spreadParam.getView();
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        DynamicObject sumReport = SUM_REPORT_HELPER.loadSingle(
            view.getFormShowParameter().getCustomParam("soehrr_sumreports"));
        // Summary data may be stored compressed or plain; workbookOf accepts both.
        JSONObject source = workbookOf(sumReport.getString("importreportdata"));
        for (DataTableManager manager : spreadParam.getSheetManager().getDataTableManagers()) {
            JSONObject from = source.getJSONObject("sheets").getJSONObject(manager.getSheetName());
            JSONObject to = workbook.getJSONObject("sheets").getJSONObject(manager.getSheetName());
            // Sheets missing from either workbook are skipped.
            if (from == null || to == null) {
                continue;
            }
            AreaSettingDto fillArea = RepCacheService.ins().getFillOrTotalArea(manager.getInvoker());
            for (AreaSettingDto area : manager.getInvoker().<AreaSettingDto>getAllEnableByEntityId(
                RepCacheService.AREA_ENTITY)) {
                SpreadSelector selector = area.convert2Selector();
                // Only the fill or total area of a DETAIL template grows, matched by reference
                // identity with the cached fill area. Example: an area starting at row 5 with span
                // 3, whose source has values down to row 11, gets span max(3, 6 + 1) = 7.
                if (area == fillArea && area.getRptTplType() == RptTypeEnum.DETAIL) {
                    selector.setSpanRow(Math.max(selector.getSpanRow(), lastValueRow(from, selector) + 1));
                    area.setAreaPoint(selector.getAreaPoint());
                    // The grown area point is written to the cached area and persisted for this
                    // task and sheet. The copy loop below already uses the grown span from the
                    // selector.
                    ReportService.ins().updateFillAreaWhenFillTask(area.getAreaPoint(), fillTaskId,
                        manager.getSheetName());
                }
                // Locked areas are not copied at all; the lock test is part of the row loop
                // condition.
                for (int r = selector.getStartRow(); !area.getAreaSetting().getIsLock()
                    && r < selector.getStartRow() + selector.getSpanRow(); r++) {
                    for (int c = selector.getStartCol(); c < selector.getStartCol() + selector.getSpanCol(); c++) {
                        JSONObject cell = SpreadJsonHelper.getCell(from, r, c);
                        // Cells absent in the source are set to null, so each unlocked area ends
                        // up an exact copy of the summary values.
                        SpreadJsonHelper.getOrCreateCell(to, r, c).put("value", cell == null ? null : cell.get("value"));
                    }
                }
            }
        }
        // The sheet cache is written back to the page before saving, and saveSpreadJson then
        // stores the user input records from the same sheet manager.
        spreadParam.getSheetManager().setSheetCache(view);
        String json = saveSpreadJson(spreadParam, workbook, true);
        // The client reloads the saved workbook so it shows the imported values and the grown
        // areas.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), json);
        view.showSuccessNotification(ResManager.loadKDString("引用成功。", "FillTaskCallBackHandler_6", PROJECT));
    }

    /**
     * 工作表在区域各列有值的最后一行（相对区域首行），没有时为-1
     */
    private static int lastValueRow(JSONObject sheet, SpreadSelector selector) {
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        int last = -1;
        // Row keys of dataTable are row indices as strings. Rows above the area give a negative
        // relative row and never count.
        for (String row : dataTable == null ? Collections.<String>emptySet() : dataTable.keySet()) {
            int relativeRow = Integer.parseInt(row) - selector.getStartRow();
            // Columns are scanned only while the row lies beyond the best row found so far. Rows
            // below the area's end count too, which is what lets the caller grow the area: with
            // start row 5 and a value in row 11, the result is 6.
            for (int c = selector.getStartCol(); relativeRow > last && c <= selector.getEndCol(); c++) {
                JSONObject cell = SpreadJsonHelper.getCell(sheet, Integer.parseInt(row), c);
                last = cell != null && cell.get("value") != null ? relativeRow : last;
            }
        }
        return last;
    }

    /**
     * 打回：带上当前工作簿的填报任务交给打回对话框，关闭后刷新
     */
    private static void showRepulseForm(IFormView view, JSONObject workbook, AbstractFormPlugin plugin) {
        DynamicObject fillTask = view.getModel().getDataEntity();
        // The workbook is set on the page entity only, not saved, so the serialized task handed to
        // the dialog carries the current client content.
        fillTask.set("reportcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_msgsend_urge");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("parameteroptype", "repulse");
        parameter.setCustomParam("page", "repulseDetails");
        parameter.setCustomParam("id", fillTask.getPkValue());
        parameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        // The plugin receives the dialog close under repulsebox and refreshes there.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        view.showForm(parameter);
    }

    /**
     * 检查单元格：设了数字校验（validator.type 为 1）而值非数字的单元格加校验批注（其余清除）并提示
     */
    private static void checkCells(SpreadModelParam spreadParam, String sheetName, JSONObject range) {
        JSONObject dataTable = range == null ? null : range.getJSONObject("dataTable");
        List<Map<String, Object>> comments = new ArrayList<>();
        List<String> cells = new ArrayList<>();
        if (dataTable != null) {
            for (String row : dataTable.keySet()) {
                JSONObject rowNode = dataTable.getJSONObject(row);
                for (String col : rowNode.keySet()) {
                    JSONObject cell = rowNode.getJSONObject(col);
                    JSONObject validator = cell.getJSONObject("validator");
                    Object value = cell.get("value");
                    // Null and blank values pass. Any other value passes only as an optional
                    // minus, digits and an optional fraction, so 12.5 and -3 pass while 1e3, +3
                    // and .5 fail.
                    if (validator != null && validator.getIntValue("type") == 1 && value != null
                        && !value.toString().trim().isEmpty() && !value.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
                        Map<String, Object> comment = new LinkedHashMap<>();
                        comment.put("row", Integer.valueOf(row));
                        comment.put("col", Integer.valueOf(col));
                        comment.put("text", ResManager.loadKDString("须为数字", "FillTaskCallBackHandler_7", PROJECT));
                        comment.put("tag", AnnotationHelper.MARK);
                        comments.add(comment);
                        int rowIndex = Integer.parseInt(row);
                        int colIndex = Integer.parseInt(col);
                        // A one-cell selector yields its area point; the part before the colon is
                        // the cell name used in the tip.
                        cells.add(new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex).getAreaPoint().split(":")[0]);
                    }
                }
            }
        }
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("sheet", sheetName);
        param.put("comments", comments);
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setComments", param);
        // The tip lists the failing cell names joined by the Chinese enumeration comma.
        if (!cells.isEmpty()) {
            spreadParam.getView().showTipNotification(String.format(ResManager.loadKDString("单元格%s须为数字。",
                "FillTaskCallBackHandler_8", PROJECT), String.join("、", cells)));
        }
    }
}

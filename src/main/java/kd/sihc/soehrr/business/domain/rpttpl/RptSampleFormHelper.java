/*
 * Static helpers for the report sample and fill pages. They check a template number against a set
 * of forbidden characters and build the toolbar group command from the template's type fields.
 * They also send the area legend to the spreadsheet control and load template variables, with
 * values taken from the sample's first sheet, into both the sheet cache and the control's variable
 * table.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.command.SampleToolbarGroupsCommand;

/**
 * 报表样表界面辅助类
 */
public final class RptSampleFormHelper {

    /**
     * 编码用于生成工作表名称和跨表计算：不可包含中文及 +-*\:?/[]<>=!
     */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    private RptSampleFormHelper() {
    }

    /**
     * 编码不合法时返回 true，并在编码字段上提示
     */
    public static boolean validateNumber(String number, IFormView view) {
        // find is used, not matches, so a single forbidden character anywhere makes the number
        // invalid, as with A-1. A null number counts as valid.
        boolean invalid = number != null && INVALID_NUMBER.matcher(number).find();
        if (invalid) {
            view.showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others, "number",
                ResManager.loadKDString("编码不可包含中文及以下特殊字符：+-*\\:?/[]<>=!", "RptSampleFormHelper_0",
                    "sihc-soehrr-business")));
        }
        return invalid;
    }

    /**
     * 样例工具栏分组命令：客户端按模板的报表类型和收集方式显示分组
     */
    public static SampleToolbarGroupsCommand genSampleToolParam(DynamicObject rptTpl) {
        // LinkedHashMap keeps the keys in insertion order for the client.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("rpttype", rptTpl.getString("rpttype"));
        param.put("collecttype", rptTpl.getString("collecttype"));
        return new SampleToolbarGroupsCommand(param);
    }

    /**
     * 填报页面的区域图例：各类区域及其是否锁定发给报表控件，页面缓存 legend 记下已载入
     */
    public static void loadLegend4FillTask(IFormView view) {
        List<Map<String, Object>> legend = new ArrayList<>();
        // One legend item is built per enum constant, in declaration order, holding its name,
        // value and lock flag.
        for (AreaSettingEnum area : AreaSettingEnum.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("area", area.name());
            item.put("value", area.getValue());
            item.put("lock", area.getIsLock());
            legend.add(item);
        }
        // This method uses the fixed control key spreadsheetap, whereas the other methods take the
        // key from SpreadModelParam.
        view.getService(IClientViewProxy.class).invokeControlMethod("spreadsheetap", "setLegend", legend);
        // The same list that was sent to the control is kept as JSON under legend.
        view.getPageCache().put("legend", JSON.toJSONString(legend));
    }

    /**
     * 载入报表模板的变量：初始化时用工作表缓存中的变量，否则先由当前版本的变量配置表重新载入；
     * 生效的变量取样例中所在单元格的值为运行时值，并发给控件的变量表
     */
    public static void loadVarsByRptTpl(SpreadModelParam spreadParam, JSONObject spreadJson, DynamicObject rptTpl,
        long currentEntryId, boolean isInit) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // On a reload, the invoker's cached variables are replaced with the stored variables of
        // the given version entry; on initialization the existing cache is used as is.
        if (!isInit) {
            sheetManager.getInvoker().setCacheDtoList(RptTplVarService.getInstance().queryVars(currentEntryId));
        }
        // Only enabled variables of the variable entity are shown.
        List<RepRuntimeVar> vars = sheetManager.getInvoker().getAllEnableByEntityId(RptTplVarService.VAR_ENTITY);
        // Variable positions are read only from the first sheet.
        JSONObject sheet = SpreadJsonHelper.getFirstSheet(spreadJson);
        List<Map<String, Object>> table = new ArrayList<>(vars.size());
        for (RepRuntimeVar var : vars) {
            JSONObject cell = SpreadJsonHelper.getCell(sheet, var.getRow(), var.getCol());
            // A missing cell gives a null value. Values are set on the variables before
            // setSheetCache writes the sheet cache to the view.
            var.setValue(cell == null ? null : cell.get("value"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", var.getNumber());
            item.put("name", var.getName());
            item.put("row", var.getRow());
            item.put("col", var.getCol());
            item.put("value", var.getValue());
            table.add(item);
        }
        sheetManager.setSheetCache(spreadParam.getView());
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setVariables", table);
    }
}

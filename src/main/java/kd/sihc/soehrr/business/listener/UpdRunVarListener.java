/*
 * Keeps the runtime values of report template variables in step with cell edits. handle reads the
 * edited cell's row, col and value and loads the sheet manager from the view. It sets the value on
 * every cached variable at that cell, then writes the manager back to the view only when at least
 * one variable matched.
 */
package kd.sihc.soehrr.business.listener;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadListener;

/**
 * 修改单元格值（参数row、col、value）时，该单元格上的变量取新值为运行时值，写回页面的工作表缓存
 */
public class UpdRunVarListener implements SpreadListener {

    private final IFormView view;

    public UpdRunVarListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void handle(SpreadCBackParam param) {
        JSONObject cell = (JSONObject) param.getArg();
        SheetManager sheetManager = SheetManager.getSheetFromView(view);
        // No sheet manager in the view means no variables are cached, so the edit is ignored.
        if (sheetManager == null) {
            return;
        }
        List<RepRuntimeVar> vars = sheetManager.getInvoker().getAllEnableByEntityId(RptTplVarService.VAR_ENTITY);
        boolean updated = false;
        for (RepRuntimeVar var : vars) {
            if (var.getRow() == cell.getIntValue("row") && var.getCol() == cell.getIntValue("col")) {
                var.setValue(cell.get("value"));
                updated = true;
            }
        }
        if (updated) {
            sheetManager.setSheetCache(view);
        }
    }
}

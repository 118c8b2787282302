/*
 * Guards spreadsheet toolbar actions that the client asks the server about before running them.
 * invokeMethod reads the method name and argument from the callback. For row or column deletion it
 * checks the report template variables cached in the sheet manager against the deleted range. A
 * match shows a tip and stops; otherwise the original method and argument are sent back to the
 * control as executeToolbarItem so the client performs it.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * 报表模板工具栏询问执行：客户端执行工具栏操作前询问服务端，允许时令客户端执行
 */
public final class RptTplToolBarAskExecutor {

    private static final RptTplToolBarAskExecutor INSTANCE = new RptTplToolBarAskExecutor();

    private RptTplToolBarAskExecutor() {
    }

    public static RptTplToolBarAskExecutor ins() {
        return INSTANCE;
    }

    /**
     * 删除行（deleteRows，参数row、rowCount）或删除列（deleteColumns，参数col、colCount）时，
     * 所删行列含报表变量则提示并不执行；其余操作令客户端执行
     */
    public void invokeMethod(SpreadCBackParam spArg, SpreadModelParam spreadParam, IFormPlugin plugin) {
        String methodName = spArg.getMethodName();
        // A missing or non-object argument becomes an empty object, so the getIntValue calls below
        // read 0 instead of failing.
        JSONObject arg = spArg.getArg() instanceof JSONObject ? (JSONObject) spArg.getArg() : new JSONObject();
        boolean deleteRows = "deleteRows".equals(methodName);
        if (deleteRows || "deleteColumns".equals(methodName)) {
            int start = arg.getIntValue(deleteRows ? "row" : "col");
            // The range is half-open: deleting 3 rows from row 5 gives start 5 and end 8, covering
            // rows 5, 6 and 7.
            int end = start + arg.getIntValue(deleteRows ? "rowCount" : "colCount");
            List<RepRuntimeVar> vars = spreadParam.getSheetManager().getInvoker()
                .getAllEnableByEntityId(RptTplVarService.VAR_ENTITY);
            for (RepRuntimeVar var : vars) {
                int at = deleteRows ? var.getRow() : var.getCol();
                if (at >= start && at < end) {
                    plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "所删除的行列含有变量“%s”，不允许删除。", "RptTplToolBarAskExecutor_0",
                        "sihc-soehrr-business"), var.getName()));
                    // Returning here means executeToolbarItem is never sent, so the client does
                    // not delete anything.
                    return;
                }
            }
        }
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "executeToolbarItem",
            Arrays.asList(methodName, spArg.getArg()));
    }
}

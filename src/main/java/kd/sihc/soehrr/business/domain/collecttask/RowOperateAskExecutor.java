/*
 * Applies a row delete or insert that the user confirmed in the spreadsheet control, limited to
 * the fill or total area of the sheet selected in the sheetcombo field. It reads that area from
 * the SheetManager, checks the requested rows against the area's row range, and asks the client
 * control to run deleteRows or addRows. It then shrinks or grows the area's row span and writes
 * the new area point back into the page cache, so later server calls see the same layout as the
 * client. Other method names change nothing.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * 报表控件增删行询问后的执行器：在当前工作表的填报区内删除所选行或插入行，客户端同步执行，填报区行数随之改变
 */
public class RowOperateAskExecutor {

    private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();

    private static final String PROJECT = "sihc-soehrr-business";

    public static RowOperateAskExecutor ins() {
        return INSTANCE;
    }

    /**
     * 按方法名执行：删除行时参数为行号列表，插入行时为{row, count}（在 row 行前插入，默认在填报区末尾之后）
     */
    public void invokeMethod(SpreadCBackParam param, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        String sheetName = view.getModel().getDataEntity().getString("sheetcombo");
        SheetManager sheetManager = spreadParam.getSheetManager();
        // The selected sheet is expected to have such an area; its selector describes the rows as
        // a start row plus a span.
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvokerByName(sheetName));
        SpreadSelector selector = area.convert2Selector();
        int start = selector.getStartRow();
        // end is inclusive: an area starting at row 5 with a span of 3 covers rows 5, 6 and 7, so
        // end is 7.
        int end = start + selector.getSpanRow() - 1;
        Map<String, Object> clientParam = new LinkedHashMap<>();
        clientParam.put("sheet", sheetName);
        if (AskExecuteEnum.DELETE_ROW.getM().equals(param.getMethodName())) {
            // Row numbers may arrive as any Number type; rows outside the area are dropped and
            // duplicates removed, so rows 4, 6, 6 and 9 on an area of rows 5 to 7 leave just [6].
            List<Integer> rows = ((List<?>) param.getSpreadParam()).stream().map(row -> ((Number) row).intValue())
                .filter(row -> row >= start && row <= end).distinct().collect(Collectors.toList());
            // At least one area row must remain: with a span of 3, deleting two distinct in-area
            // rows is allowed but three is not. An empty list means none of the selected rows lay
            // in the area.
            if (rows.isEmpty() || rows.size() >= selector.getSpanRow()) {
                view.showTipNotification(rows.isEmpty()
                    ? ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", PROJECT)
                    : ResManager.loadKDString("填报区至少保留一行。", "RowOperateAskExecutor_0", PROJECT));
                return;
            }
            clientParam.put("rows", rows);
            spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "deleteRows", clientParam);
            // The span shrinks by the number of distinct rows sent to the client, keeping the
            // server-side area in step with it.
            selector.setSpanRow(selector.getSpanRow() - rows.size());
        } else if (AskExecuteEnum.INSERT_ROWSMALL.getM().equals(param.getMethodName())
            || AskExecuteEnum.INSERT_ROW.getM().equals(param.getMethodName())) {
            Map<?, ?> insert = (Map<?, ?>) param.getSpreadParam();
            // With no row given, insertion goes right after the last area row; count must be
            // present and numeric.
            int row = insert.get("row") == null ? end + 1 : ((Number) insert.get("row")).intValue();
            int count = ((Number) insert.get("count")).intValue();
            // row may equal end + 1 so rows can be appended at the bottom of the area; for rows 5
            // to 7 the valid positions are 5 through 8.
            if (row < start || row > end + 1) {
                view.showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", PROJECT));
                return;
            }
            clientParam.put("row", row);
            clientParam.put("count", count);
            spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "addRows", clientParam);
            // The span grows by count, so inserting 2 rows into a 3-row area gives a span of 5.
            selector.setSpanRow(selector.getSpanRow() + count);
        } else {
            return;
        }
        // Reached only after a delete or insert. The resized point is stored in the cached area
        // and the whole manager is re-cached in the page; without this the next request would
        // still see the old row count.
        area.setAreaPoint(selector.getAreaPoint());
        sheetManager.setSheetCache(view);
    }
}

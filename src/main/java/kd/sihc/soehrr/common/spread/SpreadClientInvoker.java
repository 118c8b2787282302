/*
 * Static wrappers that each send one method call to the spreadsheet control through the view
 * proxy. Each wrapper fixes the client method name, so callers pass only the control key and the
 * argument. Unlike SpreadBatchInvoker, every call goes out on its own rather than inside a batch.
 */
package kd.sihc.soehrr.common.spread;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

/**
 * 调用报表控件的客户端方法
 */
public final class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /**
     * 加载工作簿：压缩存储的json解压后发给控件
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String compressJson) {
        // Decompression happens on the server, so the client receives plain JSON; the stored value
        // must be in the compressed form GzipTools expects.
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", GzipTools.uncompressJson(compressJson));
    }

    /**
     * 锁定工作表：按名称（列表）或按序号（{"si":[序号]}）
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object sheets) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", sheets);
    }

    /**
     * 解锁工作表，参数同锁定
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object sheets) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", sheets);
    }

    /**
     * 锁定单元格区域：{"si":表序号, "selections":[区域]}
     */
    public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, Object ranges) {
        proxy.invokeControlMethod(spreadKey, "lockCell", ranges);
    }

    /**
     * 解锁单元格区域，参数同锁定
     */
    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String spreadKey, Object ranges) {
        proxy.invokeControlMethod(spreadKey, "unLockCell", ranges);
    }

    /**
     * 客户端把工作簿导出为Excel文件：{"fileName": 文件名}
     */
    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Map<String, String> param) {
        proxy.invokeControlMethod(spreadKey, "exportExcelFile", param);
    }

    /**
     * 注册快捷键（屏蔽时不回调）：回调方法名、按键及是否带Ctrl、Shift、Alt
     */
    public static void invokeRegistShortcutKey(IClientViewProxy proxy, String spreadKey, String callBack, String key,
        boolean ctrl, boolean shift, boolean alt) {
        // A LinkedHashMap keeps the keys in the order callBack, key, ctrl, shift, alt in the
        // serialized argument.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("callBack", callBack);
        param.put("key", key);
        param.put("ctrl", ctrl);
        param.put("shift", shift);
        param.put("alt", alt);
        proxy.invokeControlMethod(spreadKey, "registShortcutKey", param);
    }

    /**
     * 锁定或解锁工具栏的全部按钮
     */
    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean lock) {
        // true locks every toolbar item and false unlocks them; this call offers no per-button
        // choice.
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", lock);
    }

    /**
     * 调用控件的任一客户端方法
     */
    public static void invokeMethod(IClientViewProxy proxy, String methodName, String spreadKey, Object arg) {
        // methodName comes before spreadKey here, the reverse of invokeControlMethod, so swapping
        // them sends the call to the wrong control.
        proxy.invokeControlMethod(spreadKey, methodName, arg);
    }

    /**
     * 设置工作表选项（每项{"si": 序号, "options": {...}}）
     */
    public static void invokeSetWorksheetOptions(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> options) {
        // Each map targets one sheet by its index, so several sheets can be set in one call.
        proxy.invokeControlMethod(spreadKey, "setWorksheetOptions", options);
    }
}

/*
 * Stores and shows the rows of large detail sheets outside the workbook. Each detail sheet's
 * fill-area rows are serialized as a JSON array of string arrays and uploaded through FileService,
 * and one task entry per sheet keeps the file's url and row count. Files come from three sources:
 * range data the client returns compressed (after beforeGetRangeCommand records each sheet's
 * column count in the page cache), rows parsed from Excel, and the fill area of the task's stored
 * workbook. renderSyncDetailPage reads a sheet's file and sends one page of rows to the control's
 * virtual paging. syncImportedDetailFiles brings in the entries of a background import that
 * finished after the page loaded.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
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
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.largedetail.DetailRptSpreadBasePlugin;

/**
 * 大明细表服务：工作表填报区的明细行存为文件（JSON数组，每行为填报区各列的值），由任务分录
 * （填报任务entryentity中contenttype为"0"的行，汇总任务fileentryentity）引用；页面按页（虚拟滚动）显示
 */
public class LargeDetailRptService {

    /** 每页行数 */
    public static final int PAGE_SIZE = 100;

    /** 明细文件分录的内容类型 */
    public static final String CONTENT_TYPE_DETAIL = "0";

    private static final String FILL_TASK = "soehrr_filltask";

    /** 页面缓存：取区域数据时各工作表（序号）的区域列数 */
    private static final String RANGE_SELECTORS = "largeDetailRangeSelectors";

    /**
     * 在当前工作表的填报区显示其明细文件的一页行（没有明细文件时不显示）；param为空时为第一页，
     * 否则为客户端请求的页（arg.page）
     *
     * @param traceFlag  "1"为跟踪查看（只读显示）
     * @param loadFromDb 是否从库中的任务读取明细文件（导入中或导入未完成时），否则取页面数据
     */
    public void renderSyncDetailPage(SpreadModelParam spreadParam, SpreadCBackParam param, List<String> orderSheets,
        String activeSheet, String traceFlag, boolean loadFromDb) {
        // Without a sheet manager, an invoker for the sheet, or a fill or total area, there is
        // nothing to render.
        AreaSettingDto area = getFillOrTotalArea(spreadParam.getSheetManager(), activeSheet);
        if (area == null) {
            return;
        }
        // A null or non-Map argument means page 0, and a missing page key also reads as 0 through
        // getIntValue.
        int page = param == null || !(param.getArg() instanceof Map) ? 0
            : ((JSONObject) JSON.toJSON(param.getArg())).getIntValue("page");
        IFormView view = spreadParam.getView();
        // Syncing first means a background import that has just finished is what gets shown, not
        // the file the page loaded with.
        syncImportedDetailFiles(view);
        // The database task gives the entries as stored; otherwise the page entity is used, which
        // may hold entries not yet saved.
        DynamicObject task = loadFromDb
            ? new HRBaseServiceHelper(view.getEntityId()).loadSingle(view.getModel().getDataEntity().getPkValue())
            : view.getModel().getDataEntity(true);
        // Only the first detail-file entry of the active sheet is used; entries of other content
        // types for the same sheet are skipped.
        DynamicObject detailFile = task.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> activeSheet.equals(entry.getString("rpttplnum")) && isDetailFile(entry)).findFirst()
            .orElse(null);
        if (detailFile == null) {
            return;
        }
        List<String[]> rows = readDetailFile(detailFile.getString("url"));
        int totalNum = rows.size();
        SpreadSelector selector = area.convert2Selector();
        // from is clamped to the row count so a page past the end yields empty data instead of an
        // index error. With 250 rows, page 2 covers rows 200 to 249, and page 3 gives from = 250
        // and no rows.
        int from = Math.min(page * PAGE_SIZE, totalNum);
        Map<String, Object> pageData = new JSONObject(true);
        // si is the sheet's position in orderSheets, or -1 when the active sheet is not in that
        // list.
        pageData.put("si", orderSheets.indexOf(activeSheet));
        pageData.put("page", page);
        pageData.put("pageSize", PAGE_SIZE);
        pageData.put("totalNum", totalNum);
        // The target row is absolute in the sheet: with the area starting at row 10, page 1 (from
        // = 100) starts at row 110.
        pageData.put("row", selector.getStartRow() + from);
        pageData.put("col", selector.getStartCol());
        // Only the flag "1" sets locked to true; any other value, including null, sends false.
        pageData.put("locked", "1".equals(traceFlag));
        pageData.put("data", rows.subList(from, Math.min(from + PAGE_SIZE, totalNum)));
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setVirtualPageData", pageData);
    }

    /**
     * 记下将向客户端取数的各工作表区域，客户端回调时按此写明细文件；页面先取已完成的后台导入的明细文件（随后保存）
     *
     * @param originSpanRows 区域原始行数（插入行前）；明细文件只取客户端返回的非空行，不受其影响
     */
    public void beforeGetRangeCommand(Map<Integer, SpreadSelector> selectors, Map<Integer, Integer> originSpanRows,
        IFormView view) {
        // Only each sheet's column count is kept, keyed by its order number as a string, and any
        // earlier context is overwritten. writeCompressData trims every returned row to that
        // count.
        JSONObject context = new JSONObject();
        selectors.forEach((si, selector) -> context.put(String.valueOf(si), selector.getSpanCol()));
        view.getPageCache().put(RANGE_SELECTORS, context.toJSONString());
        syncImportedDetailFiles(view);
    }

    /**
     * 页面载入任务时未完成的后台导入（SaveExcelDataTask）已完成时，页面任务取库中任务的明细文件分录及导入状态：
     * 页面原引用的明细文件已被导入替换（删除），否则显示时读不到，保存时又写回库中
     */
    public void syncImportedDetailFiles(IFormView view) {
        DynamicObject task = view.getModel().getDataEntity(true);
        // A page task already marked as imported is not reloaded; otherwise the stored task is
        // read to see whether the background import has finished since.
        DynamicObject stored = task.getBoolean("isimportsuccess") ? null
            : new HRBaseServiceHelper(FILL_TASK).loadSingle(task.getPkValue());
        if (stored != null && stored.getBoolean("isimportsuccess")) {
            // Both the entries and the flag are taken over, so later calls on the same page skip
            // the database read.
            takeEntries(task, stored);
            task.set("isimportsuccess", true);
        }
    }

    /**
     * 页面任务的分录换成库中任务的
     */
    private static void takeEntries(DynamicObject task, DynamicObject stored) {
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        // clear then addAll makes the page's entries exactly the stored ones, including entries
        // that are not detail files.
        entries.clear();
        entries.addAll(stored.getDynamicObjectCollection("entryentity"));
    }

    /**
     * 客户端返回的区域数据（压缩的{序号: [[值...]...]}）逐工作表写成明细文件，交回页面
     */
    public void writeCompressData(SpreadModelParam spreadParam, SpreadCBackParam param,
        DetailRptSpreadBasePlugin plugin, List<String> orderSheets) {
        IFormView view = spreadParam.getView();
        // The context is removed once read, so one beforeGetRangeCommand serves a single callback;
        // a missing context gives null and no trimming.
        JSONObject spanCols = JSON.parseObject(view.getPageCache().get(RANGE_SELECTORS));
        view.getPageCache().remove(RANGE_SELECTORS);
        String compressJson = param.getArg() == null ? null : param.getArg().toString();
        // A null or empty argument yields no sheets, so no file is written and the plugin receives
        // an empty list.
        JSONObject data = compressJson == null || compressJson.isEmpty() ? new JSONObject()
            : JSON.parseObject(GzipTools.uncompressJson(compressJson));
        List<DetailFileData> fileDatas = new ArrayList<>();
        for (String si : data.keySet()) {
            int sheetOrder = Integer.parseInt(si);
            // Order numbers that match no known sheet are skipped rather than failing.
            if (sheetOrder < 0 || sheetOrder >= orderSheets.size()) {
                continue;
            }
            // With no recorded count the rows are kept whole; with a recorded span of 5, a
            // returned row of 7 values keeps its first 5.
            int spanCol = spanCols == null || !spanCols.containsKey(si) ? Integer.MAX_VALUE
                : spanCols.getIntValue(si);
            List<String[]> rows = new ArrayList<>();
            for (Object row : data.getJSONArray(si)) {
                List<String> values = ((JSONArray) row).toJavaList(String.class);
                rows.add(values.subList(0, Math.min(values.size(), spanCol)).toArray(new String[0]));
            }
            // Files are named by task id and sheet, e.g. 123_S1.json for task 123 and sheet S1.
            // The entries are not changed here; the plugin receives each sheet's order, url and
            // row count.
            String url = writeDetailFile(view.getModel().getDataEntity().getPkValue() + "_" + orderSheets.get(sheetOrder),
                rows);
            fileDatas.add(new DetailFileData(sheetOrder, url, rows.size()));
        }
        plugin.returnFileData(fileDatas);
    }

    /**
     * 为当前工作表生成两页测试明细数据（每个单元格为“行-列”）：写成明细文件记入任务（库中及页面），
     * 填报区行数随之改变，显示第一页
     */
    public void genDetailTestData(SpreadModelParam spreadParam, List<String> orderSheets, String activeSheet) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        AreaSettingDto area = getFillOrTotalArea(sheetManager, activeSheet);
        if (area == null) {
            return;
        }
        // Builds 2 * PAGE_SIZE = 200 rows, each as wide as the area; with 3 columns, row 1 holds
        // 1-1, 1-2 and 1-3.
        SpreadSelector selector = area.convert2Selector();
        List<String[]> rows = new ArrayList<>();
        for (int r = 1; r <= 2 * PAGE_SIZE; r++) {
            String[] row = new String[selector.getSpanCol()];
            for (int c = 0; c < row.length; c++) {
                row[c] = r + "-" + (c + 1);
            }
            rows.add(row);
        }
        IFormView view = spreadParam.getView();
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        // The old file is deleted and the new one recorded on the database task, then the page
        // task takes the stored entries, so both hold the same entries.
        deleteBeforeImport(fillTaskId, FILL_TASK, Collections.singleton(activeSheet));
        saveDetFileForParseExcel(fillTaskId, Collections.singletonMap(activeSheet, rows), FILL_TASK);
        takeEntries(view.getModel().getDataEntity(true), new HRBaseServiceHelper(FILL_TASK).loadSingle(fillTaskId));
        // The area is resized to the 200 generated rows, and the new point is saved for the task
        // through ReportService and re-cached in the page.
        selector.setSpanRow(rows.size());
        area.setAreaPoint(selector.getAreaPoint());
        ReportService.ins().updateFillAreaWhenFillTask(area.getAreaPoint(), fillTaskId, activeSheet);
        sheetManager.setSheetCache(view);
        // Renders page 0, unlocked, from the page task just updated.
        renderSyncDetailPage(spreadParam, null, orderSheets, activeSheet, "0", false);
    }

    /**
     * 刷新页面前：清除导入状态及取数上下文，刷新后从库中任务重新显示
     */
    public void beforePageRefresh(IFormView view, List<String> orderSheets) {
        // The import status and the range context are page-cache entries; removing them keeps the
        // refreshed page from acting on a stale import state or range request.
        view.getPageCache().remove("DATA_IMPORT_STATUS");
        view.getPageCache().remove(RANGE_SELECTORS);
    }

    /**
     * 导入前删除任务中这些工作表的明细文件及其分录行
     *
     * @param entity 填报任务（soehrr_filltask）或汇总任务（soehrr_sumlargedetail，明细文件在fileentryentity）
     */
    public void deleteBeforeImport(Long id, String entity, Set<String> sheets) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject task = helper.loadSingle(id);
        // The entry collection depends on the entity: fileentryentity for soehrr_sumlargedetail,
        // entryentity otherwise.
        DynamicObjectCollection entries = task.getDynamicObjectCollection(detailEntry(entity));
        // Each removed entry's file is deleted from the file service in the same pass; entries of
        // other sheets or other content types stay.
        entries.removeIf(entry -> {
            boolean remove = sheets.contains(entry.getString("rpttplnum")) && isDetailFile(entry);
            if (remove) {
                FileService.delete(entry.getString("url"));
            }
            return remove;
        });
        helper.saveOne(task);
    }

    /**
     * Excel解析出的各工作表明细行写成明细文件，记入任务分录
     */
    public void saveDetFileForParseExcel(Long id, Map<String, List<String[]>> rowsBySheet, String entity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject task = helper.loadSingle(id);
        DynamicObjectCollection entries = task.getDynamicObjectCollection(detailEntry(entity));
        // Each sheet's rows get a new file, and the sheet's detail entry is replaced; all sheets
        // are written with a single save.
        rowsBySheet.forEach((sheet, rows) -> replaceDetailFile(entries, sheet, writeDetailFile(id + "_" + sheet, rows),
            rows.size()));
        helper.saveOne(task);
    }

    /**
     * 任务工作簿中各明细表填报区的非空行写成明细文件，替换任务的明细文件分录（引用数据、快速填数写入工作簿后）
     */
    public void saveDetailFilesOfWorkbook(Long fillTaskId, SheetManager sheetManager) {
        // The workbook comes from the task's stored, compressed reportcontent_tag, not from the
        // page.
        DynamicObject fillTask = new HRBaseServiceHelper(FILL_TASK).loadSingle(fillTaskId);
        JSONObject sheets = SpreadJsonHelper.getSpreadJsonByUncompress(fillTask.getString("reportcontent_tag"))
            .getJSONObject("sheets");
        Map<String, List<String[]>> rowsBySheet = new HashMap<>();
        for (DataTableManager manager : sheetManager.getDataTableManagers()) {
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(manager.getInvoker());
            JSONObject sheet = sheets.getJSONObject(manager.getSheetName());
            // Skipped: sheets without a fill or total area, areas not tagged DETAIL, and sheets
            // absent from the stored workbook.
            if (area == null || area.getRptTplType() != RptTypeEnum.DETAIL || sheet == null) {
                continue;
            }
            SpreadSelector selector = area.convert2Selector();
            List<String[]> rows = new ArrayList<>();
            // Rows from startRow to startRow + spanRow - 1 are read. A row in which every cell is
            // missing or has a null value is dropped, so blank lines never reach the file, while a
            // row with any value keeps its blank cells as null.
            for (int r = selector.getStartRow(); r < selector.getStartRow() + selector.getSpanRow(); r++) {
                String[] row = new String[selector.getSpanCol()];
                boolean empty = true;
                for (int c = 0; c < row.length; c++) {
                    JSONObject cell = SpreadJsonHelper.getCell(sheet, r, selector.getStartCol() + c);
                    row[c] = cell == null || cell.get("value") == null ? null : cell.getString("value");
                    // empty stays true only while every cell read so far is null.
                    empty &= row[c] == null;
                }
                if (!empty) {
                    rows.add(row);
                }
            }
            rowsBySheet.put(manager.getSheetName(), rows);
        }
        // Only the processed sheets lose their old files; a sheet with no non-empty rows still
        // gets a new file holding an empty array.
        deleteBeforeImport(fillTaskId, FILL_TASK, rowsBySheet.keySet());
        saveDetFileForParseExcel(fillTaskId, rowsBySheet, FILL_TASK);
    }

    private static String detailEntry(String entity) {
        return "soehrr_sumlargedetail".equals(entity) ? "fileentryentity" : "entryentity";
    }

    /**
     * 工作表的明细文件分录行替换为新文件
     */
    private static void replaceDetailFile(DynamicObjectCollection entries, String sheet, String url, int totalNum) {
        // The sheet's existing detail entry is only removed from the collection; deleting its file
        // is left to deleteBeforeImport, which the callers here run first.
        entries.removeIf(entry -> sheet.equals(entry.getString("rpttplnum")) && isDetailFile(entry));
        DynamicObject entry = entries.addNew();
        entry.set("rpttplnum", sheet);
        // contenttype is set only when the entry type has that property, as fill-task entries do.
        if (entry.getDynamicObjectType().getProperty("contenttype") != null) {
            entry.set("contenttype", CONTENT_TYPE_DETAIL);
        }
        entry.set("url", url);
        entry.set("totalnum", (long) totalNum);
        // endnum is the last zero-based row index: 200 rows give 199, and an empty file gives -1.
        entry.set("endnum", (long) totalNum - 1);
    }

    /**
     * 明细文件分录行：汇总任务的文件分录全是，填报任务分录为内容类型"0"的行
     */
    private static boolean isDetailFile(DynamicObject entry) {
        // An entry type without a contenttype property counts every entry as a detail file.
        return entry.getDynamicObjectType().getProperty("contenttype") == null
            || CONTENT_TYPE_DETAIL.equals(entry.getString("contenttype"));
    }

    private static AreaSettingDto getFillOrTotalArea(SheetManager sheetManager, String sheet) {
        // Null means no manager or no invoker for the sheet, letting callers return early.
        return sheetManager == null || sheetManager.getInvokerByName(sheet) == null ? null
            : RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvokerByName(sheet));
    }

    /**
     * 明细文件写到文件服务，返回其地址
     */
    public static String writeDetailFile(String name, List<String[]> rows) {
        // Rows are written as UTF-8 JSON under the name plus .json, with null cells written as
        // JSON null; the stream is closed after the upload.
        try (InputStream in = new ByteArrayInputStream(JSON.toJSONString(rows).getBytes(StandardCharsets.UTF_8))) {
            return FileService.upload(name + ".json", in);
        } catch (IOException e) {
            // An IO failure becomes a business exception with a localized message and no attached
            // cause.
            throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。", "LargeDetailRptService_2",
                "sihc-soehrr-business"));
        }
    }

    /**
     * 读取明细文件的行；地址为空时没有行
     */
    public static List<String[]> readDetailFile(String url) {
        if (url == null || url.isEmpty()) {
            return Collections.emptyList();
        }
        try (InputStream in = FileService.getInputStream(url)) {
            List<String[]> rows = new ArrayList<>();
            // Each element must be a JSON array; its values are converted to strings.
            for (Object row : JSON.<JSONArray>parseObject(in, StandardCharsets.UTF_8, JSONArray.class)) {
                rows.add(((JSONArray) row).toJavaList(String.class).toArray(new String[0]));
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

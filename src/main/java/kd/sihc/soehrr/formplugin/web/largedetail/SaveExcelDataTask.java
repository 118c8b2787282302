/*
 * Runs as a background task that reads whole sheets from an uploaded Excel file and replaces the
 * fill task's detail files with them. Parameters arrive as a map: the task id, the entity number,
 * the file URL, and per-sheet maps of header rows and first and last columns, all under the same
 * sheet key. The sheets read are exactly the keys of startRowMap, and each of them must also be in
 * startMap and endMap.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;

/**
 * 后台导入Excel：导入页面只解析了允许的最大行数，超出时由本任务重新读取各工作表的全部行，
 * 替换任务的明细文件，完成后将任务标记为导入成功（isimportsuccess）
 */
public class SaveExcelDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SaveExcelDataTask.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The id arrives as a string and is parsed; a non-numeric value throws
        // NumberFormatException.
        long taskId = Long.parseLong((String) params.get("filltaskid"));
        // The key "pageNumebr" is read as written; below, its value serves as the entity number
        // for the task lookup.
        String pageNumber = (String) params.get("pageNumebr");
        Map<String, Integer> startMap = (Map<String, Integer>) params.get("startMap");
        Map<String, Integer> endMap = (Map<String, Integer>) params.get("endMap");
        Map<String, Integer> startRowMap = (Map<String, Integer>) params.get("startRowMap");
        File file;
        try {
            ReportExportExcelService service = ServiceFactory.getService(ReportExportExcelService.class);
            // The file is downloaded and opened from the path checkUrl returns. An IOException is
            // rethrown unchecked, which ends the task before any data changes.
            file = new File(service.checkUrl("tempfile", service.downloadFile((String) params.get("serverUrl"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExcelReaderBuilder reader = EasyExcel.read(file);
        Map<String, List<String[]>> result = new HashMap<>();
        for (Map.Entry<String, Integer> sheet : startRowMap.entrySet()) {
            String sheetNum = sheet.getKey();
            List<String[]> rows = new ArrayList<>();
            // sheet(sheetNum) picks the sheet by the key string, and headRowNumber skips that many
            // leading rows, so a value of 3 makes reading start at the fourth row.
            for (Object row : reader.sheet(sheetNum).headRowNumber(sheet.getValue()).doReadSync()) {
                Map<Integer, Object> rowMap = (Map<Integer, Object>) row;
                // Width is the last column minus the first plus one: with start 2 and end 5, each
                // row keeps four values.
                String[] values = new String[endMap.get(sheetNum) - startMap.get(sheetNum) + 1];
                for (int col = startMap.get(sheetNum); col <= endMap.get(sheetNum); col++) {
                    Object val = rowMap.get(col);
                    // Column col lands at col minus the start, so column 2 goes to index 0;
                    // missing and empty cells both become null.
                    values[col - startMap.get(sheetNum)] = val == null || val.toString().isEmpty() ? null : val.toString();
                }
                rows.add(values);
            }
            result.put(sheetNum, rows);
        }
        LargeDetailRptService largeDetailRptService = new LargeDetailRptService();
        // Old detail files for the sheets just read are removed first, so the new ones replace
        // them instead of adding to them.
        largeDetailRptService.deleteBeforeImport(taskId, pageNumber, result.keySet());
        largeDetailRptService.saveDetFileForParseExcel(taskId, result, pageNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        // Only the isimportsuccess field is loaded. It is set after the files are saved, so a
        // failure earlier leaves the flag untouched.
        DynamicObject task = serviceHelper.queryOne("isimportsuccess", taskId);
        task.set("isimportsuccess", true);
        serviceHelper.saveOne(task);
        // Logs the processed sheet keys, not row counts.
        LOGGER.info("SaveExcelDataTask rows: {}", result.keySet());
    }
}

/*
 * Turns a compressed spread-JSON workbook into an .xlsx file with one Excel sheet for each
 * workbook sheet, ordered by each sheet's "index". When a sheet has both a fill or total area and
 * detail files, the rows from the area's start row down are replaced by the rows read from those
 * files. The file is written to a new UUID folder under a "soehrr" folder in the JVM temp
 * directory, uploaded to the file service and passed to the view for download. downloadFile writes
 * only under that same temp root, and checkUrl lets uploadFile read only from inside it, so files
 * fetched for import can be passed back by local path.
 */
package kd.sihc.soehrr.business.application.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;

/**
 * 报表导出Excel服务：工作簿连同大明细文件写成.xlsx（每个工作表一页，页名为模板编码，区域前的行为表头），
 * 以及导入所用的文件上传、下载到临时目录
 */
public class ReportExportExcelService {

    /** 临时文件目录 */
    private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "soehrr");

    /**
     * 导出工作簿及其明细文件并下载，导出后提示
     */
    public void exportExcel(String json, Map<String, List<DynamicObject>> detailFiles, SpreadModelParam spreadParam,
        IFormView view, String fileName, String spreadKey) {
        // Delegates with showTip set to true, so the success notification is shown after the
        // download.
        exportExcel(json, detailFiles, spreadParam, view, fileName, spreadKey, true);
    }

    /**
     * 导出工作簿及其明细文件并下载；showTip为是否提示导出成功
     *
     * @param detailFiles 模板编码 -> 明细文件分录行（url、totalnum）
     */
    public void exportExcel(String json, Map<String, List<DynamicObject>> detailFiles, SpreadModelParam spreadParam,
        IFormView view, String fileName, String spreadKey, boolean showTip) {
        // The sheets object is keyed by sheet name, which is the template number used both as the
        // key of detailFiles and for the sheet-manager lookup.
        JSONObject sheets = SpreadJsonHelper.getSpreadJsonByUncompress(json).getJSONObject("sheets");
        List<String> sheetNames = new ArrayList<>(sheets.keySet());
        // The key order of the JSON object is not relied on. Sorting by each sheet's "index" makes
        // Excel sheet i match the workbook position; for example {B: index 1, A: index 0} is
        // written as A, then B.
        sheetNames.sort(Comparator.comparingInt(name -> sheets.getJSONObject(name).getIntValue("index")));
        // A new random folder for each export keeps two exports with the same fileName from
        // writing to the same path.
        File file = new File(new File(TEMP_DIR, UUID.randomUUID().toString()), fileName + ".xlsx");
        file.getParentFile().mkdirs();
        ExcelWriter writer = EasyExcel.write(file).build();
        for (int i = 0; i < sheetNames.size(); i++) {
            String sheetName = sheetNames.get(i);
            List<List<Object>> rows = sheetRows(sheets.getJSONObject(sheetName));
            SpreadSelector selector = getSpreadSelector(spreadParam, sheetName);
            List<DynamicObject> files = detailFiles.get(sheetName);
            // The sheet is rebuilt only when both an area selector and detail files exist;
            // otherwise its cell rows are written as they are.
            if (selector != null && files != null) {
                // Only the rows above the area start are kept as the header, because the detail
                // files supply the body. For example, with startRow 3 and 10 cell rows, rows 0 to
                // 2 are kept.
                rows = new ArrayList<>(rows.subList(0, Math.min(rows.size(), selector.getStartRow())));
                // If the sheet has fewer rows than startRow, empty rows are added so the detail
                // rows still begin at startRow. For example, 1 cell row and startRow 3 gives two
                // padding rows.
                while (rows.size() < selector.getStartRow()) {
                    rows.add(new ArrayList<>());
                }
                // Files are appended in list order, and each file's rows in read order, so the
                // body is all detail files joined one after another.
                for (DynamicObject detailFile : files) {
                    for (String[] detailRow : LargeDetailRptService.readDetailFile(detailFile.getString("url"))) {
                        List<Object> row = new ArrayList<>();
                        // Leading nulls shift each detail row right so that its first value lands
                        // in column startCol; with startCol 2 the values start in the third
                        // column.
                        for (int col = 0; col < selector.getStartCol(); col++) {
                            row.add(null);
                        }
                        // The cast makes asList produce a list of Object that addAll accepts for
                        // the Object row.
                        row.addAll(Arrays.asList((Object[]) detailRow));
                        rows.add(row);
                    }
                }
            }
            // needHead(false) writes every row as plain data with no EasyExcel head row, and sheet
            // number i follows the sorted order.
            writer.write(rows, EasyExcel.writerSheet(i, sheetName).needHead(false).build());
        }
        // finish completes and closes the workbook, so it must run before the file is read back
        // for upload.
        writer.finish();
        try (InputStream in = new FileInputStream(file)) {
            // The view downloads from the file-service URL that upload returns; the local temp
            // file stays where it is.
            view.download(FileService.upload(file.getName(), in));
        } catch (IOException e) {
            // A failure while reading the local file is reported as a file-service error.
            throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。", "LargeDetailRptService_2",
                "sihc-soehrr-business"));
        }
        // When showTip is false the download still happens, but no notification is shown.
        if (showTip) {
            view.showSuccessNotification(ResManager.loadKDString("导出成功。", "ReportExportExcelService_0",
                "sihc-soehrr-business"));
        }
    }

    /**
     * 工作表数据（data.dataTable）按行列展开的单元格值
     */
    private static List<List<Object>> sheetRows(JSONObject sheet) {
        // The result is indexed by row and column number. Missing rows become empty lists and
        // missing cells become null; for example {"2":{"1":{value:"x"}}} gives [[], [], [null,
        // "x"]].
        List<List<Object>> rows = new ArrayList<>();
        JSONObject data = sheet.getJSONObject("data");
        // A sheet with no data or no dataTable yields an empty list, and is then exported as a
        // blank sheet.
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return rows;
        }
        for (String rowKey : dataTable.keySet()) {
            // Row and column keys are parsed as decimal integers; a key that is not numeric throws
            // NumberFormatException.
            int rowIndex = Integer.parseInt(rowKey);
            // Keys may arrive in any order, so the list is grown up to rowIndex and a later,
            // smaller index fills a slot created earlier.
            while (rows.size() <= rowIndex) {
                rows.add(new ArrayList<>());
            }
            JSONObject rowNode = dataTable.getJSONObject(rowKey);
            for (String colKey : rowNode.keySet()) {
                List<Object> row = rows.get(rowIndex);
                int colIndex = Integer.parseInt(colKey);
                while (row.size() <= colIndex) {
                    row.add(null);
                }
                // Only the cell's "value" is kept; any other entries of the cell node are not
                // exported.
                row.set(colIndex, rowNode.getJSONObject(colKey).get("value"));
            }
        }
        return rows;
    }

    /**
     * 工作表的填报区（没有时为合计区）的选区，工作表不在工作簿中或没有区域时为null
     */
    public SpreadSelector getSpreadSelector(SpreadModelParam spreadParam, String sheetNumber) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Returns null when there is no sheet manager or no invoker for this sheet number, and the
        // caller then writes that sheet unchanged.
        if (sheetManager == null || sheetManager.getInvokerByName(sheetNumber) == null) {
            return null;
        }
        // The choice of area is left to RepCacheService: the fill area first, otherwise the
        // total-summary area.
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvokerByName(sheetNumber));
        // The selector supplies the startRow and startCol at which exportExcel places detail rows.
        return area == null ? null : area.convert2Selector();
    }

    /**
     * 文件服务上的文件下载到临时目录，返回本地路径
     */
    public String downloadFile(String url) throws IOException {
        // try-with-resources closes the remote stream even when the copy fails.
        try (InputStream in = FileService.getInputStream(url)) {
            // The local name is the last segment of url. It is placed in a new UUID folder so that
            // same-named files from different downloads stay apart.
            File file = new File(new File(TEMP_DIR, UUID.randomUUID().toString()), new File(url).getName());
            file.getParentFile().mkdirs();
            // With REPLACE_EXISTING an existing target is overwritten instead of causing
            // FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        }
    }

    /**
     * 上传控件的临时文件下载到临时目录，返回本地路径
     */
    public String downloadTempFile(String tempUrl) throws IOException {
        // Temporary upload URLs are fetched in exactly the same way as file-service URLs.
        return downloadFile(tempUrl);
    }

    /**
     * 校验本地路径在临时目录内（type为"tempfile"），返回其绝对路径；目录外的路径不允许读取
     */
    public String checkUrl(String type, String localPath) {
        try {
            // getCanonicalPath resolves ".." segments and symbolic links before the check, so a
            // path is judged by where it actually points.
            String path = new File(localPath).getCanonicalPath();
            // The added separator requires the path to lie inside the temp root, not to be the
            // root itself, and rejects siblings such as a folder named "soehrr2".
            if (!path.startsWith(TEMP_DIR.getCanonicalPath() + File.separator)) {
                throw new KDBizException(ResManager.loadKDString("文件路径不合法。", "ReportExportExcelService_1",
                    "sihc-soehrr-business"));
            }
            return path;
        } catch (IOException e) {
            // An IO error from canonicalisation becomes a business exception that carries the
            // original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 本地文件上传到文件服务，返回serverUrl（文件服务地址）、uploadid及clientUrl（客户端读取地址）
     */
    public Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        // The path goes through checkUrl first, so a path outside the temp root fails before
        // anything is opened or uploaded.
        try (InputStream in = new FileInputStream(checkUrl("tempfile", localPath))) {
            String url = FileService.upload(fileName, in);
            Map<String, String> result = new HashMap<>();
            result.put("serverUrl", url);
            // uploadid is the name of the parent folder of the returned URL; for example
            // ".../abc/report.xlsx" gives "abc".
            result.put("uploadid", new File(url).getParentFile().getName());
            // clientUrl is given the same value as serverUrl.
            result.put("clientUrl", url);
            return result;
        }
    }
}

/*
 * Backs a dialog for importing Excel data into large detail report sheets, for either a fill task
 * or a summary task. The page ID and task ID come in as custom parameters. Uploading a file stores
 * it locally, pushes it to the file server and saves the returned serverUrl on the model; the
 * start button later reads that serverUrl to fetch the file again. Starting an import reads each
 * sheet with EasyExcel, up to a configured row limit. It then replaces the stored detail data,
 * dispatches a background job when a sheet is longer than the limit, and returns per-sheet row
 * counts to the parent view before closing. The download button exports the parent's current
 * spread as an Excel template.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.read.metadata.holder.ReadSheetHolder;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.DetailSumPermitemEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles both clicks and uploads: the "fileupload" attachment panel and the "btnreupload" button
 * both deliver their files to the same upload method.
 */
public final class ImportExcelPlugin extends HRDynamicFormBasePlugin implements ClickListener, UploadListener {
    private static final Log                     LOGGER                            = LogFactory.getLog(ImportExcelPlugin.class);
    private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE       = ServiceFactory.getService(ReportExportExcelService.class);
    /**
     * Created directly with new, unlike the other services, which come from ServiceFactory.
     */
    private static final LargeDetailRptService   LARGEDETAILRPTSERVICE             = new LargeDetailRptService();
    private static final FillTaskQueryService    FILL_TASK_QUERY_SERVICE           =ServiceFactory.getService(FillTaskQueryService.class);
    private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE =ServiceFactory.getService(SystemParamExternalService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The "btnreupload" button is registered twice, once as a click source and once as an
        // upload source, so its clicks also pass through the status and permission checks in
        // click.
        this.addClickListeners("btndown","btnstart","btnreupload");
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // The state panel stays hidden until an upload succeeds; pageControl shows it again.
        this.getView().setVisible(Boolean.FALSE, "flestate");
        //初始化表格
        // The current millisecond timestamp makes the embedded page ID unique per binding, so
        // reopening the dialog does not reuse an earlier embedded spread page.
        String time = String.valueOf(new Date().getTime());
        this.getView().getPageCache().put("data",time);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_emptyspread");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("empytspread");
        // The page ID joins the parent page ID, a fixed marker and the timestamp; it is cached so
        // other code can find the embedded empty spread form.
        String pageId = this.getView().getPageId()+"emptyspread"+time;
        parameter.setPageId(pageId);
        this.getView().getPageCache().put("emptyspreadpageid",pageId);
        this.getView().showForm(parameter);

    }

    @Override
    public void click(EventObject evt) {
        // Every button passes the same gates in a fixed order: import-in-progress and bill-status
        // checks, a non-empty spread JSON, then a permission check. Only after all of them does
        // the action for the key run.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IFormView parentView = getView().getParentView();
        // Both custom parameters are required: filltaskid is parsed with Long.parseLong, so a
        // missing or non-numeric value throws before any check runs.
        String pagenumber = this.getView().getFormShowParameter().getCustomParam("pagenumber");
        String filltaskid = this.getView().getFormShowParameter().getCustomParam("filltaskid");
        String json;
        //汇总任务
        if (HRStringUtils.equals(pagenumber, "soehrr_sumlargedetail")) {
            json = parentView.getModel().getDataEntity(true).getString("trepcontent_tag");
            // 导入标志为未完成时，不允许下载或开始导入
            Boolean importSuccess = SumTaskService.ins().isImportSuccess(Long.parseLong(filltaskid));
            // While an earlier import has not finished, download and start are blocked, but
            // re-upload is still allowed.
            if(!importSuccess &&(HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart", key))){
                this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30", "sihc-soehrr-formplugin"));
                return;
            }
        }else{
            // For fill tasks the task record is loaded first, because its bill status decides
            // whether importing is allowed at all.
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(Long.parseLong(filltaskid));
            String billStatus = fillTask.getString("billstatus");
            fillTask.getString("taskstatus");
            // 仅“暂存”、“待重新提交”、“待重新上报”状态允许导入
            boolean isEdit = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus,"G") ||HRStringUtils.equals(billStatus,"F");
            json = FillTaskHelper.getJson(parentView);
            // 导入标志为未完成时，不允许下载或开始导入
            Boolean importSuccess = FillTaskService.ins().isImportSuccess(Long.parseLong(filltaskid));
            if(!importSuccess &&(HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart", key))){
                this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30", "sihc-soehrr-formplugin"));
                return;
            }
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。", "FillTaskListPlugin_31", "sihc-soehrr-formplugin"));
                return;
            }
        }
        // An empty spread JSON means the parent has nothing to map the Excel data onto, so every
        // action silently stops.
        if (StringUtils.isEmpty(json)) {
            return;
        }
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Only download and start on the summary page check the summary report permission. Every
        // other case, including re-upload on the summary page, checks the fill task import
        // permission.
        if (HRStringUtils.equals(pagenumber, "soehrr_sumlargedetail") && (HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart", key))) {
           Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_sumreports", DetailSumPermitemEnum.importexcel.getPermItemId(), checkRightAppId);
            if (!permission.getKey()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“汇总报表”的“%s”权限，请联系管理员。", "DetailSumReportPlugin_0", "sihc-soehrr-formplugin"), permission.getRight()));
                return;
            }
        } else {
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", DetailFillPermitemEnum.importexcel.getPermItemId(), checkRightAppId);
            if (!permission.getKey()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25", "sihc-soehrr-formplugin"), permission.getRight()));
                return;
            }
        }

        // The sheet layout is taken from the parent view so that exporting and importing use the
        // same sheet definitions and ranges.
        SheetManager sheetFromView = SheetManager.getSheetFromView(parentView);
        SpreadModelParam spreadModelParam = new SpreadModelParam();
        spreadModelParam.setSheetManager(sheetFromView);

        // Download exports the current spread along with the detail file entries of the task,
        // grouped by report template number.
        if (HRStringUtils.equals("btndown", key)) {
                String spreadKey = this.getView().getFormShowParameter().getCustomParam("spreadkey");
                String fileName = this.getView().getFormShowParameter().getCustomParam("fileName");
                Map<String, List<DynamicObject>> detilFiles;
                if (HRStringUtils.equals(pagenumber, "soehrr_sumlargedetail")) {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
                    QFilter idFilter = new QFilter("id", "=", Long.parseLong(filltaskid));
                    DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
                    DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("fileentryentity");
                    // Summary tasks keep their files in "fileentryentity". Every entry is
                    // included, grouped by rpttplnum, so one template number can map to several
                    // entries.
                    detilFiles = entryEntity.stream().collect(Collectors.groupingBy((entry) ->
                        entry.getString("rpttplnum")
                    ));
                } else {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
                    QFilter idFilter = new QFilter("id", "=", Long.parseLong(filltaskid));
                    DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
                    DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("entryentity");
                    // Fill tasks keep their files in "entryentity", and only entries whose
                    // contenttype is "0" are exported. An entry with a null contenttype would
                    // throw here.
                    detilFiles = entryEntity.stream().filter((entry) ->
                        entry.getString("contenttype").equals("0")
                    ).collect(Collectors.groupingBy((entry) ->
                        entry.getString("rpttplnum")
                    ));
                }
                // This check repeats the earlier emptiness check on json; with the same value it
                // never returns here.
                if (HRStringUtils.isEmpty(json)) {
                    return;
                }
                REPORT_EXPORT_EXCEL_SERVICE.exportExcel(json, detilFiles, spreadModelParam, this.getView(), fileName, spreadKey, false);
        } else if (HRStringUtils.equals("btnstart", key)) {
                // serverUrl is set by a successful upload; without an upload it is null when it
                // reaches the download call.
                String serverUrl = (String)this.getModel().getValue("serverUrl");
                //开始导入
                parentView.getPageCache().put("DATA_IMPORT_STATUS", "importing");
                // The limiter caps concurrent imports under the named key. It is closed by
                // try-with-resources even when the import throws.
                boolean acquired = false;
                try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire("REPORT_EXPORT_LIMIT", "BIGDETAIL-SUMREPORT-EXPORT")) {
                    acquired = true;
                    this.handleImportExcel(json, spreadModelParam, filltaskid, pagenumber, serverUrl, parentView);
                } catch (Exception exception) {
                    // A refused place shows the concurrency-limit tip, a failed import its cause;
                    // either way the parent is no longer importing.
                    LOGGER.error("ImportExcelPlugin.handleImportExcel error", exception);
                    parentView.getPageCache().remove("DATA_IMPORT_STATUS");
                    if (acquired) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败：%s", "ImportExcelPlugin_2", "sihc-soehrr-formplugin"), exception.getMessage()));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("超过大明细汇总表并发数限制（10），请稍后再试。", "CollectTaskPlugin_38", "sihc-soehrr-formplugin"));
                    }
                }
        }
    }

    /**
     * Downloads the uploaded workbook, reads each importable sheet into rows of strings bounded by
     * the sheet's selector, and replaces the stored detail data. It then starts a background job
     * if any sheet is too long, and returns a map of sheet number to row count to the parent.
     */
    private void handleImportExcel(String json, SpreadModelParam spreadModelParam, String filltaskid, String pagenumber, String serverUrl, IFormView parentView) throws IOException {
        Long startdateTime = new Date().getTime();
        LOGGER.error("startDownloadFile -----{}", new Date().getTime());
        // The file is fetched again from the file server using the URL the upload saved, then
        // resolved to a local temp file.
        String localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadFile(serverUrl);

        LOGGER.error("endDownloadFile -----{}ms", new Date().getTime()-startdateTime);
        startdateTime = new Date().getTime();
        File tempfile = new File(REPORT_EXPORT_EXCEL_SERVICE.checkUrl("tempfile", localPath));
        LOGGER.error("endNewFile -----{}ms", new Date().getTime()-startdateTime);
        if (HRStringUtils.isEmpty(json)) {
            return;
        }
        // The spread JSON is gzip-compressed; its "sheets" object is keyed by sheet number, and
        // these keys drive which workbook sheets are read.
        JSONObject spreadJson = JSONObject.parseObject(GzipTools.uncompressJson(json));
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        // allowMaxRow is the maximum number of data rows read per sheet in this request; longer
        // sheets are left to the background job.
        Integer allowMaxRow = SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();

        String fillTaskIdForStrategy = filltaskid;
        // On the summary page, the data strategy is looked up with the first ID in the
        // comma-separated "fillTaskIds" parameter when it is present. Otherwise the summary task
        // ID itself is used.
        if (HRStringUtils.equals(pagenumber, "soehrr_sumlargedetail")) {
            String fillTaskIdsStr = this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
            if (HRStringUtils.isNotEmpty(fillTaskIdsStr)) {
                fillTaskIdForStrategy = fillTaskIdsStr.split(",")[0];
            }
        }
        // Sheets returned here may only be edited in the detail maintenance page. They are skipped
        // during reading and listed in one tip afterwards.
        Map<String, String> editOnlySheets = DataStrategyService.ins()
                .getEditOnlyInDetailsRptNames(Long.parseLong(fillTaskIdForStrategy),
                        sheets.keySet().stream().map(Object::toString).collect(Collectors.toSet()));
        // Everything here is per sheet number: result holds the parsed rows, returnData the row
        // counts sent to the parent, and the other three maps the selector's start row, start
        // column and end column.
        Map<String,List<String[]>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String,Integer> returnData = Maps.newHashMapWithExpectedSize(16);
        boolean hasMore = false;
        Map<String, Integer> startRowMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,Integer> startMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,Integer> endMap = Maps.newHashMapWithExpectedSize(16);
        // One listener is shared by every sheet read from this builder. It finds its sheet's
        // bounds through startRowMap, so each sheet's start row must be stored before that sheet
        // is read.
        ExcelReaderBuilder reader = EasyExcel.read(tempfile, new ReadListener() {
            @Override
            public void invoke(Object row, AnalysisContext analysisContext) {
                ReadSheetHolder readSheetHolder = analysisContext.readSheetHolder();
                String sheetName = readSheetHolder.getSheetName();
                Integer totalRowNumber = readSheetHolder.getApproximateTotalRowNumber();
                // This runs for every row and overwrites the value, so returnData ends up holding
                // the approximate total row count minus the start row. For example, 5000 total
                // rows with start row 3 gives 4997.
                returnData.put(sheetName,(totalRowNumber - startRowMap.get(sheetName)));
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext analysisContext) {

            }

            @Override
            public boolean hasNext(AnalysisContext context) {
                ReadSheetHolder readSheetHolder = context.readSheetHolder();
                String sheetName = readSheetHolder.getSheetName();
                Integer rowIndex = context.readRowHolder().getRowIndex();
                // 超过允许的最大行数后停止读取
                if (rowIndex > startRowMap.get(sheetName)+allowMaxRow -1){
                    // A sheet whose stored count is 0 at the cutoff gets 1001 in its place.
                    if (returnData.containsKey(sheetName) && returnData.get(sheetName) == 0) {
                        returnData.put(sheetName, 1001);
                    }
                    return false;
                }
                return true;
            }
        });
        // Sheets that are edit-only, or that have no selector, are left out of result entirely, so
        // the delete and save calls below never touch them.
        for (String sheetNum : sheets.keySet()) {
            if (editOnlySheets.containsKey(sheetNum)) {
                continue;
            }
            SpreadSelector spreadSelector = REPORT_EXPORT_EXCEL_SERVICE.getSpreadSelector(spreadModelParam, sheetNum);
            if(spreadSelector ==null){
                LOGGER.error("REPORT_EXPORT_EXCEL_SERVICE.getSpreadSelector sheetNum：{} is null",sheetNum);
                continue;
            }
            int  startRow = spreadSelector.getStartRow();
            int  startCol = spreadSelector.getStartCol();
            int  endCol = spreadSelector.getEndCol();
            startRowMap.put(sheetNum, startRow);
            startMap.put(sheetNum, startCol);
            endMap.put(sheetNum, endCol);
            startdateTime = new Date().getTime();
            LOGGER.error("startReadSheet -----{}",startdateTime);
            // headRowNumber(startRow) treats the first startRow rows as header rows. Without a
            // head class, doReadSync returns each remaining row as a map from zero-based column
            // index to cell value.
            List<Object> rows =  reader.sheet(sheetNum).headRowNumber(startRow).doReadSync();
            LOGGER.error("endReadSheet -----{}ms",new Date().getTime()-startdateTime);
            List<String[]> rowVals = Lists.newArrayListWithCapacity(16);
            for (Object row:rows) {
                if(row instanceof Map){
                    List<String> valList = Lists.newArrayListWithCapacity(16);
                    Map<Integer,Object> rowMap = (Map<Integer,Object>) row;
                    // The column range includes both ends: startCol 2 and endCol 5 gives four
                    // values per row. Empty or missing cells become null, so each array keeps its
                    // column positions.
                    for(int col = startCol; col <= endCol; ++col) {
                        Object val = rowMap.get(col);
                        if (HRObjectUtils.isEmpty(val)) {
                            valList.add(null);
                        }else{
                            valList.add(String.valueOf(val));
                        }
                    }
                    rowVals.add(valList.toArray(new String[0]));
                }
            }
            result.put(sheetNum,rowVals);
            // A stored count below 1000 is replaced by the number of rows actually parsed when the
            // two differ. Counts of 1000 or more are kept, so they can still exceed allowMaxRow
            // below.
            if (returnData.containsKey(sheetNum)) {
                Integer total = returnData.get(sheetNum);
                if (total < 1000 && total != rowVals.size()) {
                    returnData.put(sheetNum, rowVals.size());
                }
            }
        }
        // The tip goes to the parent view because this dialog closes at the end of the method.
        if (!editOnlySheets.isEmpty()) {
            String skippedNames = editOnlySheets.values().stream()
                    .map(name -> "“" + name + "”")
                    .collect(Collectors.joining("、"));
            parentView.showTipNotification(String.format(ResManager.loadKDString("%s仅支持在“维护明细数据”处进行数据维护。",
                    "ImportExcelPlugin_1", "sihc-soehrr-formplugin"), skippedNames));
        }
        // Existing data for exactly the imported sheets is deleted before the new rows are saved.
        // Reversing the two calls would wipe the rows just saved.
        LARGEDETAILRPTSERVICE.deleteBeforeImport(Long.parseLong(filltaskid),pagenumber,result.keySet());
        LARGEDETAILRPTSERVICE.saveDetFileForParseExcel(Long.parseLong(filltaskid),result,pagenumber);
        // A single sheet whose count is above allowMaxRow is enough to hand the rest of the import
        // to the background job.
        for (Map.Entry<String, Integer> sheetCount : returnData.entrySet()) {
            if (sheetCount.getValue() > allowMaxRow) {
                hasMore = true;
            }
        }
        if(hasMore){
            // The job receives the same serverUrl, JSON and per-sheet bounds, so it can read the
            // same file with the same ranges as this request.
            this.startImportJob(filltaskid, pagenumber, serverUrl, json, startMap, endMap, startRowMap);
            // 创建服务助手对象
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
            // 构建查询过滤器
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(filltaskid));
            // 加载动态对象
            DynamicObject task = serviceHelper.queryOne("isimportsuccess",idFilter);
            // isimportsuccess is set to false on the task record right after dispatch; the
            // download and start buttons check the import status before running.
            task.set("isimportsuccess", false);
            serviceHelper.saveOne(task);
        }
        LOGGER.info("ImportExcelPlugin.handleImportExcel returnData:{}",returnData);
        // The parent receives a map of sheet number to row count and uses it after the dialog
        // closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    /**
     * Handles uploads from both the attachment panel and the re-upload button. Only the first URL
     * of the event is used; an empty event does nothing.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = null;
            String localPath = "";
            String filesize = "";
            String filename = "";
            // A map entry carries the URL, size and name from the upload control. These characters
            // in the name are replaced with underscores before the name is stored or sent to the
            // file server; for example "a&b#c.xlsx" becomes "a_b_c.xlsx".
            if (urls[0] instanceof Map) {
                Map map = (Map)urls[0];
                url = (String)map.get("url");
                filesize = String.valueOf(map.get("size"));
                // The name is used without a null check, so a map entry without "name" throws at
                // the first replace.
                filename = (String)map.get("name");
                filename = filename.replace('&','_');
                filename = filename.replace('=','_');
                filename = filename.replace('#','_');
                filename = filename.replace('%','_');
                filename = filename.replace('+','_');
                try {
                    localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadTempFile(url);
                } catch (IOException e) {
                    LOGGER.error("upload error",e);
                    throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。", "LargeDetailRptService_2", "sihc-soehrr-business"));
                }

                LOGGER.info("ImportExcelPlugin upload localPath:{}",localPath);
            } else {
                // A plain URL string gives no name or size. The name is the text after the last
                // slash, and stays empty when the URL has none.
                url = String.valueOf(urls[0]);
                if (url.lastIndexOf("/") != -1) {
                    filename = url.substring(url.lastIndexOf("/") + 1);
                }
                try {
                     localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadFile(url);
                } catch (IOException e) {
                    LOGGER.error("upload error",e);
                    throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。", "LargeDetailRptService_2", "sihc-soehrr-business"));
                }

                File file = new File(REPORT_EXPORT_EXCEL_SERVICE.checkUrl("tempfile", localPath));
                // The size comes from the downloaded local file's length in bytes, because a plain
                // URL carries no size.
                filesize = String.valueOf(file.length());
            }
            this.getPageCache().put("impfileName", filename);
            IDataModel model = this.getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            // "filelocalpath" stores the original upload URL, not the local path.
            model.setValue("filelocalpath", url);
            this.displayFilename(filename);
            try {
                // The returned serverUrl is what the start button later passes to
                // handleImportExcel; a failed upload leaves it unset and raises a business
                // exception.
                Map<String,String> result = REPORT_EXPORT_EXCEL_SERVICE.uploadFile(filename,localPath);
                model.setValue("serverUrl",result.get("serverUrl"));
                model.setValue("fileuploadid",result.get("uploadid"));
                model.setValue("clientUrl",result.get("clientUrl"));
            } catch (Throwable e) {
                LOGGER.error("upload error",e);
                throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。", "LargeDetailRptService_2", "sihc-soehrr-business"));
            }

            this.pageControl("upload");

        }
    }


   /**
    * Dispatches a realtime scheduler job that runs SaveExcelDataTask in the current language with
    * a random job ID. The parameter key "pageNumebr" is spelled as the task class expects to read
    * it.
    */
   private void startImportJob (String filltaskid, String pageNumebr, String serverUrl, String json, Map<String,Integer> startMap, Map<String,Integer> endMap, Map<String, Integer> startRowMap) {
       JobInfo jobInfo = new JobInfo();
       jobInfo.setAppId("soehrr");
       jobInfo.setJobType(JobType.REALTIME);
       jobInfo.setName("importExcel");
       jobInfo.setRunByLang(Lang.get());
       jobInfo.setId(UUID.randomUUID().toString());
       jobInfo.setTaskClassname("kd.sihc.soehrr.formplugin.web.largedetail.SaveExcelDataTask");
       Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
       params.put("filltaskid",filltaskid);
       params.put("pageNumebr",pageNumebr);
       params.put("serverUrl",serverUrl);
       params.put("json",json);
       params.put("startMap",startMap);
       params.put("endMap",endMap);
       params.put("startRowMap",startRowMap);
       jobInfo.setParams(params);

       JobClient.dispatch(jobInfo);
    }


    //控制页面
    private void pageControl(String type) {
        // Only the "upload" type is handled: it shows the upload-finished state and the start and
        // re-upload buttons, hides every other step's panels and buttons, and records "upload" as
        // the current status in the page cache.
        if (HRStringUtils.equals(type, "upload")) {
            this.getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload", "btnstart", "btnreupload");
            this.getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel", "flevalidate", "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall");
            this.getPageCache().put("currentStatus", "upload");
        }

    }
    /**
     * Shows the same uploaded file name on four labels.
     */
    private void displayFilename(String filename) {
        Label lblfilename1 = this.getControl("lblfilename1");
        Label lblfilename3 = this.getControl("lblfilename3");
        Label lblfilename4 = this.getControl("lblfilename4");
        Label lblfilename5 = this.getControl("lblfilename5");
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
    }

}

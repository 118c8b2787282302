/*
 * Runs the edit page of a detail fill task whose report sheets are shown in a spreadsheet control
 * with virtual scrolling. On bind, the template JSON goes to the client first, then the spread
 * data is cached, the active sheet's first page is rendered, and buttons and sheet locks are set
 * from the bill status, the task status, how the page was opened and any lock mutex. Save and
 * report are two-step: beforeDoOperation stores a callback method name in the page cache and asks
 * the client for fill-area range values, and saveOrSubmitOperate later acts on that name. The
 * ordered list of sheet numbers, cached in the page cache, is the index space that sheet locking,
 * range requests and imported file rows all share. Confirm dialogs and child forms (Excel import,
 * summary reports, maintain detail, fast fill) return through confirmCallBack and closedCallBack.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.RowOperateAskExecutor;
import kd.sihc.soehrr.business.domain.largedetail.FillDetailRptCallBackHandler;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.CloseToolBtnCommand;
import kd.sihc.soehrr.common.spread.command.GetRangeValuesCommand;
import kd.sihc.soehrr.common.spread.command.HideRbForConfigCommand;
import kd.sihc.soehrr.common.spread.command.SetActiveSheetCommand;
import kd.sihc.soehrr.common.spread.command.SetBtnVisCommand;
import kd.sihc.soehrr.common.spread.command.SetGCParamsCommand;
import kd.sihc.soehrr.common.spread.command.SetVirtualModeCommand;
import kd.sihc.soehrr.common.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sihc.soehrr.common.spread.command.ShowRbForConfigCommand;
import kd.sihc.soehrr.common.spread.command.SpreadBatchInvoker;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;
import kd.sihc.soehrr.formplugin.web.collecttask.FillTaskPlugin;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据填报任务编辑页面
 */
public final class FillDetailRptPlugin extends DetailRptSpreadBasePlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);
    private static final ReportQueryService REPORT_QUERY_SERVICE = ServiceFactory.getService(ReportQueryService.class);
    private static final RepCacheService repCacheService = ServiceFactory.getService(RepCacheService.class);
    private static final LargeDetailRptService LARGEDETAILRPTSERVICE = new LargeDetailRptService();
    private static final kd.sihc.soehrr.business.domain.report.ReportQueryService reportQueryService = ServiceFactory.getService(kd.sihc.soehrr.business.domain.report.ReportQueryService.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);
    private static final SummaryReportQueryHelper SUMMARY_REPORT_QUERY_HELPER = ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = ServiceFactory.getService(ReportExportExcelService.class);
    /**
     * Formats both ends of the fill cycle label in setViewElements, which joins them with "-".
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Formats the last-report time for the updatetimeap label, down to seconds.
     */
    private final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the stop time label, which setViewElements fills only for task status D.
     */
    private final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);
    private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE = ServiceFactory.getService(SystemParamExternalService.class);

    /**
     * Handed to FormBizChangeUtils.setBizChanged together with the data entity in beforeClosed.
     * These are page-state fields that this plugin writes itself: the sheet selector, the import
     * and fast-fill flags, and the report content tags.
     */
    private static final String[] UN_CHANGED_PROPS =
            {"sheetcombo", "description", "trepcontent_tag", "reportcontent_tag", "trepcontent", "reportcontent",
                    "msgcontent", "isimportdata", "reporttype", "isimportsuccess", "isfastautofill", "ismaintaindetail",
                    "fastfillstatus", "ismodifyafterfill"};

    /**
     * Listens for clicks on the two step buttons and export, and for item clicks on the main
     * toolbar. It also registers this plugin with the attachment panel, so that upload() can tag
     * each uploaded file with the active sheet's name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");// 工具栏按钮
        // 监听工具栏事件
        this.addItemClickListeners("tbmain");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }



    /**
     * Receives one DetailFileData per sheet and turns each into a contenttype "0" entry row that
     * points at the stored file. It then finishes any pending save or report.
     */
    @Override
    public void returnFileData(List<DetailFileData> fileDatas){
         // 导入时走,非导入不走
        Object isImportdata = getModel().getValue("isimportdata");
        LOG.info("returnFileData isImportdata = {} ,fileDatas = {}", isImportdata, fileDatas);
        // A null flag and false both mean "not referenced data"; only then are the detail file
        // rows rewritten. For referenced data the entry rows are left as they are.
        if (Objects.isNull(isImportdata) || ((isImportdata instanceof Boolean) && !((Boolean) isImportdata))) {
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            for (DetailFileData fileData : fileDatas) {
                int sheetOrder = fileData.getSheetOrder();
                // sheetOrder is used as an index into the ordered sheet numbers, so it must lie
                // within 0 to size-1 or List.get throws.
                String sheetNumber = this.getOrderSheetNumbers().get(sheetOrder);
                // Removes the sheet's earlier file rows first, so each sheet keeps one contenttype
                // "0" row. A second file for the same sheet in the same list replaces the first.
                entryEntity.removeIf(entry -> entry.getString("rpttplnum").equals(sheetNumber)
                        && "0".equals(entry.getString("contenttype")));
                String filePath = fileData.getFilePath();
                Integer totalNum = fileData.getTotalNum();
                final DynamicObject fileEntry = entryEntity.addNew();
                fileEntry.set("totalnum", totalNum);
                // endnum is the zero-based last row. A file with totalNum 250 gets endnum 249, and
                // totalNum 0 gives -1. totalNum is unboxed here, so the count must not be null.
                fileEntry.set("endnum", totalNum - 1);
                fileEntry.set("url", filePath);
                fileEntry.set("rpttplnum", sheetNumber);
                fileEntry.set("contenttype", "0");
            }
        }
        // Runs even when no rows were written, so a save or report that was waiting on the range
        // data is always finished here.
        saveOrSubmitOperate();
    }

    /**
     * Dispatches client callbacks by method name. Any name other than the two below, UPDATE_STYLE
     * included, is ignored, and so is an empty name.
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        // 虚滚加载下一页
        if (CallBackEnum.LOAD_NEXT_PAGE.getM().equals(methodName)) {
            // Virtual scrolling asks for the next page of the active sheet. Trace mode is passed
            // as "1" or "0", and isLoadFromDb decides whether rows are read from the database
            // while an import is running or unfinished.
            LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(),
                    param, getOrderSheetNumbers(), getActiveSheetName(), this.isTraceInfo() ? "1" : "0", this.isLoadFromDb());
        } else if (!CallBackEnum.UPDATE_STYLE.getM().equals(methodName)
                && CallBackEnum.GET_COMPRESS_RANGE_JSON.getM().equals(methodName)) {
            // 获取非空压缩数据
            LARGEDETAILRPTSERVICE.writeCompressData(super.getSpreadParam(), param, this, this.getOrderSheetNumbers());
        }
    }



    /**
     * Binding order matters: permission check, active sheet, template JSON, cache, then rendering,
     * locking, spreadsheet commands, labels, and finally a fresh empty-spread subform.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // For pages opened from a message, function and data permissions are checked first. On
        // failure binding stops here, and checkMsgPermission has already shown a confirm whose
        // callback closes the page.
        if (("msg").equals(getView().getFormShowParameter().getCustomParam("from"))) {
            if (!this.checkMsgPermission()) {
                return;
            }
        }
        // 表单赋初值
        if (StringUtils.isEmpty(this.getActiveSheetName())) {
            List<String> orderSheetNumbers = this.getOrderSheetNumbers();
            if (!orderSheetNumbers.isEmpty()) {
                getModel().setValue("sheetcombo", orderSheetNumbers.get(0));
            }
        }
        String selectSheetCombo = (String) getModel().getValue("sheetcombo");
        DynamicObject dataEntity = getModel().getDataEntity();
        // 处理明细变量
        ReportApplicationService.dataRetrival4VariableRetrive(dataEntity);
        // 要先设置好json值
        this.getView().getFormShowParameter().setAppId("soehrr");
        String json = FillTaskHelper.getJson(this.getView());
        // Without template JSON nothing below runs: no spread, no buttons, no labels and no
        // empty-spread subform.
        if (StringUtils.isEmpty(json)) {
            return;
        }

        Long solutionId = (Long) getModel().getValue("solution");
        // 执行单位id
        long exeunitId = ((DynamicObject) getModel().getValue("exeunit")).getLong("id");

        // 处理填报区域
        FillTaskHelper.initEntrySpreadData(this.getView(), solutionId, exeunitId);
        String billStatus = getModel().getValue("billstatus").toString();
        String taskStatus = dataEntity.getString("taskstatus");

        // The workbook JSON reaches the client before the data is cached and the first page is
        // drawn. The locking and ribbon commands below then act on the sheet that
        // setSheetAndButtonShow made active.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);

        // 把数据放到缓存
        FillTaskService.ins().initCacheData(super.getSpreadParam());

        // 设置上一步下一步
        FillTaskHelper.setEnableStep4FillTask(this.getView(), selectSheetCombo, this.getOrderSheetNumbers());


        // 处理样式
        this.setViewElements(solutionId, taskStatus);
        // 设置当前sheet及上一步下一步按钮
        this.setSheetAndButtonShow();

        // 开启虚拟滚动
        SetVirtualModeCommand setVirtualModeCommand = new SetVirtualModeCommand(CallBackEnum.LOAD_NEXT_PAGE.getM());
        setVirtualModeCommand.invokeMethod(super.getSpreadParam());
        // 初始化填报sheet
        LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(),
                null, getOrderSheetNumbers(), getActiveSheetName(), this.isTraceInfo() ? "1" : "0", false);

        // 锁定填报区域和区域表头
        this.judgeLockSheetOrLockSheetHeader();

        //公共接口
        this.invokeSpreadCommands();
        // The approval record area and the flowchart are hidden only for bill status A and F.
        // afterBindData can still hide them again.
        getView().setVisible(!HRStringUtils.equals("A", billStatus) && !HRStringUtils.equals("F", billStatus), "apprrecordflex", "viewflowchart");

        Boolean isInsteadtask = (Boolean) getModel().getValue("isinsteadtask");
        String fillTaskOrgName = "";
        // isinsteadtask is unboxed, so it must be non-null. Proxy tasks show insteadunit's name.
        // Other tasks show the localized orgalias, or exeunit's name when the alias is empty.
        if (isInsteadtask) {
            fillTaskOrgName = getModel().getDataEntity().getDynamicObject("insteadunit").getString("name");
        } else {
            ILocaleString localeString = getModel().getDataEntity().getLocaleString("orgalias");
            if (localeString.isEmpty()) {
                fillTaskOrgName = getModel().getDataEntity().getDynamicObject("exeunit").getString("name");
            } else {
                fillTaskOrgName = localeString.getLocaleValue();
            }

        }

        Label fillTaskOrgNameLabel = this.getControl("filltaskorgname");
        fillTaskOrgNameLabel.setText(fillTaskOrgName);

        //是否开启数据预警按钮控制
        Pair<Boolean,String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
        // The left value of the data-validation system parameter alone decides whether the
        // gzwdatacheck button shows.
        getView().setVisible(datavaliParm.getLeft(),"gzwdatacheck");
        // 关闭已打开的空白sheet页面
        IFormView view = getView().getView(getView().getPageId() + "emptyspread" + getView().getPageCache().get("data"));
        if (view != null) {
            view.close();
            getView().sendFormAction(view);

        }
        // The new subform's page id is pageId + "emptyspread" + the current milliseconds. The same
        // millisecond string is also kept under "data" in the page cache.
        String time = String.valueOf(new Date().getTime());
        getView().getPageCache().put("data" ,time);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_emptyspread");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("empytspread");
        parameter.setPageId(getView().getPageId() + "emptyspread" + time);
        getView().showForm(parameter);

    }

    /**
     * Sets field and button visibility and sheet locking after the data is bound. Every action
     * starts hidden and is switched on only by the branch that matches how the page was opened.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String billStatus = getModel().getDataEntity().getString("billstatus");
        String taskStatus = (String) getModel().getValue("taskstatus");
        // The stop time and stop reason areas belong to task status D only.
        if ("D".equals(taskStatus)) {
            getView().setVisible(Boolean.TRUE,
            "stoptimeflex","stopreasonflex");
        } else {
            getView().setVisible(Boolean.FALSE,
            "stoptimeflex","stopreasonflex");
        }
        // Values written during binding, such as the sheet selector and the "-" placeholders from
        // setViewElements, are not counted as user changes.
        getModel().setDataChanged(false);
        String bizKey = getView().getFormShowParameter().getCustomParam("businessKey");
        Object customParam = getView().getFormShowParameter().getCustomParam("from");
        //设置按钮可见性
        this.getView().setVisible(Boolean.FALSE,"bar_save","report","datacheck",
        "importdata","viewflowchart","rejectrecord","repulsebox","barimport", "maintaindetail",
                "fastautofill", "gzwdatacheck", "unsubmit");

        boolean isViewMode = false;
        // Opened from a workflow business key with bill status not G: view-only, with the
        // flowchart shown and the approval record hidden.
        if (bizKey != null && !HRStringUtils.equals(billStatus, "G")) {
            getView().setVisible(Boolean.FALSE,"apprrecordflex");
            this.lockSheetAndAttach();
            isViewMode = true;
            this.setVisableFromMsg();
        } else if (!Objects.isNull(customParam) && "trace".equals(customParam)) {
            this.lockSheetAndAttach();
            isViewMode = true;
            this.setVisableFromCollView(taskStatus);
            getView().setVisible(Boolean.FALSE,"statusflex");
        } else{
            // Normal opening: task statuses B, D and F lock the sheet and attachments. The button
            // set depends on whether a hatch solution is linked; null and 0 both mean none.
            if ("B".equals(taskStatus) || "D".equals(taskStatus) || "F".equals(taskStatus)) {
                this.lockSheetAndAttach();
                isViewMode = true;
            }
            Long hatchSolutionId = (Long) getModel().getValue("hatchsolution");
            if (hatchSolutionId != null && hatchSolutionId != 0L) {
                this.setVisableHasColltaskView(billStatus,taskStatus);
            } else {
                this.setVisableFromFillTask(billStatus,taskStatus);
            }

        }

        // A mutex held on this task id overrides everything above. The page becomes view-only and
        // every action is hidden, export included.
        DynamicObject[] hasMutex = LockApplicationService.checkHasMutex(this.getView().getEntityId(), Collections.singletonList(getModel().getValue("id")));
        if (!HRArrayUtils.isEmpty(hasMutex)) {
            this.lockSheetAndAttach();
            isViewMode = true;
            this.getView().setVisible(Boolean.FALSE,"bar_save","report","datacheck",
                    "importdata","viewflowchart","rejectrecord","export","barimport",
                    "maintaindetail", "fastautofill", "gzwdatacheck", "unsubmit");
        }

        // 查询当前任务有没有编辑明细数据的Sheet页
        List<String> orderSheetNumbers = this.getOrderSheetNumbers();
        Long fillTaskId = (Long) getModel().getDataEntity().getPkValue();
        // barimport is hidden in view mode and for bill status B or D. Otherwise it shows when at
        // least one sheet is not limited to editing in details; with sheets S1 and S2 where only
        // S2 is detail-only, it shows.
        boolean submitOrApproval = "B".equals(billStatus) || "D".equals(billStatus);
        if (isViewMode || submitOrApproval) {
            getView().setVisible(Boolean.FALSE, "barimport");
        } else {
            boolean anyNotEditOnlyInDetails = orderSheetNumbers.stream()
                    .anyMatch((sheetNumber) -> !DataStrategyService.ins().isEditOnlyInDetails(fillTaskId, sheetNumber));
            getView().setVisible(anyNotEditOnlyInDetails, "barimport");
        }

    }

    /**
     * The previous and next step buttons hand the spread parameters to
     * FillDetailRptCallBackHandler. Other button keys only reach the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("filltaskpreviousstep".equals(key)) {
            FillDetailRptCallBackHandler.previousStep(this.getSpreadParam());
        }
        if ("filltasknextstep".equals(key)) {
            FillDetailRptCallBackHandler.nextStep(this.getSpreadParam());
        }
    }

    /**
     * A change of the sheet selector reloads the new active sheet and reapplies its ribbon buttons
     * and locks. Other properties are ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("sheetcombo".equals(name)) {
            SheetManager sheetManager = super.getSpreadParam().getSheetManager();
            //重新加载SHEET数据
            if (!Objects.isNull(sheetManager)) {
                SetVirtualModeCommand setVirtualModeCommand = new SetVirtualModeCommand(CallBackEnum.LOAD_NEXT_PAGE.getM());
                setVirtualModeCommand.invokeMethod(super.getSpreadParam());
                LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(),
                        null, getOrderSheetNumbers(), getActiveSheetName(), this.isTraceInfo() ? "1" : "0", false);
            }
            this.setSheetAndButtonShow();
            Long taskId = (Long) this.getModel().getDataEntity().getPkValue();
            boolean editOnlyInDetailsForSheet = DataStrategyService.ins().isEditOnlyInDetails(taskId, this.getActiveSheetName());

            // Row insert and delete buttons are offered only when the task is editable, the data
            // is not referenced, the fill area is within the row limit and the sheet is not
            // detail-only. In every other case the view-mode ribbon is hidden.
            if (this.isEdit() && (!this.isImportData()) && (!this.isMoreThanMaxRowNum()) && !editOnlyInDetailsForSheet) {
                this.invokeAddAndDelMethodCommand();
            } else {
                HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
                hideCommand.invokeMethod(this.getSpreadParam());
            }
            // 锁定填报区域和区域表头
            this.judgeLockSheetOrLockSheetHeader();
        }
    }


    /**
     * Handles row insert and delete requests from the spreadsheet toolbar. Both are allowed only
     * on the active sheet's fill area of a detail template.
     */
    @Override
    public void toolBarAskExecute(SpreadCBackParam backParam) {
        super.toolBarAskExecute(backParam);
        // The payload type selects the action: a List means delete rows, and a Map means insert
        // rows with a "count" entry.
        Object spreadParam = backParam.getSpreadParam();
        AreaSettingDto fillOrTotalArea = this.getAreaSettingDto();
        // When the active sheet has no fill or total area, or no sheet manager exists, nothing is
        // changed and a tip is shown.
        if (Objects.isNull(fillOrTotalArea)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
            return;
        }
        RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
        try {
            if (spreadParam instanceof List) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可删除行。", "FillTaskListPlugin_22", "sihc-soehrr-formplugin"));
                    return;
                }
                // Deleting is refused when the fill area spans more rows than the system's allowed
                // maximum. Inserting is not subject to this check.
                if (this.isMoreThanMaxRowNum()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前填报区超过%s行，不可操作。", "FillTaskListPlugin_28", "sihc-soehrr-formplugin"),
                            SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow()));
                    return;
                }
                backParam.setMethodName(AskExecuteEnum.DELETE_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(backParam, super.getSpreadParam(), this);
            } else if (spreadParam instanceof Map) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可插入行。", "FillTaskListPlugin_21", "sihc-soehrr-formplugin"));
                    return;
                }
                LinkedHashMap param = (LinkedHashMap) spreadParam;
                // count is cast to Integer and unboxed, so a missing count throws and ends in the
                // catch below. Counts of 1000 and above are rejected.
                Integer count = (Integer) param.get("count");
                if (count.intValue() >= 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("单次增行最大值999。", "FillTaskListPlugin_12", "sihc-soehrr-formplugin"));
                    return;
                }
                backParam.setMethodName(AskExecuteEnum.INSERT_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(backParam, super.getSpreadParam(), this);
                // After an insert, the page cache records "1" under the plugin name plus the
                // sheet's index; for the third ordered sheet the key is pluginName_2.
                int index = this.getOrderSheetNumbers().indexOf(this.getActiveSheetName());
                this.getView().getPageCache().put(this.getPluginName() + "_" + index, "1");
            }
            // 锁定填报区域和区域表头
            this.judgeLockSheetOrLockSheetHeader();
        } catch (Exception e) {
            LOG.info("toolBarAskExecute exception {}", e);
            this.getView().showTipNotification(ResManager.loadKDString("操作转换异常，请联系管理员。", "FillTaskListPlugin_13", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * Checks permissions and states before each operation, and cancels with a tip when they fail.
     * Save and report also start the client range-value request that ends in saveOrSubmitOperate.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // Pages opened from the fill task trace list pass skipCheckDataPermission as "true" to the
        // operation.
        if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
        String operateKey = operate.getOperateKey();
        // The operate key is mapped to a permission item and checked on soehrr_filltask with the
        // page's check-right app id. On denial, the right side of the pair is placed into the
        // message.
        String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey(operateKey);
        // 校验操作权限，无权限时提示
        Pair<Boolean, String> permission =
                PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId, this.getView().getFormShowParameter().getCheckRightAppId());
        if (!permission.getKey()) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25", "sihc-soehrr-formplugin"),
                    permission.getRight()));

            args.setCancel(true);
            return;
        }

        Boolean isFastAutoFill = (Boolean) getModel().getValue("isfastautofill");
        // The fastautofill page-cache flag is set when fast fill starts in confirmCallBack. While
        // it is non-empty, every operation except rejectrecord is cancelled.
        String fastFlg = getPageCache().get("fastautofill");
        if (!HRStringUtils.isEmpty(fastFlg) && !"rejectrecord".equals(operateKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("快速填数中，请稍后操作。", "FillTaskListPlugin_37", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }

        // While the database import flag is not yet successful, the listed save, report, import,
        // export and data-check keys are cancelled before any state is read.
        if (!this.isImportSuccessFormDb() && ("bar_save".equals(operateKey) || "report".equals(operateKey) || "beforereport".equals(operateKey) || "importdata".equals(operateKey)
                || "export".equals(operateKey) || "exportdonothing".equals(operateKey) || "importexcel".equals(operateKey) || "gzwdatacheck".equals(operateKey))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }

        // Statuses are read again from the stored task rather than the form model, so the checks
        // below use the database state.
        long fillTaskId = this.getModel().getDataEntity().getLong("id");
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
        String billStatus = fillTask.getString("billstatus");
        String taskStatus = fillTask.getString("taskstatus");
        // isEdit is true for bill status A, G or F, the statuses whose messages allow saving,
        // reporting, importing and fast fill.
        boolean isEdit = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G") || HRStringUtils.equals(billStatus, "F");

        // Save outside trace mode needs isEdit, and save in trace mode needs stored task status B.
        // The operation is not cancelled on the success path, and the cached method name tells
        // saveOrSubmitOperate to save once the range data returns.
        if (HRStringUtils.equals(operateKey, "save")) {
            if (!this.isTraceInfo() && !isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。", "FillTaskListPlugin_19", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            if (this.isTraceInfo() && !HRStringUtils.equals(taskStatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许保存。", "FillTaskListPlugin_23", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            } else {
                this.getPageCache().put("callbackMethodName", CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM());
                this.getView().showLoading(ResManager.getLocaleString("数据正在处理中","FillTaskListPlugin_32", "sihc-soehrr-formplugin"));
                this.invokeGetRangeValuesCommand();
            }
        } else if (HRStringUtils.equals(operateKey, "beforereport")) {
            // 判断快速填数后明细数据是否发生改动
            boolean isModifyAfterFill = FILL_TASK_QUERY_SERVICE.queryIsmodifyafterfill(this.getModel().getValue("id"));
            // 判断子填报任务是否都上报
            List<String> fillExeunitNames = FILL_TASK_QUERY_SERVICE.queryNoSummitOfHatchSolution(fillTaskId);
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            } else {
                String fastFillStatus = fillTask.getString("fastfillstatus");
                long hatchsolution = fillTask.getLong("hatchsolution");
                // Fast fill is required before reporting in two cases: the task has fast fill on,
                // no hatch solution, and fast-fill status C; or the details changed after the last
                // fill.
                if (isFastAutoFill && fastFillStatus.equals("C") && hatchsolution == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在明细数据，请进行“快速填数”后再进行上报。", "FillTaskPlugin_10", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (isFastAutoFill && isModifyAfterFill && hatchsolution == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测到明细数据变更，请先“快速填数”后再进行上报。", "FillTaskPlugin_6", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                Long hatchSolution = fillTask.getLong("hatchsolution");
                List<Long> fillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId);
                // For a task with a hatch solution that appears in its own last-stage quoted list,
                // reporting is blocked until summary data is referenced.
                if (!hatchSolution.equals(0L) && fillTaskIds.contains(fillTaskId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先引用汇总数据，再进行“上报”。", "FillTaskPlugin_11", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }


                // 判断子填报任务是否都上报
                if (!fillExeunitNames.isEmpty()) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("%s还未完成填报，确定继续上报？", "FillTaskPlugin_9", "sihc-soehrr-formplugin"),
                                    String.join("、", fillExeunitNames)),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("queryNoSummitOfHatchSolution"));
                    args.setCancel(true);
                } else {
                    // The method name is cached before the import check below. On success the
                    // loading mask shows and the range values are requested.
                    this.getPageCache().put("callbackMethodName", CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
                    if (!this.isImportSuccessFormDb()) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin"));
                        args.setCancel(true);
                        return;
                    } else {
                        this.getView().showLoading(ResManager.getLocaleString("数据正在处理中","FillTaskListPlugin_32", "sihc-soehrr-formplugin"));
                        this.invokeGetRangeValuesCommand();
                    }
                }
            }
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("importandcoverdata".equals(operateKey)) {
            // 仅"暂存、待重新提交、待重新上报"的单据允许引用数据
            if (!"A".equals(billStatus) && !"G".equals(billStatus) && !"F".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的单据允许引用数据。", "FillTaskListPlugin_20", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("repulsebox".equals(operateKey)) {
            if (this.isTraceInfo() && !"B".equals(fillTask.getString("taskstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许“打回”。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("importexcel".equals(operateKey)) {
            // A wrong status cancels without returning, so for referenced data the second check
            // below can add its own tip as well.
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。", "FillTaskListPlugin_31", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            if (this.isImportData()) {
                this.getView().showTipNotification(ResManager.loadKDString("“引用数据”的报表不支持导入，如需调整，请调整汇总报表后重新“引用数据”。", "FillTaskListPlugin_29", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("export".equals(operateKey)) {
            if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("gendetailtestdata".equals(operateKey)) {
            // Generates test detail data for the active sheet and returns without cancelling the
            // operation.
            LARGEDETAILRPTSERVICE.genDetailTestData(super.getSpreadParam(), getOrderSheetNumbers(), getActiveSheetName());
            return;
        } else if ("maintaindetail".equals(operateKey)) {
            // Opens the maintain detail form before the operation itself proceeds.
            this.showMaintainDetailForm();
        } else if ("unsubmit".equals(operateKey)) {
            // Unsubmit is allowed only for bill status B or D.
            if (!"B".equals(billStatus) && !"D".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已提交”、“审批中”的填报任务允许撤销。", "FillTaskListPlugin_44", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("fastautofill".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许快速填数。", "FillTaskListPlugin_41", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            // 查询快速填数状态
            DynamicObject fillStatus = FILL_TASK_QUERY_SERVICE.queryFastFillStatus(fillTaskId);
            String fillStatusString = fillStatus.getString("fastfillstatus");

            // Fast-fill status C or D means detail data exists, and the user is asked to confirm
            // overwriting the cells; the operation is cancelled and resumes in confirmCallBack.
            // Any other status shows a tip and cancels as well.
            if (!"C".equals(fillStatusString) && !"D".equals(fillStatusString)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。", "FillTaskPlugin_8", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("将按照已有明细数据覆盖填充单元格，确认继续？", "FillTaskPlugin_5", "sihc-soehrr-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fastautofill", this));
                args.setCancel(true);
            }
        }
    }

    /**
     * Finishes operations that succeeded. A null or failed result is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            if ("repulsebox".equals(operateKey)) {
                FillDetailRptCallBackHandler.afterGetJsonToRepulse(this.getSpreadParam(), this);
            } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                operationResult.setShowMessage(false);
                SheetManager sheetManager = super.getSheetData();
                List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
                ReportService reportService = new ReportService();
                reportService.updateFillAreaWhenFillTask(dataTableManagers, this.getPkId());
                String gzwDataCHeck = this.getPageCache().get("gzwdatacheck");
                this.getPageCache().remove("gzwdatacheck");
                // Submit refreshes the page and reports success. Save shows its message only when
                // the gzwdatacheck flag read above was not "gzwdatacheck".
                if ("submit".equals(operateKey)) {
                    this.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("上报成功。", "FillDetailRptPlugin_1", "sihc-soehrr-formplugin"));
                } else if (!HRStringUtils.equals(gzwDataCHeck, "gzwdatacheck")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FillDetailRptPlugin_0", "sihc-soehrr-formplugin"));
                }
            } else if (HRStringUtils.equals("importexcel", operateKey) && operationResult.isSuccess()) {
                // Opens the Excel import dialog as a modal with the task id, spread key and page
                // number. Its close returns through closedCallBack under afterimportexcel.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soehrr_importexcel");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                long fillTaskId = this.getModel().getDataEntity().getLong("id");
                parameter.getCustomParams().put("filltaskid", String.valueOf(fillTaskId));
                parameter.getCustomParams().put("spreadkey", this.getSpreadKey());
                parameter.getCustomParams().put("pagenumber", "soehrr_filltask");
                parameter.setCloseCallBack(new CloseCallBack(this, "afterimportexcel"));
                // The file name is the task name, "_" and the current date as yyyyMMdd
                // (BASIC_ISO_DATE), so a task named Q gives Q_ followed by eight digits.
                String fileName = String.join("_", ((String) this.getModel().getValue("name")),
                        LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
                parameter.getCustomParams().put("fileName", fileName);

                this.getView().showForm(parameter);
            } else if (HRStringUtils.equals("exportdonothing", operateKey) && operationResult.isSuccess()) {
                String json = FillTaskHelper.getJson(this.getView());
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                long fillTaskId = this.getModel().getDataEntity().getLong("id");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_filltask");
                QFilter idFilter = new QFilter("id", "=", fillTaskId);
                // Reloads the stored task so the export uses the saved detail file rows rather
                // than the form's copy.
                DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
                DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("entryentity");
                // 以sheet的编码为key，填报区域的dy集合为value
                Map<String, List<DynamicObject>> detilFiles = entryEntity.stream()
                        .filter(entry -> "0".equals(entry.getString("contenttype")))
                        .collect(Collectors.groupingBy(entry -> entry.getString("rpttplnum")));

                String fileName = String.join("_", ((String) this.getModel().getValue("name")),
                        LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
                REPORT_EXPORT_EXCEL_SERVICE.exportExcel(json, detilFiles, super.getSpreadParam(), this.getView(), fileName, this.getSpreadKey());
            }else if ("importandcoverdata".equals(operateKey)) {
                this.openSumReportForm();
            } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
                this.rejectRecord();
            } else if ("unsubmit".equals(operateKey)) {
                this.refresh();
            }
        }
    }

    /**
     * Adds the active sheet's display name as the "description" of every uploaded file. Each URL
     * entry must be a LinkedHashMap for the cast to succeed.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Arrays.stream(urls).forEach((url) -> {
            ((LinkedHashMap) url).put("description", this.getActiveSheetNameDesc());
        });
        evt.setUrls(urls);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Missing fields are skipped on close, and the page-state properties in UN_CHANGED_PROPS
        // are passed to setBizChanged.
        super.beforeClosed(e);
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);

        // 判断是否有维护明细数据界面，有关闭该界面
        String mainTainDetailId = this.getView().getPageCache().get("maintaindetail");
        // If the maintain-detail page opened by this task is still open, closing is cancelled and
        // confirmed first. On Yes, confirmCallBack calls FillTaskHelper.closeFillTaskPage.
        if (HRStringUtils.isNotEmpty(mainTainDetailId)) {
            IFormView mainTainDetailView = this.getView().getView(mainTainDetailId);
            if (Objects.nonNull(mainTainDetailView)) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("将同步关闭该任务打开的“维护明细数据”界面，确认继续？", "FillTaskPlugin_12", "sihc-soehrr-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("maintaindetail", this));
            }
        }
    }

    /**
     * Handles child forms returning: repulse, summary report selection, Excel import and fast
     * fill, the last one keyed by the plugin name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (HRStringUtils.equals("repulsebox", closedCallBackEvent.getActionId())) {
            this.refresh();
        } else if (returnData != null && HRStringUtils.equals("soehrr_sumreports", closedCallBackEvent.getActionId())) {
            // Stores the first selected summary report's primary key as a custom parameter and
            // caches the show parameter, so it survives until the importdata confirm is answered.
            this.getView().getFormShowParameter()
                    .setCustomParam("soehrr_sumreports", ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0]);
            this.getView().cacheFormShowParameter();
            this.getView().showConfirm(ResManager.loadKDString("引用汇总数据后，将覆盖当前填报的数据，确认继续？", "FillTaskPlugin_3", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdata"));
        } else if (returnData instanceof Map && HRStringUtils.equals("afterimportexcel", closedCallBackEvent.getActionId())) {
            Map<String, Integer> sheetRowCounts = (Map<String, Integer>) returnData;
            SheetManager sheetManager = this.getSheetData();
            List<String> orderSheetNumbers = this.getOrderSheetNumbers();
            for (String sheetNumber : orderSheetNumbers) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(sheetNumber);
                AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
                // Sheets with no fill area, or with a count that is 0 or missing, keep their area
                // unchanged.
                if (Objects.isNull(fillOrTotalArea) || sheetRowCounts.getOrDefault(sheetNumber, 0) == 0) {
                    continue;
                }
                SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
                // A fill area spanning 10 rows with a returned count of 250 gets spanRow 250. Its
                // area point is then rebuilt from the selector and saved for that sheet.
                int newSpanRow = sheetRowCounts.getOrDefault(sheetNumber, spreadSelector.getSpanRow());
                spreadSelector.setSpanRow(newSpanRow == 0 ? spreadSelector.getSpanRow() : newSpanRow);
                fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
                ReportService.ins().updateFillAreaWhenFillTask(fillOrTotalArea.getAreaPoint(), this.getPkId(), sheetNumber);
            }
            // Marks the import in the page cache. isImportSuccessFormDb removes the marker once
            // the database reports success.
            this.getPageCache().put("isImportSuccessFormDb", "isImportSuccessFormDb");
            sheetManager.setSheetCache(this.getView());
            importExcelUpdateView();
        } else if (HRStringUtils.equals(this.getPluginName(), closedCallBackEvent.getActionId())) {
            long pkId = (long) this.getModel().getValue("id");
            FillTaskHelper.callBackForFastFill(super.getSpreadParam(), this.getOrderSheetNumbers(), pkId, returnData);
            importExcelUpdateView();
        }
    }

    /**
     * Resumes actions that waited on a confirm dialog. Every branch except the permission one
     * needs a Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(callBackId)) {
            this.getView().invokeOperation("submit");
        } else if (MessageBoxResult.Yes.equals(result) && "importdata".equals(callBackId)) {
            // 校验引用数据权限
            String appId = getView().getFormShowParameter().getCheckRightAppId();
            boolean hasPerm =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soehrr_filltask", "439PM5=G0R3=");
            if (hasPerm) {
                LARGEDETAILRPTSERVICE.beforePageRefresh(this.getView(), this.getOrderSheetNumbers());
                FillDetailRptCallBackHandler.fillTaskImportData(this.getSpreadParam());
                this.refresh();
                // 引用数据后，锁定页面
                this.lockAllSheet();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“引用数据”权限，请联系管理员。", "FillTaskListPlugin_24", "sihc-soehrr-formplugin"));
            }

        } else if (MessageBoxResult.Yes.equals(result) && "fastautofill".equals(callBackId)) {
            // Collects the current range values with no callback method name set, so when they
            // return saveOrSubmitOperate only hides the loading mask unless an earlier name is
            // still cached.
            this.invokeGetRangeValuesCommand();
            this.getModel().setValue("ismaintaindetail", Boolean.FALSE);
            // This flag makes beforeDoOperation refuse every operation except rejectrecord.
            this.getView().getPageCache().put("fastautofill", "true");
            List<UserInputRecordDto> allEnableByEntityId =
                    this.getSpreadParam().getSheetManager().getInvoker().getAllEnableByEntityId("soehrr_fillbyuserinput");
            // Marks every enabled user-input record of soehrr_fillbyuserinput for deletion before
            // fast fill is dispatched.
            allEnableByEntityId.stream().forEach(dto -> dto.setOperate(OperateEnum.DELETE));

            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            FillTaskHelper.dispatchFastFill(params, this.getView(), this, this.getSpreadParam());
        } else if (MessageBoxResult.Yes.equals(result) && "queryNoSummitOfHatchSolution".equals(callBackId)) {
            // Reports despite unreported child units. The same setup as the report path runs,
            // without the import-status check.
            this.getPageCache().put("callbackMethodName", CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
            this.getView().showLoading(ResManager.getLocaleString("数据正在处理中","FillTaskListPlugin_32", "sihc-soehrr-formplugin"));
            this.invokeGetRangeValuesCommand();
        } else if (MessageBoxResult.Yes.equals(result) && "maintaindetail".equals(callBackId)) {
            FillTaskHelper.closeFillTaskPage(this.getView());
        }
        // The permission-denied confirm has only OK, so the page is closed whatever the result.
        if ("msg_no_permission".equals(callBackId)) {
            getView().close();
        }
    }

    /**
     * Builds the client request for fill-area values of every sheet within the row limit. When
     * none qualifies, it saves or submits at once.
     */
    private void invokeGetRangeValuesCommand() {
        Map<Integer, SpreadSelector> selectors = Maps.newHashMapWithExpectedSize(16);
        Map<Integer, Integer> originSpanRowMap = Maps.newHashMapWithExpectedSize(16);
        List<String> orderSheetNumbers = this.getOrderSheetNumbers();
        SheetManager sheetManager = super.getSheetData();
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        // Each data table whose fill or total area exists gives one selector keyed by its
        // template's index in the ordered sheet list. With sheets S1, S2 and S3 where S2 exceeds
        // the row limit, the keys are 0 and 2. A template missing from the list gets key -1.
        dataTableManagers.stream().map(dataTableManager -> RepCacheService.ins().getFillOrTotalArea(dataTableManager.getInvoker())).filter(Objects::nonNull).forEach(fillOrTotalArea -> {
            String rptTplNumber = fillOrTotalArea.getRptTplNumber();
            boolean moreThanMaxRowNum = this.isMoreThanMaxRowNum(rptTplNumber);
            if (!moreThanMaxRowNum) {
                int idx = orderSheetNumbers.indexOf(rptTplNumber);
                selectors.put(idx, fillOrTotalArea.convert2Selector());
                String originAreaPoint = fillOrTotalArea.getOriginAreaPoint();
                // The original span row is recorded only for areas that carry an original area
                // point, so the service can compare it with the current span.
                if (HRStringUtils.isNotEmpty(originAreaPoint)) {
                    originSpanRowMap.put(idx, new SpreadSelector(originAreaPoint).getSpanRow());
                }
            }
        });

        // With every sheet over the limit or without an area, nothing is requested from the client
        // and the cached save or submit runs directly.
        if (selectors.isEmpty()) {
            this.saveOrSubmitOperate();
        } else {
            LARGEDETAILRPTSERVICE.beforeGetRangeCommand(selectors, originSpanRowMap, this.getView());
            GetRangeValuesCommand getRangeValuesCommand = new GetRangeValuesCommand(selectors);
            getRangeValuesCommand.invokeMethod(super.getSpreadParam());
        }
    }

    /**
     * Lets the user pick a summary report of the linked collect task to reference. Only reports
     * with sumstatus "0" and non-empty importreportdata count.
     */
    private void openSumReportForm() {
        Long hatchSolution = (Long) this.getModel().getValue("hatchsolution");
        DynamicObject[] summaryReportByCollectTask = SUMMARY_REPORT_QUERY_HELPER.querySummaryReportByCollectTask(hatchSolution);
        // Shows a tip when the collect task has no summary report, and another when none of its
        // reports can be referenced.
        if (ArrayUtils.isEmpty(summaryReportByCollectTask)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin"));
        } else {
            List<DynamicObject> importReportDataList =
                    Arrays.stream(summaryReportByCollectTask).filter(report -> StringUtils.equals("0", report.getString("sumstatus")) && StringUtils.isNotEmpty(report.getString("importreportdata")))
                            .collect(Collectors.toList());

            if (importReportDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可引用的汇总数据。", "FillTaskListPlugin_18", "sihc-soehrr-formplugin"));
                return;
            } else {
                // Opens the soehrr_sumreports list as a modal. Its filter repeats the rule on the
                // server side: same collect task, sumstatus "0", and importreportdata neither null
                // nor a single space.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soehrr_sumreports", false);
                listShowParameter.setCaption(ResManager.loadKDString("引用数据", "FillTaskListPlugin_16", "sihc-soehrr-formplugin"));
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 仅显示当前任务下汇总状态为0且有引用数据的汇总报表
                listShowParameter.getListFilterParameter()
                        .setFilter(new QFilter("collecttask", "=", hatchSolution).and("sumstatus", "=", "0").and("importreportdata", "is not null", null).and("importreportdata", "!=", " "));
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "soehrr_sumreports"));
                listShowParameter.setCustomParam("collectTaskId",this.getModel().getValue("hatchsolution"));
                listShowParameter.setCustomParam("type","f7");
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * Opens the repulse record box for this task id, or shows a tip when the task has never been
     * repulsed.
     */
    private void rejectRecord() {
        Long fillTaskId = getModel().getDataEntity(true).getLong("id");
        DynamicObject[] records = RepulseRecordQueryService.getByTaskId(Collections.singletonList(fillTaskId));
        if (records.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无打回记录。", "FillTaskPlugin_0", "sihc-soehrr-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_repulserecordbox");
        formShowParameter.setCustomParam("records", fillTaskId);
        this.getView().showForm(formShowParameter);
    }



    /**
     * Disables the attachment panel and locks the active sheet only. Other sheets are locked when
     * they become active.
     */
    private void lockSheetAndAttach() {
        this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        // 锁定当前sheet页
        this.handleCurrentSheet(this.getCurrentSiIndex(), true);
    }

    /**
     * 锁定区域或sheet表头
     */
    private void judgeLockSheetOrLockSheetHeader() {
        if (!this.isEdit()) {
            this.lockSheetAndAttach();
            return;
        }

        AreaSettingDto fillOrTotalArea = this.getAreaSettingDto();
        if (!Objects.isNull(fillOrTotalArea)) {
            SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
            int spanRow = spreadSelector.getSpanRow();
            int currentSiIndex = this.getCurrentSiIndex();
            // 引用数据锁定整个sheet
            Boolean isimportdata = (Boolean) getModel().getValue("isimportdata");
            // isimportdata is unboxed, so it must be non-null. Referenced data locks every sheet,
            // not only the active one.
            if (isimportdata) {
                this.lockAllSheet();
            } else if (spanRow <= SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow()) {
                Long taskId = (Long) this.getModel().getDataEntity().getPkValue();
                // 仅可在明细中编辑时锁定整个sheet
                boolean editOnlyInDetails = DataStrategyService.ins().isEditOnlyInDetails(taskId, this.getActiveSheetName());

                // Passing false unlocks and unprotects the whole sheet first. The header lock that
                // follows then leaves only the title rows fixed.
                this.handleCurrentSheet(currentSiIndex, editOnlyInDetails);
                if (!editOnlyInDetails) {
                    this.handleLockSheetHeader(currentSiIndex, spreadSelector);
                }
            } else {
                this.handleCurrentSheet(currentSiIndex, true);
            }
        }
    }

    /**
     * Returns 0 when no sheet is active, and -1 when the active sheet is not in the ordered list.
     */
    private int getCurrentSiIndex() {
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        String activeSheetName = this.getActiveSheetName();
        int currentSi = 0;
        if (StringUtils.isNotEmpty(activeSheetName)) {
            currentSi = orderSheetNames.indexOf(activeSheetName);
        }
        return currentSi;
    }

    /**
     * Sends two client calls for sheet index currentSi: the sheet's default locked style and its
     * isProtected option. Passing false clears both.
     */
    private void handleCurrentSheet(int currentSi, boolean isLock) {
        Map<String, Object> setSheetDefaultStyleMap = Maps.newHashMapWithExpectedSize(2);
        setSheetDefaultStyleMap.put("si", currentSi);
        setSheetDefaultStyleMap.put("style", Collections.singletonMap("locked", isLock));
        SpreadClientInvoker.invokeMethod(this.getCliViProxy(), "setSheetDefaultStyle", this.getSpreadKey(), setSheetDefaultStyleMap);
        Map<String, Object> setWorksheetOptionsMap = Maps.newHashMapWithExpectedSize(2);
        setWorksheetOptionsMap.put("si", currentSi);
        setWorksheetOptionsMap.put("options", Collections.singletonMap("isProtected", isLock));
        SpreadClientInvoker.invokeSetWorksheetOptions(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonList(setWorksheetOptionsMap));
    }

    /**
     * Locks the title block in front of the fill area. The selector arguments are 0, 0, startRow -
     * 1 and startCol + spanCol - 1; an area starting at row 3, column 1 and spanning 4 columns
     * gives 0, 0, 2, 4.
     */
    private void handleLockSheetHeader(int index, SpreadSelector spreadSelector) {
        Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
        lockRangeMap.put("si", index);
        SpreadSelector titleSpreadSelector = new SpreadSelector(0, 0, spreadSelector.getStartRow() - 1, spreadSelector.getStartCol() + spreadSelector.getSpanCol() - 1);
        Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(titleSpreadSelector);
        lockRangeMap.put("selections", Collections.singletonList(rangeMap));
        SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
    }

    /**
     * Locks sheets 0 to n-1 one by one. An empty sheet list locks nothing.
     */
    private void lockAllSheet() {
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
                .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        for (Integer indexNum : indexNums) {
            this.handleCurrentSheet(indexNum, true);
        }
    }

    private void setVisableFromMsg() {
        this.getView().setVisible(Boolean.TRUE, "viewflowchart");
    }

    /**
     * Buttons for a task linked to a hatch solution. Editing buttons appear for task A with bill A
     * or G, and for task C with bill F or G; bill G also shows the flowchart. Bill B or D adds
     * unsubmit. Task D counts only once a report time exists.
     */
    private void setVisableHasColltaskView(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        if ("A".equals(taskStatus)) {
            if ("A".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata",
                        "rejectrecord", "export", "barimport");
                // The data-check button shows only when the sheets include the template that needs
                // checking and data validation is on.
                this.getView().setVisible(this.isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata","rejectrecord", "viewflowchart", "export", "barimport");
                this.getView().setVisible(this.isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export", "unsubmit");
            }
        } else if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        } else if ("C".equals(taskStatus)) {
            if ("F".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata",
                        "rejectrecord", "export", "barimport");
                this.getView().setVisible(this.isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata", "rejectrecord",
                        "export", "viewflowchart", "barimport");
                this.getView().setVisible(this.isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export", "unsubmit");
            } else {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
            }
        } else if ("D".equals(taskStatus) && !Objects.isNull(getModel().getValue("reporttime"))) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        } else if ("F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        }
    }

    /**
     * Trace view from a collect task: a reported task (B) can be saved, repulsed or exported, and
     * statuses C, D and F can only be exported.
     */
    private void setVisableFromCollView(String taskStatus) {
        if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "repulsebox", "export");
        } else if ("C".equals(taskStatus) || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "export");
        }
    }

    /**
     * 根据任务状态和单据状态显示按钮
     */
    private void setVisableFromFillTask(String billStatus, String taskStatus) {
        // 单据状态
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        // Reached from afterBindData only when hatchsolution is null or 0. The three tests are
        // independent, so task A with bill B gets both the view buttons and unsubmit.
        if (("A".equals(taskStatus) && submitOrApprovalStatus)
                || ("B".equals(taskStatus) && "C".equals(billStatus))
                || ("C".equals(taskStatus) && submitOrApprovalStatus)
                || ("D".equals(taskStatus))
                || ("F".equals(taskStatus))) {

            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        }
        if (("A".equals(taskStatus) && ("A".equals(billStatus) || "G".equals(billStatus)))
                || ("C".equals(taskStatus) && ("F".equals(billStatus) || "G".equals(billStatus)))) {

            this.getView().setVisible(Boolean.TRUE,
                    "bar_save", "report", "datacheck", "rejectrecord", "export", "barimport");
            this.getView().setVisible(this.isContainsXcNeedCheckSheet(), "gzwdatacheck");
            // Among the editable combinations, only bill status G shows the flowchart.
            this.getView().setVisible("G".equals(billStatus), "viewflowchart");
            Long hatchsolution = (Long) this.getModel().getValue("hatchsolution");
            Boolean isFastAutoFill = (Boolean) this.getModel().getValue("isfastautofill");
            // The maintain-detail and fast-fill buttons follow isfastautofill. With hatchsolution
            // 0, importdata stays hidden.
            this.getView().setVisible(isFastAutoFill, "maintaindetail", "fastautofill");
            this.getView().setVisible(hatchsolution != 0L, "importdata");
            this.getView().setVisible(isFastAutoFill, "maintaindetail", "fastautofill");


        }
        if (("A".equals(taskStatus) || "C".equals(taskStatus)) && submitOrApprovalStatus) {
            this.getView().setVisible(Boolean.TRUE, "unsubmit");
        }
    }

    /**
     * Sends the spreadsheet setup commands in two batches. The first un-hides the view-mode
     * ribbon, and the second applies workbook options, button visibility and the ribbon variant
     * for the sheet.
     */
    private void invokeSpreadCommands() {
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand = new SetWorkbookOptions4FillTaskCommand(Boolean.FALSE);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        HideRbForConfigCommand showCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
        showCommand.setHide(false);
        SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(showCommand)).call();
        // 可编辑明细时显示不带备注的编辑按钮
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
        boolean editOnlyInDetailsForCmd = DataStrategyService.ins().isEditOnlyInDetails((Long) this.getModel().getDataEntity().getPkValue(), this.getActiveSheetName());
        // The same four conditions as in propertyChanged choose the edit ribbon without comments.
        // Otherwise the view-mode ribbon is hidden again.
        if (this.isEdit() && (!this.isImportData()) && (!this.isMoreThanMaxRowNum()) && !editOnlyInDetailsForCmd) {
            hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        }

        // The close-toolbar command is left out only when the system parameter says the toolbar is
        // displayed.
        if (new SystemParamExternalService().isDislayToolbar(false)) {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(setGCParamsCommand, setWorkbookOptionsCommand, setBtnVisCommand, hideCommand)).call();
        } else {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand, setBtnVisCommand, hideCommand)).call();
        }
        SpreadClientInvoker.invokeRegistShortcutKey(super.getSpreadParam().getProxy(), super.getSpreadParam().getSpreadKey(), null, "X", true, false, false);
    }

    /**
     * Fills the header labels: distributing unit, fill cycle, collect task attachment count, last
     * report time and stop details. Empty description and stop reason are replaced with "-".
     */
    private void setViewElements(Long solutionId, String taskStatus) {
        DynamicObject disunit = (DynamicObject) getModel().getValue("disunit");
        if (!HRObjectUtils.isEmpty(disunit)) {
            Label orglable = this.getView().getControl("orglable");
            orglable.setText(disunit.getString("name"));
        }

        // Task status D hides the fill cycle. Otherwise the cycle label is filled only when both
        // start and end times exist.
        if (!"D".equals(taskStatus)) {
            Date startTime = (Date) getModel().getValue("starttime");
            Date endTime = (Date) getModel().getValue("endtime");
            if (!Objects.isNull(startTime) && !Objects.isNull(endTime)) {
                Label filltaskcycle = this.getView().getControl("filltaskcycle");
                filltaskcycle.setText(SIMPLE_DATE_FORMAT.format(startTime) + "-" + SIMPLE_DATE_FORMAT.format(endTime));
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "fillcycleflex");
        }

        // The attachment count comes from the collect task (solutionId), not from this fill task.
        // The area is hidden when the collect task has no attachments.
        List<Map<String, Object>> collectTaskAttachments = AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!collectTaskAttachments.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "attachmentflex");
            Label attachmentNumAp = this.getView().getControl("attachmentnum");
            attachmentNumAp.setText(String.valueOf(collectTaskAttachments.size()));
        } else {
            this.getView().setVisible(Boolean.FALSE, "attachmentflex");
        }

        Label updateTimeAp = this.getView().getControl("updatetimeap");
        Object lasrRdTime = getModel().getValue("lastrdtime");
        if (!Objects.isNull(lasrRdTime) && lasrRdTime instanceof Date) {
            updateTimeAp.setText(SIMPLE_DATETIME_FORMAT.format((Date) lasrRdTime));
        } else {
            updateTimeAp.setText("-");
        }

        if ("D".equals(taskStatus)) {
            Label stopTimeAp = this.getView().getControl("stoptimeap");
            Object stopTime = getModel().getValue("stoptime");
            if (!Objects.isNull(stopTime) && stopTime instanceof Date) {
                stopTimeAp.setText(ISO_DATE_FORMAT.format((Date) stopTime));
            } else {
                stopTimeAp.setText("-");
            }
        }

        Object desc = getModel().getValue("desc");
        if (Objects.isNull(desc) || desc instanceof String && HRStringUtils.isEmpty((String) desc)) {
            // Writing "-" into the model marks the data as changed. afterBindData clears that flag
            // again.
            this.getModel().setValue("desc", "-");
        }
        if ("D".equals(taskStatus)) {
            Object stopReason = getModel().getValue("stopreason");
            if (Objects.isNull(stopReason) || stopReason instanceof String && HRStringUtils.isEmpty((String) stopReason)) {
                this.getModel().setValue("stopreason", "-");
            }
        }
        // The legend is loaded only while the page cache has no "legend" entry.
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }
    }

    /**
     * Makes the active sheet current on the server side and in the client, refreshes its labels,
     * and enables the step buttons by position.
     */
    private void setSheetAndButtonShow() {
        String activeSheetName = this.getActiveSheetName();
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        int index = 0;
        // The index stays 0 when the active sheet is not found. A sheet number listed twice
        // resolves to its last position.
        for (int i = 0; i < orderSheetNames.size(); i++) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }
        SheetManager sheetManager = this.getSheetData();
        if (Objects.nonNull(sheetManager)) {
            // The selection is written back to the page cache, so later reads of the sheet data
            // use the new sheet.
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }
        this.showOrHiddenLabel(activeSheetName, index);
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());

        // With one sheet or none, both step buttons and the selector are disabled. With three
        // sheets at index 2, previous is enabled and next is disabled.
        if (orderSheetNames.size() <= 1) {
            this.getView().setEnable(Boolean.FALSE, "filltaskpreviousstep");
            this.getView().setEnable(Boolean.FALSE, "filltasknextstep");
            this.getView().setEnable(Boolean.FALSE, "sheetcombo");
        } else {
            this.getView().setEnable(Boolean.TRUE, "sheetcombo");
            if (index == 0) {
                this.getView().setEnable(Boolean.FALSE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.TRUE, "filltasknextstep");
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(Boolean.TRUE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.FALSE, "filltasknextstep");
            } else {
                this.getView().setEnable(Boolean.TRUE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.TRUE, "filltasknextstep");
            }
        }
    }

    /**
     * Shows the period labels and the area-type flexes that apply to the active sheet. Every area
     * flex is hidden first, and only the ones found for this sheet are shown again.
     */
    private void showOrHiddenLabel(String activeSheetName, int index) {
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(Boolean.FALSE, "containflex" + areaSettingEnum.getValue());
        }
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask(this.getPkId(), activeSheetName);
        // Without a template for this task and sheet, both period labels are hidden and nothing
        // else is done.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "labelap");
        this.getView().setVisible(Boolean.TRUE, "labelapyear");
        boolean isCycrpt = false;
        // Only the first report returned for the task decides whether the cycle labels show.
        DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask(this.getPkId());
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }

        String year = rptTplByFillTask.getString("year");
        String beLongPeriodName = isCycrpt ? rptTplByFillTask.getDynamicObject("belongperiod").getString("name") : null;
        if (isCycrpt) {
            Label labelapYear = this.getView().getControl("labelapyear");
            Label labelap = this.getView().getControl("labelap");
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin"), year));
            labelap.setText(beLongPeriodName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
        }

        String taskStatus = (String) getModel().getValue("taskstatus");
        // Task status D locks this sheet on the client and returns before any area flex is shown
        // again.
        if ("D".equals(taskStatus)) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", Collections.singletonList(index));
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
            return;
        }

        List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());

        if (!reportCacheDtos.isEmpty()) {
            CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(this.getActiveSheetName());
            List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);

            for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                    AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                    // 存在汇总区域时不显示计算区域
                    if(areaSetting == AreaSettingEnum.CAL){
                      if(!HRCollUtil.isNotEmpty(totalSummary)){
                          this.getView().setVisible(Boolean.TRUE, "containflex" + areaSetting.getValue());
                      }
                    }else{
                      this.getView().setVisible(Boolean.TRUE, "containflex" + areaSetting.getValue());
                    }
                }
            }
        }

    }

    /**
     * Returns the template numbers of the task's sheets in collect-task order. The list is
     * computed once from solution and execution unit, then kept as a JSON array in the page cache;
     * a cached value such as ["S1","S2"] parses to [S1, S2].
     */
    private List<String> getOrderSheetNumbers() {
        String rpttplNumberAndNames = this.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        if (StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) getModel().getValue("solution");
            // 执行单位id
            long exeunitId = ((DynamicObject) getModel().getValue("exeunit")).getLong("id");
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            this.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }
        // Each call parses a new list, so callers can change the result without touching the
        // cache.
        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    /**
     * The selector's value is the active sheet's template number, which is also its key in the
     * ordered list.
     */
    private String getActiveSheetName() {
        return getModel().getDataEntity(true).getString("sheetcombo");
    }

    /**
     * Returns "" when no sheet is active, and falls back to the sheet number when no template name
     * is found.
     */
    private String getActiveSheetNameDesc() {
        String sheetName = getActiveSheetName();
        if (HRStringUtils.isEmpty(sheetName)) {
            return "";
        }
        Map<String, String> namesByNumber = RPTTPLQUERYSERVICE.queryNameByNumber(Collections.singletonList(sheetName));
        if (namesByNumber.isEmpty()) {
            return sheetName;
        }
        return namesByNumber.getOrDefault(sheetName, sheetName);
    }

    /**
     * Returns null when no sheet manager is cached yet, or when the active sheet has no fill or
     * total area.
     */
    private AreaSettingDto getAreaSettingDto() {
        SheetManager sheetManager = super.getSheetData();
        if (Objects.isNull(sheetManager)) {
            return null;
        }
        String activeSheetName = this.getActiveSheetName();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    private AreaSettingDto getAreaSettingDto(String activeSheetName) {
        SheetManager sheetManager = super.getSheetData();
        if (Objects.isNull(sheetManager)) {
            return null;
        }
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    /**
     * Null counts as false.
     */
    private boolean isImportData() {
        Object isImportData = this.getModel().getValue("isimportdata");
        return !Objects.isNull(isImportData) && (Boolean) isImportData;
    }

    /**
     * True only when the page was opened with the custom parameter from = "trace".
     */
    private boolean isTraceInfo() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        return !Objects.isNull(customParam) && "trace".equals(customParam);
    }

    /**
     * 获取当前sheet填报区的总行数
     */
    private int getCurrentFillAreaTotalRowNum() {
        AreaSettingDto fillOrTotalArea = this.getAreaSettingDto();
        if (Objects.isNull(fillOrTotalArea)) {
            return 0;
        }
        return fillOrTotalArea.convert2Selector().getSpanRow();
    }

    private int getActiveSheetNameFillAreaTotalRowNum(String activeSheetName) {
        AreaSettingDto fillOrTotalArea = this.getAreaSettingDto(activeSheetName);
        if (Objects.isNull(fillOrTotalArea)) {
            return 0;
        }
        return fillOrTotalArea.convert2Selector().getSpanRow();
    }

    /**
     * Strictly greater: with an allowed maximum of 1000, a 1000-row area is within the limit and a
     * 1001-row area is not.
     */
    @Override
    public boolean isMoreThanMaxRowNum() {
        return this.getCurrentFillAreaTotalRowNum() > SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
    }

    private boolean isMoreThanMaxRowNum(String activeSheetName) {
        return this.getActiveSheetNameFillAreaTotalRowNum(activeSheetName) > SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
    }

    /**
     * Only bill statuses A, F and G allow editing.
     */
    private boolean isEdit() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        return HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus)
                || HRStringUtils.equals("G", billStatus);
    }

    /**
     * The result comes from the database only. The page-cache marker set after an Excel import is
     * cleared once the database reports success.
     */
    private boolean isImportSuccessFormDb() {
        Boolean importSuccess = FillTaskService.ins().isImportSuccess(this.getPkId());
        String isImportSuccessFormDb = this.getPageCache().get("isImportSuccessFormDb");
        if (HRStringUtils.isNotEmpty(isImportSuccessFormDb) && importSuccess) {
            this.getPageCache().remove("isImportSuccessFormDb");
        }
        return importSuccess;
    }

    /**
     * While the page cache reports "importing", rows are read from the database. Otherwise they
     * are read from the database only when the task's import has not succeeded.
     */
    private boolean isLoadFromDb() {
        if ("importing".equals(this.getView().getPageCache().get("DATA_IMPORT_STATUS"))) {
            LOG.info("SpreadLoadModel-开始导入时,从库里加载");
            return true;
        }
        boolean isLoadSuccess = this.getModel().getDataEntity().getBoolean("isimportsuccess");
        LOG.info("SpreadLoadModel-导入状态{}", isLoadSuccess);
        return !isLoadSuccess;
    }

    /**
     * Reapplies locks and row buttons after an Excel import or a fast fill, then refreshes the
     * page. Tasks that are not editable are only refreshed.
     */
    private void importExcelUpdateView() {
        if (this.isEdit()) {
            List<String> orderSheetNames = this.getOrderSheetNumbers();
            // 判断是否可编辑明细,隐藏行删列按钮
            HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
            // An over-limit active sheet locks every sheet and hides the view-mode ribbon.
            // Referenced data skips both branches.
            if (this.isMoreThanMaxRowNum()) {
                List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
                        .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
                Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
                SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);

                hideCommand.invokeMethod(this.getSpreadParam());
            } else if (!this.isImportData()) {
                this.judgeLockSheetOrLockSheetHeader();
                // 判断是否可编辑明细
                boolean editOnlyInDetailsForImport = DataStrategyService.ins().isEditOnlyInDetails((Long) this.getModel().getDataEntity().getPkValue(), this.getActiveSheetName());
                if (!editOnlyInDetailsForImport) {
                    this.invokeAddAndDelMethodCommand();
                }
            }
        }

        this.refresh();
    }

    private long getPkId() {
        return this.getModel().getDataEntity().getLong("id");
    }

    /**
     * beforePageRefresh gets the ordered sheet numbers before the refresh operation runs.
     */
    private void refresh() {
        LARGEDETAILRPTSERVICE.beforePageRefresh(this.getView(), this.getOrderSheetNumbers());
        this.getView().invokeOperation("refresh");
    }

    /**
     * 控制行删列按钮
     */
    private void invokeAddAndDelMethodCommand() {
        ShowRbForConfigCommand showCommand = new ShowRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        showCommand.invokeMethod(this.getSpreadParam());

        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        hideCommand.invokeMethod(this.getSpreadParam());
    }

    /**
     * Ends a range-value round trip. The cached method name picks save or save-and-submit, and the
     * loading mask and name are always cleared, so each request is acted on once.
     */
    private void saveOrSubmitOperate() {
        String methodName = this.getPageCache().get("callbackMethodName");
        if (CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM().equals(methodName)) {
            FillDetailRptCallBackHandler.saveSpreadData(this.getSpreadParam());
        } else if (CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM().equals(methodName)) {
            FillDetailRptCallBackHandler.saveAndSubmit(this.getSpreadParam());
        }
        this.getView().hideLoading();
        this.getPageCache().remove("callbackMethodName");
    }

    /**
     * Opens the maintain-detail form for the collect task's report classification and this task.
     * Proxy tasks pass isinsteadtask "1".
     */
    private void showMaintainDetailForm() {
        // 维护明细
        CollectTaskQueryService service = ServiceFactory.getService(CollectTaskQueryService.class);
        DynamicObject collectTask = service.getCollectTask((Long) this.getModel().getValue("solution"));

        FormShowParameter formShowParameter = MaintainTalentDetailViewCommon
                .showMaintainTalentDetailForm(collectTask.getDynamicObject("reportclassify").getLong("id"), (Long) this.getModel().getDataEntity().getPkValue());
        // The page id is pageId + "_mt_" + task id. It is cached under "maintaindetail", which
        // beforeClosed uses to find the open form.
        String pageId = getView().getPageId() + "_mt_" + this.getModel().getValue("id");
        formShowParameter.setPageId(pageId);
        if ((Boolean) this.getModel().getValue("isinsteadtask")) {
            formShowParameter.setCustomParam("isinsteadtask", "1");
        }
        this.getView().getPageCache().put("maintaindetail", pageId);
        this.getView().showForm(formShowParameter);
    }


    /**
     * True only when the sheets include the template returned by queryXcIncomeRptTpl and the
     * quick-fill data validation setting is on. An empty sheet list gives false.
     */
    private boolean isContainsXcNeedCheckSheet() {
        List<String> orderSheetNumbers = this.getOrderSheetNumbers();
        if (orderSheetNumbers.isEmpty()) {
            return false;
        }
        RptTplQueryService rptTplQueryService = new RptTplQueryService();
        String tpl = rptTplQueryService.queryXcIncomeRptTpl();
        return orderSheetNumbers.contains(tpl) && QuickFillConfigQueryService.getDatavali();
    }

    /**
     * Checks, in order, two operate permission items on soehrr_detailfilltask and then the data
     * rule for this record through the hrcs data permission service. Each failure shows an OK-only
     * confirm whose callback closes the page.
     */
    private boolean checkMsgPermission() {
        String appId = "soehrr";
        if( !checkOperatePermission("47150e89000000ac", appId)){
            return false;
        }
        if( !checkOperatePermission("4715a0df000000ac", appId)){
            return false;
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("id", "in", new Object[]{pkValue});
        Map<Object, Boolean> dataPermResult = (Map) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule",
                new Object[]{RequestContext.get().getCurrUserId(), appId, "soehrr_detailfilltask", "47150e89000000ac",
                        new QFilter[]{filter}, Maps.newHashMapWithExpectedSize(16)});
        // Only an explicit false denies access. A null result map, or a missing entry for this
        // record, lets the page open.
        Boolean hasDataPerm = (dataPermResult != null) ? dataPermResult.get(pkValue) : null;
        if( Boolean.FALSE.equals(hasDataPerm)) {
            String dataDenyMsg = ResManager.loadKDString("不能查看。您没有【数据填报任务】【查询】的数据规则权限，请联系管理员。", "FillTaskPlugin_13", "sihc-soehrr-formplugin");
            this.getView().showConfirm(dataDenyMsg, MessageBoxOptions.OK, new ConfirmCallBackListener("msg_no_permission", this));
            return false;
        }
        return true;
    }

    /**
     * Checks one permission item on soehrr_detailfilltask for the given app. On denial, the right
     * side of the pair is placed into the message, and the confirm callback closes the page.
     */
    private boolean checkOperatePermission( String opItem, String appId ){
        Pair<Boolean, String> funcPerm = PermissionRepository.getInstance().checkOperatePermission("soehrr_detailfilltask", opItem, appId);
        if (!funcPerm.getKey()) {
            final String funcDenyMsg = String
                    .format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25", "sihc-soehrr-formplugin"),
                            funcPerm.getRight());
            this.getView().showConfirm(funcDenyMsg, MessageBoxOptions.OK,
                    new ConfirmCallBackListener("msg_no_permission", this));
            return false;
        }
        return true;
    }

}

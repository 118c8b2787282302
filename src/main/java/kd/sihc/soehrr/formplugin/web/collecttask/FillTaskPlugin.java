/*
 * Backs the data-filling task form: an editable spreadsheet of report templates, one sheet per
 * template, bound to a fill task. beforeBindData loads the compressed workbook JSON, pushes it to
 * the client and sets up ribbons, caches, labels and cell locks. afterBindData then decides which
 * toolbar buttons appear from billstatus, taskstatus, the "from" and "businessKey" parameters and
 * any mutex lock. Operations pass through beforeDoOperation checks, a confirm dialog and then a
 * spread JSON round-trip started in afterDoOperation or confirmCallBack. The page cache carries
 * state between these steps: the ordered sheet numbers, the fast-fill flag and the open
 * detail-maintenance page id.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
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
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.AnnotationHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.RowOperateAskExecutor;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.CloseToolBtnCommand;
import kd.sihc.soehrr.common.spread.command.CopyTypeCommand;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;
import kd.sihc.soehrr.common.spread.command.HideRbForConfigCommand;
import kd.sihc.soehrr.common.spread.command.SetActiveSheetCommand;
import kd.sihc.soehrr.common.spread.command.SetBtnVisCommand;
import kd.sihc.soehrr.common.spread.command.SetGCParamsCommand;
import kd.sihc.soehrr.common.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sihc.soehrr.common.spread.command.SpreadBatchInvoker;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据填报任务 插件
 */
public final class FillTaskPlugin extends SihcSpreadBasePlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);
    /**
     * Services are static and shared by every plugin instance; each one is created once when the
     * class loads and is only called, never reassigned.
     */
    private static final ReportQueryService REPORT_QUERY_SERVICE = new ReportQueryService();
    private static final RepCacheService repCacheService = RepCacheService.ins();
    /**
     * This ReportQueryService comes from the business domain package, not the query-service one
     * held in REPORT_QUERY_SERVICE. It resolves the report template behind a fill task and sheet
     * number, which drives ribbon choice, labels and cell locking.
     */
    private static final kd.sihc.soehrr.business.domain.report.ReportQueryService reportQueryService = new kd.sihc.soehrr.business.domain.report.ReportQueryService();
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = new FillTaskQueryService();
    private static final SummaryReportQueryHelper SUMMARY_REPORT_QUERY_HELPER = new SummaryReportQueryHelper();
    /**
     * Formats the fill cycle label as start and end joined by "-", for example 2 single dates
     * shown as yyyy/MM/dd-yyyy/MM/dd.
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Formats the last-record time shown in the "updatetimeap" label; ISO_DATE_FORMAT
     * formats only the stop date for stopped tasks.
     */
    private final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final  SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();
    // 关闭页面时不计入变更标识的字段
    private static final String[] UN_CHANGED_PROPS = new String[]{"sheetcombo", "description",
            "trepcontent_tag", "reportcontent_tag", "trepcontent","reportcontent","msgcontent","isimportdata"
            ,"reporttype","isimportsuccess","isfastautofill","ismaintaindetail","fastfillstatus","ismodifyafterfill"};

    /**
     * Step buttons and export raise click events, tbmain raises item clicks, and the attachment
     * panel reports uploads to upload() so each file gets the active sheet's name as its
     * description. Only the two step keys are acted on in click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        this.addItemClickListeners("tbmain");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);

    }

    @Override
    public void initialize() {
        // The cell-update listener is registered here, before any spread event can arrive, so that
        // edits made through UPDATE_MULVALUE are seen by FillTaskUpdCellListener from the first
        // change.
        super.initialize();
        this.initSpreadListener();
    }

    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        // Every client round-trip from the spreadsheet lands here keyed by method name; an empty
        // name is ignored.
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        // The compressed-range callback is handled directly by the cell check; every other method
        // name goes through the generic dispatcher at the end of this method.
        if (CallBackEnum.GET_COMPRESS_RANGE_JSON.getM().equals(methodName)) {
            FillTaskCallBackHandler.fillTaskCheckCell(param, super.getSpreadParam(), this);
        } else {
            if (CallBackEnum.LINK_CALL_BACK.getM().equals(methodName)) {
                // Link callbacks are gated by a function permission: a page opened with from=trace
                // is checked against the trace-view item, any other page against the fixed item
                // id. A denied check shows the missing permission name and skips dispatch.
                Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
                boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
                String permItemId;
                if(isTraceInfo){
                    permItemId =DetailFillPermitemEnum.traceview.getPermItemId();
                }else {
                    permItemId ="47150e89000000ac";
                }
                Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId, this.getView().getFormShowParameter().getCheckRightAppId());
                if (!permission.getKey()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25", "sihc-soehrr-formplugin"), permission.getRight()));
                    return;
                }
            }

            // The dispatcher receives both the spread model and this plugin, so handlers can
            // change the view and call back into the spreadsheet.
            FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Pages opened from the message centre must pass checkMsgPermission first. On failure it
        // has already shown a dialog that closes the page, so binding stops here and the workbook
        // is never sent.
        if ("msg".equals(this.getView().getFormShowParameter().getCustomParam("from"))) {
            // 消息中心跳转需校验数据权限
            if (!checkMsgPermission()) {
                return;
            }
        }

        // With no sheet chosen yet, the first sheet in template order becomes active. Setting the
        // value here marks the model dirty, which afterBindData clears with setDataChanged(false).
        if (StringUtils.isEmpty(this.getActiveSheetName())) {
            List<String> orderSheetNumbers = getOrderSheetNumbers();
            if (!orderSheetNumbers.isEmpty()) {
                this.getModel().setValue("sheetcombo", orderSheetNumbers.get(0));
            }
        }

        String selectSheetCombo = (String) this.getModel().getValue("sheetcombo");
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // The data entity is refreshed before the workbook JSON is read, so the steps below see
        // current stored values.
        ReportApplicationService.dataRetrival(dataEntity);
        this.getView().getFormShowParameter().setAppId("soehrr");
        String json = FillTaskHelper.getJson(this.getView());
        // Without stored workbook JSON nothing is rendered and none of the spreadsheet, label or
        // lock setup below runs.
        if (StringUtils.isEmpty(json)) {
            return;
        }
        // The JSON is unpacked and parsed even when it is sent unchanged; the parsed object is
        // only used when the annotations must be removed below.
        String uncompressJson = GzipTools.uncompressJson(json);
        JSONObject spreadJonObject = JSONObject.parseObject(uncompressJson);
        Long solutionId = (Long) this.getModel().getValue("solution");
        long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");
        FillTaskHelper.initEntrySpreadData(this.getView(), solutionId, exeunitId);
        // When a businessKey is present, the save-time marks and data-class comments are removed
        // from the parsed workbook and it is recompressed, so the client receives the cleaned copy
        // instead of the stored one.
        String bizKey = this.getView().getFormShowParameter().getCustomParam("businessKey");
        // 是否是消息中心进来的或者是代为填报
        if (HRStringUtils.isNotEmpty(bizKey)) {
            // 删除保存用的批注
            AnnotationHelper.deleteMark(spreadJonObject);
            //删除页面保存之前添加的数据分类批注
            AnnotationHelper.deleteDataClassComment(spreadJonObject);
            json = GzipTools.compressJson(spreadJonObject.toJSONString());
        }
        // billstatus and taskstatus are read once here and reused by the ribbon commands, labels
        // and flow-record visibility below.
        String billStatus = this.getModel().getValue("billstatus").toString();
        String taskStatus = dataEntity.getString("taskstatus");
        // 设置json
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);
        // 设置控件
        this.invokeSpreadCommands(taskStatus, billStatus);
        // 添加指标缓存 
        FillTaskService.ins().initCacheData(super.getSpreadParam());
        // Order matters from here on: the workbook must be on the client before the step buttons,
        // active sheet selection and cell locks are applied, because those commands address sheets
        // by their index in the loaded workbook.
        FillTaskHelper.setEnableStep4FillTask(getView(), selectSheetCombo, getOrderSheetNumbers());
        this.setViewElements(solutionId, taskStatus);
        this.setSheetAndButtonShow();
        this.initAllSheetLockOrUnLockCellMethod();
        // The approval record and flowchart appear only when billstatus is neither A nor F.
        this.getView()
                .setVisible(!HRStringUtils.equals("A", billStatus) && !HRStringUtils.equals("F", billStatus), "apprrecordflex", "viewflowchart");
        
        // 系统级策略，数据校验规则配置为进入时审计的前提下
        if (isNeedOpenReverseCheck()) {
            // The reverse check is opened for the active sheet only; propertyChanged repeats it
            // whenever the user switches sheets.
            ReverseCheckService.ins().checkAndOpenReverse(super.getSpreadParam(), dataEntity, getActiveSheetName(),
                false);
        }

        Boolean isInsteadtask = (Boolean) this.getModel().getValue("isinsteadtask");
        String fillTaskOrgName;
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
        // 系统级参数，是否显示“国资委校验”按钮
        Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
        getView().setVisible(datavaliParm.getLeft(), "gzwdatacheck");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        String taskStatus = (String) this.getModel().getValue("taskstatus");
        // Stop time and stop reason rows appear only for taskstatus D, matching setViewElements,
        // which fills those labels only in that state.
        if ("D".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "stoptimeflex", "stopreasonflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "stoptimeflex", "stopreasonflex");
        }

        // Binding writes default values such as sheetcombo, desc and stopreason; clearing the flag
        // here keeps those writes from counting as user edits when the page closes.
        this.getModel().setDataChanged(false);
        String bizKey = this.getView().getFormShowParameter().getCustomParam("businessKey");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        // Every operation button starts hidden and the branches below switch on only those
        // allowed, so a state that matches no branch leaves the toolbar empty.
        this.getView().setVisible(Boolean.FALSE, "bar_save", "report", "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "maintaindetail", "fastautofill","gzwdatacheck","unsubmit");
        // Message-centre pages (businessKey present, billstatus other than G) are read-only: all
        // sheets are locked and only the flowchart stays available.
        if (bizKey != null && !HRStringUtils.equals(billStatus, "G")) {
            this.getView().setVisible(Boolean.FALSE, "apprrecordflex");
            this.lockAllSheet();
            this.setVisableFromMsg();
        } else if (!Objects.isNull(customParam) && "trace".equals(customParam)) {
            this.lockAllSheet();
            this.setVisableFromCollView(taskStatus);
            this.getView().setVisible(Boolean.FALSE, "statusflex");
        } else {
            // Own-task pages lock the workbook only in taskstatus B or D, then choose the button
            // set by whether the task belongs to a hatch solution; a null or zero id counts as
            // none.
            if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
                this.lockAllSheet();
            }
            Long hatchSolutionId = (Long) this.getModel().getValue("hatchsolution");
            if (hatchSolutionId != null && hatchSolutionId != 0L) {
                this.setVisableHasColltaskView(billStatus, taskStatus);
            } else {
                this.setVisableFromFillTask(billStatus, taskStatus);
            }
        }

        // If another session holds a mutex lock on this task, the page becomes read-only whatever
        // was decided above, and export is hidden too.
        DynamicObject[] hasMutex = LockApplicationService.checkHasMutex(this.getView().getEntityId(), Collections.singletonList(this.getModel().getValue("id")));
        if (!HRArrayUtils.isEmpty(hasMutex)) {
            this.lockAllSheet();
            this.getView().setVisible(Boolean.FALSE, "bar_save", "report", "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "export", "maintaindetail", "fastautofill","gzwdatacheck","unsubmit");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Button, so only button controls may be registered for clicks on
        // this plugin.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("filltaskpreviousstep".equals(key)) {
            FillTaskCallBackHandler.previousStep(this.getSpreadParam());
        }
        if ("filltasknextstep".equals(key)) {
            FillTaskCallBackHandler.nextStep(this.getSpreadParam());
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only sheet switching is handled. The step buttons, active client sheet and sheet cache
        // are re-synced first, so getActiveSheetName and the template lookup below refer to the
        // new sheet.
        if ("sheetcombo".equals(name)) {
            this.setSheetAndButtonShow();
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            // 暂存、待重新提交、待重新上报可编辑
            boolean isEdit =
                HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus) ||
                    HRStringUtils.equals("G", billStatus);
            DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask((Long) this.getModel().getDataEntity().getPkValue(), this.getActiveSheetName());
            // A sheet with no template behind it for this task stops here, skipping both the
            // ribbon change and the reverse check.
            if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
                return;
            }

            String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
            // 动态显示按钮
            if (isEdit) {
                // Detail templates use the edit ribbon; when the data strategy allows editing
                // outside the detail items, the detail "show" command is also unhidden in the same
                // batch.
                if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
                    HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(
                        PageTypeEnum.FILLTASKEDIT.getNum());
                    boolean editOnlyInDetailsForSheet = DataStrategyService.ins()
                        .isEditOnlyInDetails((Long) this.getModel().getDataEntity().getPkValue(), getActiveSheetName());
                    // 如果明细填报区域，只能在明细项中编辑不展示“显示”按钮
                    if (!editOnlyInDetailsForSheet) {
                        HideRbForConfigCommand detailFillShowCommand = new HideRbForConfigCommand(
                            PageTypeEnum.DETAILFILLSHOWCOMMAND.getNum());
                        detailFillShowCommand.setHide(false);
                        SpreadBatchInvoker
                            .getInstance(getSpreadParam(), Lists.newArrayList(hideCommand, detailFillShowCommand)).call();
                    } else {
                        SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(hideCommand)).call();
                    }
                } else {
                    HideRbForConfigCommand hideCommand =
                        new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDIT.getNum());
                    SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(hideCommand)).call();
                }
                // 切换 sheet 时就会触发批注变动，但是如果切换 sheet 后后面没有单元格变动，就不会触发 getCompressRangeJson 事件
                // 可能会导致前端的显隐和后台不一致，所以需要手动触发一条前端的事件
                GetSpreadJsonCommand checkCommand = new GetSpreadJsonCommand (CallBackEnum.INVOKE_EXTSERVICE.getM());
                // The command asks the client for spread JSON and names INVOKE_EXTSERVICE as the
                // server method to run with the reply.
                checkCommand.invokeMethod(super.getSpreadParam());
            }

            // 系统级策略，数据校验规则配置为进入时审计的前提下
            if (isNeedOpenReverseCheck()) {
                ReverseCheckService.ins().checkAndOpenReverse(super.getSpreadParam(), this.getModel().getDataEntity(),
                    getActiveSheetName(), false);
            }
        }

    }

    @Override
    public void toolBarAskExecute(SpreadCBackParam spreadCBackParam) {
        //增行或增列 or 删除行 走转换执行事件的逻辑
        super.toolBarAskExecute(spreadCBackParam);
        // The callback argument's runtime type selects the action: a List is a delete-rows
        // request, a Map is an insert request carrying "count", and anything else is ignored.
        Object spreadParam = spreadCBackParam.getSpreadParam();
        AreaSettingDto fillOrTotalArea = getAreaSettingDto();
        // The active sheet must have a fill or total area in its cache; otherwise the user is told
        // only the fill area can be changed.
        if (Objects.isNull(fillOrTotalArea)) {
            getView().showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3",
                    "sihc-soehrr-business"));

            return;
        }
        RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
        try {
            // 删除行
            if (spreadParam instanceof List) {

                // Both delete and insert are allowed only on detail templates; other report types
                // get a tip and nothing is changed.
                if (rptTplType != RptTypeEnum.DETAIL) {
                    getView().showTipNotification(ResManager.loadKDString("仅明细表可删除行。", "FillTaskListPlugin_22", "sihc-soehrr-formplugin"));
                    return;
                }
                // The method name is rewritten so that RowOperateAskExecutor routes the same
                // callback to its delete or insert handler.
                spreadCBackParam.setMethodName(AskExecuteEnum.DELETE_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, super.getSpreadParam(), this);

                // 插入行
            } else {
                if (!(spreadParam instanceof Map)) {
                    return;
                }

                if (rptTplType != RptTypeEnum.DETAIL) {
                    getView().showTipNotification(ResManager.loadKDString("仅明细表可插入行。", "FillTaskListPlugin_21", "sihc-soehrr-formplugin"));
                    return;
                }
                LinkedHashMap param = (LinkedHashMap) spreadParam;
                // Example: count 50 takes the small-insert path, after which the active sheet's
                // lock ranges are rebuilt so that new rows follow the area lock rules; a missing
                // count fails unboxing and lands in the catch below.
                Integer count = (Integer) param.get("count");
                if (count < 1000) {
                    spreadCBackParam.setMethodName(AskExecuteEnum.INSERT_ROWSMALL.getM());
                    RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, super.getSpreadParam(), this);
                    // Relocking is needed because inserted rows change the area geometry that the
                    // cached lock ranges were built from.
                    this.lockOrUnLockSheets(getActiveSheetName());
                } else {
                    getView().showTipNotification(ResManager.loadKDString("单次增行最大值999。", "FillTaskListPlugin_12", "sihc-soehrr-formplugin"));
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in the conversion is logged and reported as a generic tip instead of
            // reaching the framework.
            LOG.info("toolBarAskExecute exception {}", e);
            getView().showTipNotification(ResManager.loadKDString("操作转换异常，请联系管理员。", "FillTaskListPlugin_13",
                    "sihc-soehrr-formplugin"));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Opening from the trace list puts a flag on every operation's option to skip the data
        // permission check.
        if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
        String operateKey = operate.getOperateKey();
        // Operations started by the fast-fill confirmation carry the fastautofill variable, which
        // lets them through the in-progress guard below.
        boolean containsVariableFastAutoFill = operate.getOption()
            .containsVariable("fastautofill");
        // Message-centre pages map each operation key to a permission item and check it against
        // the app id "soehrr"; keys with no mapped item skip the check.
        if ("msg".equals(this.getView().getFormShowParameter().getCustomParam("from"))) {
            // 消息入口校验操作对应的功能权限
            String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey(operateKey);
            if (StringUtils.isNotEmpty(permItemId)) {
                String appId = "soehrr";
                Pair<Boolean, String> funcPerm =
                        PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId, appId);
                if (!funcPerm.getKey()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25",
                                    "sihc-soehrr-formplugin"),
                            funcPerm.getRight()));
                    args.setCancel(true);
                    return;
                }
            }
        }

        Boolean isFastAutoFill = (Boolean)this.getModel().getValue("isfastautofill");
        // The page cache flag is set when fast fill is confirmed and removed in closedCallBack.
        // Until then every operation except rejectrecord and operations carrying the fastautofill
        // variable is cancelled.
        String fastFlg = this.getPageCache().get("fastautofill");
        if (!HRStringUtils.isEmpty(fastFlg) && !"rejectrecord".equals(operateKey) && !containsVariableFastAutoFill) {
            this.getView().showTipNotification(ResManager.loadKDString("快速填数中，请稍后操作。", "FillTaskListPlugin_37", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }

        long fillTaskId = this.getModel().getDataEntity().getLong("id");
        // Statuses are read again from the stored fill task rather than from the model, so the
        // checks below use the persisted state.
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
        String billStatus = fillTask.getString("billstatus");
        String taskStatus = fillTask.getString("taskstatus");
        // isEdit is true for the editable states A, G and F, which the code's own comment names as
        // draft, pending resubmission and pending re-report.
        boolean isEdit = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G")
            || HRStringUtils.equals(billStatus, "F");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // Save is allowed in an editable state on normal pages, and on trace pages only when
        // taskstatus is B, which the tip names as reported.
        if (HRStringUtils.equals(operateKey, "save")) {
            if (!isTraceInfo && !isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。", "FillTaskListPlugin_19", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else if (isTraceInfo && !HRStringUtils.equals(taskStatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许保存。", "FillTaskListPlugin_23", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "reporttest")) {
            // reporttest does not validate anything here; it only asks the client for spread JSON
            // to feed the audit-report handler, and the operation itself is not cancelled.
            GetSpreadJsonCommand uncompressJsonCommand = new GetSpreadJsonCommand(
                CallBackEnum.FILLTASK_AUDIT_REPORT.getM());
            uncompressJsonCommand.invokeMethod(super.getSpreadParam());
        } else if (HRStringUtils.equals(operateKey, "beforereport")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else {
                // 快速填数操作后，数据未更新，校验填报页面是否变更，返回true为已变更，返回false为未变更
                String fastFillStatus = fillTask.getString("fastfillstatus");
                long hatchsolution = fillTask.getLong("hatchsolution");
                // With fast fill enabled on a task outside a hatch solution, report is refused
                // while fastfillstatus is C or while details changed after the last fast fill.
                // Example: isfastautofill true, status C, hatchsolution 0 gives the first tip.
                if (isFastAutoFill && fastFillStatus.equals("C") && hatchsolution == 0L) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("存在明细数据，请进行“快速填数”后再进行上报。", "FillTaskPlugin_10", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }
                boolean isModifyAfterFill = FILL_TASK_QUERY_SERVICE.queryIsmodifyafterfill(fillTaskId);
                if (isFastAutoFill && isModifyAfterFill && hatchsolution == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测到明细数据变更，请先“快速填数”后再进行上报。", "FillTaskPlugin_6", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // For tasks in a hatch solution, report is refused while this task is still among
                // those awaiting a quote of last-stage summary data.
                Long hatchSolution = fillTask.getLong("hatchsolution");
                List<Long> fillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId);

                if (!hatchSolution.equals(0L) && fillTaskIds.contains(fillTaskId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先引用汇总数据，再进行“上报”。", "FillTaskPlugin_11", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // If other executing units in the hatch solution have not submitted, the user
                // confirms first; the operation is cancelled and a Yes in confirmCallBack starts
                // the save-and-submit round-trip. With no pending units the operation proceeds and
                // afterDoOperation starts the same round-trip.
                List<String> fillExeunitNames = FILL_TASK_QUERY_SERVICE.queryNoSummitOfHatchSolution(fillTaskId);
                if (!fillExeunitNames.isEmpty()) {
                    this.getView().showConfirm(String.format(
                            ResManager.loadKDString("%s还未完成填报，确定继续上报？", "FillTaskPlugin_9",
                                    "sihc-soehrr-formplugin"),
                            String.join("、", fillExeunitNames)),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("queryNoSummitOfHatchSolution"));
                    args.setCancel(true);
                }

            }
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "datacheck")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("importandcoverdata".equals(operateKey)) {
            // Import of summary data uses the same editable states A, G and F, spelled out here on
            // the stored billstatus.
            if (!("A".equals(billStatus) || "G".equals(billStatus) || "F".equals(billStatus))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的单据允许引用数据。", "FillTaskListPlugin_20", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("repulsebox".equals(operateKey)) {
            // Repulse is limited to taskstatus B on trace pages only; on other pages no status
            // check runs here.
            if (isTraceInfo && !("B".equals(fillTask.getString("taskstatus")))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许“打回”。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("maintaindetail".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("gzwdatacheck".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许国资委校核。", "FillTaskListPlugin_42", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }

            // Before the state-assets check runs, the fill areas of all data tables in the
            // workbook are written back for this task.
            SheetManager sheetManager = super.getSheetData();
            List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
            ReportService reportService = new ReportService();
            reportService.updateFillAreaWhenFillTask(dataTableManagers, (Long)this.getModel().getDataEntity().getPkValue());
        } else if ("unsubmit".equals(operateKey)) {
            // Withdraw is allowed only for billstatus B or D, named by the tip as submitted and in
            // approval.
            if (!"B".equals(billStatus) && !"D".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已提交”、“审批中”的填报任务允许撤销。", "FillTaskListPlugin_44", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else {
            // Fast fill is always cancelled here. It only goes on through the confirmation, whose
            // Yes branch in confirmCallBack starts a save carrying the fastautofill variable.
            if ("fastautofill".equals(operateKey)) {
                if (!isEdit) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许快速填数。", "FillTaskListPlugin_41", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                DynamicObject fillStatus = FILL_TASK_QUERY_SERVICE.queryFastFillStatus(fillTaskId);
                String fillStatusString = fillStatus.getString("fastfillstatus");
                // Fast fill needs detail data: fastfillstatus must be C or D, otherwise the user
                // is told to maintain detail data first.
                if (!"C".equals(fillStatusString) && !"D".equals(fillStatusString)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。", "FillTaskPlugin_8", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("将按照已有明细数据覆盖填充单元格，确认继续？", "FillTaskPlugin_5", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fastautofill", this));
                    args.setCancel(true);
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Each Yes answer is matched by the callback id given to the showConfirm that opened the
        // dialog; "msg_no_permission" is handled whatever the answer.
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(callBackId)) {
            this.getView().invokeOperation("submit");
        }

        if (MessageBoxResult.Yes.equals(result) && "importdata".equals(callBackId)) {

            // Importing summary data needs a function permission for the page's check-right app,
            // defaulting to "soehrr" when the page names none.
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            if (StringUtils.isEmpty(appId)) {
                appId = "soehrr";
            }
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                    "soehrr_filltask", "439PM5=G0R3=");
            if (hasPerm) {
                // 移除用修改字段记录（用于匹配用户）
                List<UserInputRecordDto> allEnableByEntityId = super.getSpreadParam().getSheetManager().getInvoker()
                        .getAllEnableByEntityId("soehrr_fillbyuserinput");
                allEnableByEntityId.forEach(dto -> dto.setOperate(OperateEnum.DELETE));
                new FillByUserInputService().delete((Long) this.getModel().getDataEntity().getPkValue());
                GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.FILLTASK_IMPORT_DATA.getM());
                getSpreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“引用数据”权限，请联系管理员。", "FillTaskListPlugin_24", "sihc-soehrr-formplugin"));
            }

        }

        if (MessageBoxResult.Yes.equals(result) && "fastautofill".equals(callBackId)) {
            //确定快速填数后修改为false
            this.getModel().setValue("ismaintaindetail", Boolean.FALSE);
            this.getView().getPageCache().put("fastautofill","true");
            //暂存前移除修改字段记录（用于匹配用户）
            List<UserInputRecordDto> allEnableByEntityId = super.getSpreadParam().getSheetManager().getInvoker()
                    .getAllEnableByEntityId("soehrr_fillbyuserinput");
            allEnableByEntityId.forEach(dto -> dto.setOperate(OperateEnum.DELETE));
            //暂存前移除修改缓存（用于打开快速填数页面）
            this.getView().getPageCache().remove("FillTaskUpdCellListener");
            LOG.info("confirmCallBack current view fastfillstatus is {}", this.getModel().getValue("fastfillstatus"));
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fastautofill", "fastautofill");
            this.getView().invokeOperation("save", operateOption);
            // The loading mask is hidden right after the save is started; the in-progress flag
            // remains until closedCallBack receives the fast-fill result.
            this.getView().hideLoading();
        }
        if (MessageBoxResult.Yes.equals(result) && "queryNoSummitOfHatchSolution".equals(callBackId)) {
            GetSpreadJsonCommand spreadJsonCommand =
                new GetSpreadJsonCommand(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        }
        //维护明细数据保存确认
        if (MessageBoxResult.Yes.equals(result) && "maintaindetail".equals(callBackId)) {
            // A Yes from the before-close dialog closes the detail-maintenance page that this task
            // opened.
            FillTaskHelper.closeFillTaskPage(getView());
        }
        if ("msg_no_permission".equals(callBackId)) {
            // The permission-denied dialog is shown with the OK button only, so closing it always
            // closes the form.
            this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing is done after a failed operation or one without a result.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("repulsebox".equals(operateKey)) {
                // A successful repulse asks the client for spread JSON so the handler can act on
                // the current workbook.
                GetSpreadJsonCommand spreadJsonCommand =
                    new GetSpreadJsonCommand(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM());
                spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());

            } else if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
                // report and submit paths share the save-and-submit round-trip; see the
                // hatch-solution confirmation in beforeDoOperation.
                if (HRStringUtils.equals(operateKey, "beforereport")) {
                    GetSpreadJsonCommand spreadJsonCommand =
                        new GetSpreadJsonCommand(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
                    spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
                } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
                    this.rejectRecord();
                } else if (HRStringUtils.equals(operateKey, "datacheck")) {
                    // 发送校验按钮事件，根据事件进行填报校验
                    GetSpreadJsonCommand checkCommand =
                        new GetSpreadJsonCommand(CallBackEnum.FILL_CHECKRULE_BUTTON.getM());
                    checkCommand.invokeMethod(super.getSpreadParam());
                } else if ("importandcoverdata".equals(operateKey)) {
                    this.importData();
                } else if ("exportdonothing".equals(operateKey)) {
                    // The export file name is the task name, "_" and today's date in yyyyMMdd
                    // form; for example a task named Q gives Q_ followed by eight digits.
                    HashMap<String, String> exportParam = Maps.newHashMapWithExpectedSize(1);
                    exportParam.put("fileName",
                        String.join("_", (String) this.getModel().getValue("name"), LocalDate.now()
                            .format(DateTimeFormatter.BASIC_ISO_DATE)));
                    SpreadClientInvoker.invokeExportExcelFileMethod(this.getCliViProxy(), this.getSpreadKey(), exportParam);
                } else if ("maintaindetail".equals(operateKey)) {
                    this.showMaintainDetailForm();
                } else if ("unsubmit".equals(operateKey)) {
                    getView().invokeOperation("refresh");
                }
            } else {
                // After both save and submit the fill areas of every data table are written back
                // first, so stored areas match the workbook.
                SheetManager sheetManager = super.getSheetData();
                List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
                ReportService reportService = new ReportService();
                reportService.updateFillAreaWhenFillTask(dataTableManagers, (Long)this.getModel().getDataEntity().getPkValue());

                if ("submit".equals(operateKey)) {
                    // Submit only refreshes; save goes on to send the workbook content through the
                    // client round-trip below.
                    this.getView().invokeOperation("refresh");

                } else {

                    String isFastFill = this.getPageCache().get("fastautofill");
                    // A save started by fast fill does not show the usual success message.
                    if(HRStringUtils.equals(isFastFill,"true")){
                       operationResult.setShowMessage(false);
                    }
                    GetSpreadJsonCommand spreadJsonCommand =
                        new GetSpreadJsonCommand(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM());
                    spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
                }
            }
        }

    }

    @Override
    public void upload(UploadEvent evt) {
        // Each uploaded file entry is treated as a map and gets the active sheet's display name as
        // its description.
        Object[] urls = evt.getUrls();
        Arrays.stream(urls).forEach(url -> ((LinkedHashMap) url).put("description", getActiveSheetNameDesc()));
        evt.setUrls(urls);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭事件中，禁用没有values的数据
        e.setSkipNoField(true);
        DynamicObject dataEntity = getModel().getDataEntity();
        // 变更标识特殊处理
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
        // If the detail-maintenance page opened from this task is still open, closing is cancelled
        // and a confirmation asks to close both; a Yes is handled in confirmCallBack.
        String mainTainDetailId = this.getView().getPageCache().get("maintaindetail");
        if (HRStringUtils.isNotEmpty(mainTainDetailId)) {
            IFormView mainTainDetailView = this.getView().getView(mainTainDetailId);
            if (Objects.nonNull(mainTainDetailView)) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("将同步关闭该任务打开的“维护明细数据”界面，确认继续？", "FillTaskPlugin_12", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("maintaindetail", this));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the repulse dialog refreshes the task, whatever it returned.
        if (HRStringUtils.equals("repulsebox", closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if (returnData != null && HRStringUtils.equals("soehrr_sumreports", closedCallBackEvent.getActionId())) {
            // The first selected summary report's key is stored as a custom parameter and the show
            // parameter is cached so that the import handler can read it after the "importdata"
            // confirmation.
            this.getView().getFormShowParameter().setCustomParam("soehrr_sumreports",
                ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0]);
            this.getView().cacheFormShowParameter();
            this.getView().showConfirm(ResManager.loadKDString("引用汇总数据后，将覆盖当前填报的数据，确认继续？", "FillTaskPlugin_3", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdata"));
        } else if (HRStringUtils.equals(this.getPluginName(), closedCallBackEvent.getActionId()) && returnData instanceof Map) {
            LOG.info("closedCallBack current view fastfillstatus is {}", this.getModel().getValue("fastfillstatus"));
            Map<String, Object> result = (Map) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (HRStringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                Map<String, Object> customValue = JSON.parseObject(taskInfo.getData(), Map.class);
                String isSuccess = (String)customValue.get("success");
                if (HRStringUtils.equals("false", isSuccess)) {
                    this.getView().showTipNotification(FillTaskHelper.fastFillError());
                }
            }

            // Whatever the outcome, the in-progress flag is cleared, the form is refreshed and the
            // cell-update cache marker is put back.
            this.getView().getPageCache().remove("fastautofill");
            this.getView().invokeOperation("refresh");
            this.getView().getPageCache().put("FillTaskUpdCellListener","true");
        }

    }

    private void invokeSpreadCommands(String taskStatus, String billStatus) {
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand =
            new SetWorkbookOptions4FillTaskCommand(false);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        // 默认不可横向修改
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // Evaluated as (trace page and taskstatus B) or taskstatus E. Example: from=trace with B
        // gives true; taskstatus E gives true on any page.
        boolean canCommentOne = isTraceInfo && HRStringUtils.equals("B", taskStatus) || HRStringUtils.equals("E", taskStatus);
        // Example: billstatus A on a normal page makes canCommentTwo true; the same state on a
        // trace page makes it false.
        boolean isEdit = HRStringUtils.equals("A", billStatus)
                || HRStringUtils.equals("F", billStatus) || HRStringUtils.equals("G", billStatus);
        boolean canCommentTwo = !isTraceInfo && isEdit;
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask((Long) this.getModel().getDataEntity().getPkValue(), this.getActiveSheetName());
        // The template lookup for the active sheet is read without an emptiness check, unlike
        // propertyChanged.
        String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
        SpreadModelParam spreadParam = super.getSpreadParam();
        // When either comment case applies, the view ribbon config is first unhidden, and the edit
        // config is then chosen as the final ribbon command.
        if (canCommentOne || canCommentTwo) {
            HideRbForConfigCommand hideRbForConfigCommand =
                new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
            hideRbForConfigCommand.setHide(false);
            SpreadBatchInvoker.getInstance(spreadParam,Lists.newArrayList(hideRbForConfigCommand)).call();
        }
        HideRbForConfigCommand hideRbForConfigCommand = new HideRbForConfigCommand(
                !canCommentOne && !canCommentTwo ? PageTypeEnum.FILLTASKVIEW.getNum() : PageTypeEnum.FILLTASKEDIT.getNum());
        // 明细填报编辑态命令配置
        boolean editOnlyInDetailsForCmd = DataStrategyService.ins()
            .isEditOnlyInDetails((Long) this.getModel().getDataEntity().getPkValue(), getActiveSheetName());
        // Editable detail sheets that may be edited outside the detail items use the detail edit
        // ribbon instead.
        if (isEdit && RptTypeEnum.DETAIL.getType().equals(rptType) && !editOnlyInDetailsForCmd) {
            hideRbForConfigCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAIL.getNum());
        }
        // The close-toolbar command is sent only when the system parameter does not enable the
        // toolbar; the other four commands always go in one batch.
        if (new SystemParamExternalService().isDislayToolbar(false)) {
            SpreadBatchInvoker
                .getInstance(spreadParam, Lists.newArrayList(setGCParamsCommand, setWorkbookOptionsCommand,
                    setBtnVisCommand, hideRbForConfigCommand))
                .call();
        } else {
            SpreadBatchInvoker.getInstance(spreadParam,
                    Lists.newArrayList(setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand,
                        setBtnVisCommand, hideRbForConfigCommand)).call();
        }
        // 屏蔽ctrl+x
        SpreadClientInvoker.invokeRegistShortcutKey(spreadParam.getProxy(), spreadParam.getSpreadKey(), null, "X", true, false, false);
    }

    private void rejectRecord() {
        // The id is read from the data entity; with no repulse records a tip is shown instead of
        // the dialog.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long fillTaskId = dataEntity.getLong("id");
        DynamicObject[] records = RepulseRecordQueryService.getByTaskId(Collections.singletonList(fillTaskId));
        if (records.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无打回记录。", "FillTaskPlugin_0", "sihc-soehrr-formplugin"));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_repulserecordbox");
            // The modal record box gets the task id under "records".
            formShowParameter.setCustomParam("records", fillTaskId);
            this.getView().showForm(formShowParameter);
        }

    }

    private void importData() {
        Long hatchSolution = (Long) this.getModel().getValue("hatchsolution");
        // Summary reports are read for the task's hatch solution; the list only opens when at
        // least one has sumstatus "0" and a non-empty importreportdata.
        DynamicObject[] summaryReportByCollectTask =
            SUMMARY_REPORT_QUERY_HELPER.querySummaryReportByCollectTask(hatchSolution);
        if (ArrayUtils.isEmpty(summaryReportByCollectTask)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin"));
        } else {
            List<DynamicObject> importReportDataList =
                Arrays.stream(summaryReportByCollectTask)
                    .filter(task -> StringUtils.equals("0", task.getString("sumstatus"))
                        && StringUtils.isNotEmpty(task.getString("importreportdata")))
                    .collect(Collectors.toList());
            if (importReportDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可引用的汇总数据。", "FillTaskListPlugin_18", "sihc-soehrr-formplugin"));
            } else {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soehrr_sumreports", false);
                listShowParameter.setCaption(ResManager.loadKDString("引用数据", "FillTaskListPlugin_16", "sihc-soehrr-formplugin"));
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The list filter repeats those two conditions in the query, and also excludes
                // importreportdata equal to a single space.
                listShowParameter.getListFilterParameter()
                    .setFilter(new QFilter("collecttask", "=", hatchSolution).and("sumstatus", "=", "0")
                        .and("importreportdata", "is not null", null).and("importreportdata", "!=", " "));
                // The selection comes back to closedCallBack with action id "soehrr_sumreports",
                // where a confirmation precedes the actual import.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "soehrr_sumreports"));
                // 批量引用
                listShowParameter.setCustomParam("collectTaskId", getModel().getValue("hatchsolution"));
                listShowParameter.setCustomParam("type", "f7");
                this.getView().showForm(listShowParameter);

            }

        }
    }

    private void setVisableFromFillTask(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        // Flowchart and export appear in these combinations. Example: taskstatus A with billstatus
        // B or D, taskstatus B with billstatus C, taskstatus C with B or D, or taskstatus D or F
        // on its own.
        if ("A".equals(taskStatus) && submitOrApprovalStatus || "B".equals(taskStatus) && "C".equals(billStatus) || "C".equals(taskStatus) && submitOrApprovalStatus || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart","export");
        }

        // 暂存 待重新提交 待重新上报 所选的流程状态
        if ("A".equals(taskStatus) && ("A".equals(billStatus) || "G".equals(billStatus)) || "C".equals(taskStatus) && ("F".equals(billStatus) || "G".equals(billStatus))) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "rejectrecord","export");
            this.getView().setVisible(isContainsXcNeedCheckSheet(),"gzwdatacheck");
            this.getView().setVisible("G".equals(billStatus), "viewflowchart");
            // 是否分层分类
            Long hatchsolution = (Long) this.getModel().getValue("hatchsolution");
            // Import is offered only for tasks in a hatch solution; maintain detail and fast fill
            // follow the task's isfastautofill flag.
            this.getView().setVisible(hatchsolution != 0L, "importdata");
            Boolean isFastAutoFill = (Boolean) this.getModel().getValue("isfastautofill");
            this.getView().setVisible(isFastAutoFill,"maintaindetail","fastautofill");

        }

        // Withdraw is offered for taskstatus A or C while billstatus is B or D, matching the check
        // in beforeDoOperation.
        if (("A".equals(taskStatus) || "C".equals(taskStatus)) && submitOrApprovalStatus) {
            this.getView().setVisible(Boolean.TRUE, "unsubmit");
        }


    }

    private void setVisableFromMsg() {
        this.getView().setVisible(Boolean.TRUE, "viewflowchart");
    }

    private void setVisableFromCollView(String taskStatus) {
        if ("B".equals(taskStatus)) {
            // On trace pages only taskstatus B allows save and repulse; C, D and F show only
            // export.
            this.getView().setVisible(Boolean.TRUE, "bar_save", "repulsebox","export");
        } else if ("C".equals(taskStatus) || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "export");
        }

    }

    /**
     * Same idea as setVisableFromFillTask, but for tasks in a hatch solution import is always
     * offered in editable states. Example: taskstatus C with billstatus F shows the edit buttons
     * without the flowchart, while billstatus G adds it.
     */
    private void setVisableHasColltaskView(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        if ("A".equals(taskStatus)) {
            if ("A".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "importdata", "rejectrecord","export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(),"gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "importdata", "rejectrecord", "viewflowchart","export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(),"gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart","export","unsubmit");
            }
        } else if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart","export");
        } else if ("C".equals(taskStatus)) {
            if ("F".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "importdata", "rejectrecord","export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(),"gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "importdata", "rejectrecord","export","viewflowchart");
                this.getView().setVisible(isContainsXcNeedCheckSheet(),"gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart","export","unsubmit");
            } else {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart","export");
            }
        } else if ("D".equals(taskStatus) && !Objects.isNull(this.getModel().getValue("reporttime"))) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart","export");
        } else if ("F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart","export");
        }

    }

    private String getActiveSheetName() {
        // The active sheet is read from the sheetcombo field of the data entity, so it always
        // follows the combo.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ", dataEntity.getString("sheetcombo"));
        return dataEntity.getString("sheetcombo");
    }

    private String getActiveSheetNameDesc() {
        String sheetName = getActiveSheetName();
        LOG.info("log2 current sheet name {} ", sheetName);
        // Example: number T1 with no name mapping returns T1; an empty number returns an empty
        // string.
        if (HRStringUtils.isEmpty(sheetName)) {
            return "";
        }
        Map<String, String> namesByNumber = RPTTPLQUERYSERVICE.queryNameByNumber(Collections.singletonList(sheetName));

        if (namesByNumber.isEmpty()) {
            LOG.info("log3 current sheet name {} ", sheetName);
            return sheetName;
        }
        LOG.info("log4 current sheet name {} ", namesByNumber.getOrDefault(sheetName, sheetName));
        return namesByNumber.getOrDefault(sheetName, sheetName);
    }

    private void setSheetAndButtonShow() {
        String activeSheetName = this.getActiveSheetName();
        LOG.info("log5 current sheet name {} ", activeSheetName);
        // index is the position of the active sheet in template order and stays 0 when the sheet
        // is not found.
        List<String> orderSheetNames = getOrderSheetNumbers();
        int index = 0;
        for (int i = 0; i < orderSheetNames.size(); i++) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }
        SheetManager sheetManager = super.getSheetData();
        // The server-side sheet manager is switched and its cache stored on the view before the
        // client is told to activate the sheet.
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }

        this.showOrHiddenLabel(activeSheetName, index);
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        // Example: with 3 sheets and the third active, index 2 equals size minus 1, so previous is
        // enabled and next disabled; one sheet or none disables both steps and the combo.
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

    private void showOrHiddenLabel(String activeSheetName, int index) {
        // All area panels are hidden first and only those for areas present on the active sheet
        // are shown again below.
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(Boolean.FALSE, "containflex" + areaSettingEnum.getValue());
        }
        LOG.info("log7 current sheet name {} ", activeSheetName);
        DynamicObject rptTplByFillTask =
            reportQueryService.getRptTplByFillTask((Long) this.getModel().getDataEntity().getPkValue(), activeSheetName);
        LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
        // Without a template for this sheet the period labels are hidden and no area panel or lock
        // is applied.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "labelap");
        this.getView().setVisible(Boolean.TRUE, "labelapyear");
        boolean isCycrpt = false;
        DynamicObject[] reportInfo =
            REPORT_QUERY_SERVICE.queryReportByFillTask((Long) this.getModel().getDataEntity().getPkValue());
        // Period labels are shown only when the first report of this task belongs to a cyclic
        // report class; year and period name come from the sheet's template entry.
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }
        String year = rptTplByFillTask.getString("year");
        String beLongPeriodName = isCycrpt ? rptTplByFillTask.getDynamicObject("belongperiod").getString("name") : null;
        if (isCycrpt) {
            Label labelapYear = this.getView().getControl("labelapyear");
            Label labelap = this.getView().getControl("labelap");
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2",
                "sihc-soehrr-formplugin"), year));
            labelap.setText(beLongPeriodName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
        }

        String taskStatus = (String) this.getModel().getValue("taskstatus");
        // A task in taskstatus D has the active sheet locked, using index from the combo position,
        // instead of showing area panels.
        if ("D".equals(taskStatus)) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", Collections.singletonList(index));
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
        } else {
            List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());
            LOG.info("log10  reportCacheDtos.size {}",
                    reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size());
            if (!reportCacheDtos.isEmpty()) {
                CacheObjInvoker invokerByName =
                    super.getSheetData().getInvokerByName(this.getActiveSheetName());
                // When the sheet has total summary areas, the CAL area panel is skipped. Example:
                // CAL and another area with a total summary present shows only the other area's
                // panel.
                List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
                for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                    if (reportCacheDto instanceof AreaSettingDto) {
                        AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                        AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                        if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
                            continue;
                        }
                        this.getView().setVisible(Boolean.TRUE, "containflex" + areaSetting.getValue());
                    }
                }
            }
        }
    }

    /**
     * 锁定非明细表sheet，编辑态下按报表类型和区域设置解锁或锁定单元格
     */
    private void initAllSheetLockOrUnLockCellMethod() {
        DynamicObject[] rptTplByFillTasks = reportQueryService.getRptTplByFillTasks((Long)this.getModel().getDataEntity().getPkValue());
        // mxCollect holds the numbers of detail templates, those with rpttype "1".
        List<String> mxCollect = Arrays.stream(rptTplByFillTasks).filter((rptTplByFillTask) -> {
            return RptTypeEnum.DETAIL.getType().equals(rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype"));
        }).map((rptTplByFillTask) -> {
            return rptTplByFillTask.getDynamicObject("rpttpl").getString("number");
        }).collect(Collectors.toList());
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        // Every non-detail sheet is selected by index. Example: sheets [a, b, c] with b detail
        // gives [0, 2]; with no detail sheets all indices are kept.
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).filter((i) -> {
            return mxCollect.isEmpty() || !mxCollect.contains(orderSheetNames.get(i));
        }).boxed().collect(Collectors.toList());
        // Each selected sheet index is paired with 1 for the copy-type command sent before the
        // locks.
        List<Pair<Integer, Integer>> copyParams = indexNums.stream().map((index) -> {
            return Pair.of(index, 1);
        }).collect(Collectors.toList());
        new CopyTypeCommand(copyParams).invokeMethod(super.getSpreadParam());
        if (!indexNums.isEmpty()) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
        }

        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isEdit = HRStringUtils.equals("A", billStatus)		|| HRStringUtils.equals("F", billStatus)  || HRStringUtils.equals("G", billStatus);
        // Non-editable bills stop after whole-sheet locking; the per-range unlocks below run only
        // for billstatus A, F or G.
        if (!isEdit) {
            return;
        }

        for (DynamicObject rptTplByFillTask : rptTplByFillTasks) {
            if (!HRObjectUtils.isEmpty(rptTplByFillTask) && !HRObjectUtils.isEmpty(rptTplByFillTask.getDynamicObject("rpttpl"))) {
                Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
                Map<String, Object> unLockRangeMap = Maps.newHashMapWithExpectedSize(2);
                List<Map<String, Object>> lockRangeList = Lists.newArrayListWithExpectedSize(10);
                List<Map<String, Object>> unLockRangeList = Lists.newArrayListWithExpectedSize(10);
                String sheetName = rptTplByFillTask.getDynamicObject("rpttpl").getString("number");
                int index = 0;
                // index is the sheet's position in template order and stays 0 when the number is
                // not found.
                for (int i = 0; i < orderSheetNames.size(); i++) {
                    if (sheetName.equals(orderSheetNames.get(i))) {
                        index = i;
                    }
                }
                List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam(), sheetName);
                String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
                // Sheets with no cached area data get no range commands.
                if (!cacheDtos.isEmpty()) {
                    boolean editOnlyInDetails = DataStrategyService.ins()
                            .isEditOnlyInDetails((Long)this.getModel().getDataEntity().getPkValue(), sheetName);
                    // For rpttype "0" each area goes to the lock list when editing is only allowed
                    // in details or when its area setting is locked, and to the unlock list
                    // otherwise.
                    if ("0".equals(rptType)) {
                        unLockRangeMap.put("si", index);
                        lockRangeMap.put("si", index);

                        for (ReportCacheDto reportCacheDto : cacheDtos) {
                            if (reportCacheDto instanceof AreaSettingDto) {
                                AreaSettingEnum areaSetting = ((AreaSettingDto)reportCacheDto).getAreaSetting();
                                SpreadSelector spreadSelector = ((AreaSettingDto)reportCacheDto).convert2Selector();
                                Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(spreadSelector);
                                if (editOnlyInDetails) {
                                    lockRangeList.add(rangeMap);
                                } else if (areaSetting.getIsLock()) {
                                    lockRangeList.add(rangeMap);
                                } else {
                                    unLockRangeList.add(rangeMap);
                                }
                            }
                        }

                        // Both maps now hold "si" and "selections", so both client calls below run
                        // for type "0" even when a list is empty.
                        unLockRangeMap.put("selections", unLockRangeList);
                        lockRangeMap.put("selections", lockRangeList);
                    } else if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
                        // Detail sheets fill only the lock map; the unlock map stays empty and its
                        // size check skips the unlock call.
                        this.dealDetailLockOrUnLock(lockRangeMap, lockRangeList, index, cacheDtos, editOnlyInDetails);
                    }

                    // The size 2 check means both the sheet index and the selections key were set.
                    if (unLockRangeMap.size() == 2) {
                        SpreadClientInvoker.invokeUnLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), unLockRangeMap);
                    }

                    if (lockRangeMap.size() == 2) {
                        SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
                    }
                }
            }
        }

    }

    private void dealDetailLockOrUnLock(Map<String, Object> lockRangeMap, List<Map<String, Object>> lockRangeList, int index, List<ReportCacheDto> cacheDtos, boolean editOnlyInDetails) {
        // A detail sheet editable only in details is locked whole; otherwise it is unlocked whole
        // and only the header ranges of dynamic summary areas are locked.
        if (editOnlyInDetails) {
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonMap("si", Collections.singletonList(index)));
        } else {
            SpreadClientInvoker.invokeUnLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonMap("si", Collections.singletonList(index)));
            lockRangeMap.put("si", index);

            for (ReportCacheDto reportCacheDto : cacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingEnum areaSetting = ((AreaSettingDto)reportCacheDto).getAreaSetting();
                    if (areaSetting == AreaSettingEnum.DYNAMIC_SUMMARY) {
                        SpreadSelector spreadSelector = ((AreaSettingDto)reportCacheDto).convert2Selector();
                        // The header range is built as (0, 0, startRow - 1, startCol + spanCol -
                        // 1). Example: startRow 5, startCol 2, spanCol 3 gives (0, 0, 4, 4).
                        SpreadSelector titleSpreadSelector = new SpreadSelector(0, 0, spreadSelector.getStartRow() - 1, spreadSelector.getStartCol() + spreadSelector.getSpanCol() - 1);
                        Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(titleSpreadSelector);
                        lockRangeList.add(rangeMap);
                    }

                    // selections is set only when the sheet has at least one AreaSettingDto; with
                    // none the map keeps only "si" and callers skip the lock call.
                    lockRangeMap.put("selections", lockRangeList);
                }
            }
        }

    }

    private void lockOrUnLockSheets(String orderSheetNumber) {
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTaskAndSheetNumber((Long)this.getModel().getDataEntity().getPkValue(), orderSheetNumber);
        if (!HRObjectUtils.isEmpty(rptTplByFillTask) && !HRObjectUtils.isEmpty(rptTplByFillTask.getDynamicObject("rpttpl"))) {
            Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
            Map<String, Object> unLockRangeMap = Maps.newHashMapWithExpectedSize(2);
            List<Map<String, Object>> lockRangeList = Lists.newArrayListWithExpectedSize(10);
            List<Map<String, Object>> unLockRangeList = Lists.newArrayListWithExpectedSize(10);
            // Used after row inserts; the index comes from indexOf in template order and the
            // ranges are rebuilt from the sheet's current cached areas.
            int index = this.getOrderSheetNumbers().indexOf(orderSheetNumber);
            List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam(), orderSheetNumber);
            if (cacheDtos.isEmpty()) {
                return;
            }

            lockRangeMap.put("si", index);
            unLockRangeMap.put("si", index);
            String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
            boolean editOnlyInDetails = DataStrategyService.ins().isEditOnlyInDetails((Long)this.getModel().getDataEntity().getPkValue(), orderSheetNumber);
            if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
                // Detail sheets get a new empty list here, so their lock ranges start empty on
                // each call.
                this.dealDetailLockOrUnLock(lockRangeMap, Lists.newArrayList(), index, cacheDtos, editOnlyInDetails);
                if (lockRangeMap.size() == 2) {
                    SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
                }

            } else {
                // Non-detail sheets use the same lock and unlock split as
                // initAllSheetLockOrUnLockCellMethod.
                if (!cacheDtos.isEmpty()) {

                    for (ReportCacheDto reportCacheDto : cacheDtos) {
                        if (reportCacheDto instanceof AreaSettingDto) {
                            AreaSettingEnum areaSetting = ((AreaSettingDto)reportCacheDto).getAreaSetting();
                            SpreadSelector spreadSelector = ((AreaSettingDto)reportCacheDto).convert2Selector();
                            Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(spreadSelector);
                            if (editOnlyInDetails) {
                                lockRangeList.add(rangeMap);
                            } else if (areaSetting.getIsLock()) {
                                lockRangeList.add(rangeMap);
                            } else {
                                unLockRangeList.add(rangeMap);
                            }
                        }
                    }

                    lockRangeMap.put("selections", lockRangeList);
                    unLockRangeMap.put("selections", unLockRangeList);
                }

                if (unLockRangeMap.size() == 2) {
                    SpreadClientInvoker.invokeUnLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), unLockRangeMap);
                }

                if (lockRangeMap.size() == 2) {
                    SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
                }

            }
        }
    }

    private void setViewElements(Long solutionId, String taskStatus) {
        DynamicObject disunit = (DynamicObject) this.getModel().getValue("disunit");
        if (!HRObjectUtils.isEmpty(disunit)) {
            Label orglable = this.getControl("orglable");
            orglable.setText(disunit.getString("name"));
        }
        // The fill cycle label needs both start and end times and is hidden for taskstatus D.
        if (!"D".equals(taskStatus)) {
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (!Objects.isNull(startTime) && !Objects.isNull(endTime)) {
                Label filltaskcycle = this.getControl("filltaskcycle");
                filltaskcycle.setText(SIMPLE_DATE_FORMAT.format(startTime) + "-" + SIMPLE_DATE_FORMAT.format(endTime));
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "fillcycleflex");
        }
        // The attachment count comes from the collect task identified by solutionId, not from this
        // fill task.
        List<Map<String, Object>> collectTaskAttachments =
            AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!collectTaskAttachments.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "attachmentflex");
            Label attachmentNumAp = this.getControl("attachmentnum");
            attachmentNumAp.setText(String.valueOf(collectTaskAttachments.size()));
        } else {
            this.getView().setVisible(Boolean.FALSE, "attachmentflex");
        }

        Label updateTimeAp = this.getControl("updatetimeap");
        Object lasrRdTime = this.getModel().getValue("lastrdtime");
        // A missing or non-date value shows "-".
        if (!Objects.isNull(lasrRdTime) && lasrRdTime instanceof Date) {
            updateTimeAp.setText(SIMPLE_DATETIME_FORMAT.format((Date)lasrRdTime));
        } else {
            updateTimeAp.setText("-");
        }

        if ("D".equals(taskStatus)) {
            Label stopTimeAp = this.getControl("stoptimeap");
            Object stopTime = this.getModel().getValue("stoptime");
            if (!Objects.isNull(stopTime) && stopTime instanceof Date) {
                stopTimeAp.setText(ISO_DATE_FORMAT.format((Date)stopTime));
            } else {
                stopTimeAp.setText("-");
            }
        }

        Object desc = this.getModel().getValue("desc");
        // An empty description or stop reason is replaced with "-" in the model; afterBindData
        // later clears the resulting dirty flag.
        if (Objects.isNull(desc) || desc instanceof String && HRStringUtils.isEmpty((String)desc)) {
            this.getModel().setValue("desc", "-");
        }

        if ("D".equals(taskStatus)) {
            Object stopReason = this.getModel().getValue("stopreason");
            if (Objects.isNull(stopReason) || stopReason instanceof String && HRStringUtils.isEmpty((String)stopReason)) {
                this.getModel().setValue("stopreason", "-");
            }
        }

        // The legend is loaded once per page; a non-empty "legend" cache entry skips the reload.
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }

    }

    private void initSpreadListener() {
        FillTaskUpdCellListener fillTaskUpdCellListener =
            new FillTaskUpdCellListener(super.getSpreadParam());
        // The listener runs before multi-value cell updates are applied.
        this.registerBeforeEvent(ActionNameEnum.UPDATE_MULVALUE, fillTaskUpdCellListener);
    }

    private void lockAllSheet() {
        // Attachments are disabled along with every sheet. Example: 3 sheets locks indices [0, 1,
        // 2].
        this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        List<String> orderSheetNames = getOrderSheetNumbers();
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
            .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
    }

    private AreaSettingDto getAreaSettingDto() {

        SheetManager sheetManager = super.getSheetData();

        String activeSheetName = getActiveSheetName();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        // Returns the active sheet's fill or total area from its cache invoker, or whatever null
        // the service gives when there is none.
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    private List<String> getOrderSheetNumbers() {
        // The template numbers in display order are cached per page as a JSON array, so the
        // collect task service is queried only on first use; only the key of each number and name
        // pair is kept.
        String rpttplNumberAndNames = this.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        if (StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) this.getModel().getValue("solution");
            long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");
            List<Pair<String, String>> rpttplSheetNumberAndNames =
                CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(
                rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            this.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }
        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    /**
     * 维护明细数据
     */
    private void showMaintainDetailForm() {
        CollectTaskQueryService service = ServiceFactory.getService(CollectTaskQueryService.class);
        DynamicObject collectTask = service.getCollectTask((Long) this.getModel().getValue("solution"));
        FormShowParameter formShowParameter = MaintainTalentDetailViewCommon.showMaintainTalentDetailForm(
            collectTask.getDynamicObject("reportclassify").getLong("id"),
            (Long) this.getModel().getDataEntity().getPkValue());
        // The page id is this page's id, "_mt_" and the task id, so it is unique per task. It is
        // stored under "maintaindetail" for beforeClosed to find the open page.
        String pageId = this.getView().getPageId() + "_mt_" + this.getModel().getValue("id");
        formShowParameter.setPageId(pageId);
        // Tasks filled on another unit's behalf pass "1" as isinsteadtask to the detail form.
        if ((Boolean) this.getModel().getValue("isinsteadtask")) {
            formShowParameter.setCustomParam("isinsteadtask", "1");
        }
        this.getView().getPageCache().put("maintaindetail", pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 是否需打开审计：父页面无type参数，或type为list、toHandle、toApply
     */
    private boolean isNeedOpenReverseCheck() {
        try {
            // Example: a parent type of "list" returns true, and so does a parent with no type
            // parameter; any exception while reading the parent's parameters also returns true.
            Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
            return customParams.isEmpty() || !customParams.containsKey("type") || Objects.equals(customParams.get("type"), "list")
                    || Objects.equals(customParams.get("type"),"toHandle") || Objects.equals(customParams.get("type"),"toApply");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 判断是否包含薪酬包sheet
     * 且当前数据中心参数表达国资委校核
     * @return boolean
     */
    private boolean isContainsXcNeedCheckSheet(){

        List<String> orderSheetNumbers = getOrderSheetNumbers();
        if (orderSheetNumbers.isEmpty()){
            return false;
        }
        RptTplQueryService rptTplQueryService = new RptTplQueryService();
        // True only when the workbook contains the template number returned by queryXcIncomeRptTpl
        // and the quick-fill data check switch is on.
        String tpl = rptTplQueryService.queryXcIncomeRptTpl();
        if (orderSheetNumbers.contains(tpl) && QuickFillConfigQueryService.getDatavali()) {
            return true;
        }
        return false;
    }

    /**
     * 校验消息入口的权限
     */
    private boolean checkMsgPermission() {
        // 校验功能权限
        String appId = "soehrr";
        // Both function items must pass; the first failure shows a closing dialog and stops
        // further checks.
        if (!this.checkOperatePermission("47150e89000000ac", appId)) {
            return false;
        }
        if (!this.checkOperatePermission("4715a0df000000ac", appId)) {
            return false;
        }

        // 校验数据权限
        Object pkValue = getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("id", "in", new Object[] {pkValue});
        // The data rule is matched through the HRMP service for this record's id only; a null
        // result or missing entry passes, and only an explicit false blocks.
        Map<Object, Boolean> dataPermResult = (Map<Object, Boolean>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule", new Object[] {
            RequestContext.get().getCurrUserId(), appId,
            "soehrr_filltask", "47150e89000000ac",
            new QFilter[] {filter}, Maps.newHashMapWithExpectedSize(16)});
        Boolean hasDataPerm = dataPermResult != null ? dataPermResult.get(pkValue) : null;
        if (Boolean.FALSE.equals(hasDataPerm)) {
            String dataDenyMsg = ResManager.loadKDString("不能查看。您没有【数据填报任务】【查询】的数据规则权限，请联系管理员。",
                "FillTaskPlugin_13", "sihc-soehrr-formplugin");
            // The dialog uses the "msg_no_permission" callback, which closes the form in
            // confirmCallBack.
            this.getView().showConfirm(dataDenyMsg, MessageBoxOptions.OK, new ConfirmCallBackListener(
                "msg_no_permission", this));
            return false;
        }
        return true;
    }

    /**
     * 校验功能权限
     */
    private boolean checkOperatePermission(String opItem, String appId) {
        // A denied permission shows its name in a dialog that closes the form, so this method is
        // only called on message-centre pages.
        Pair<Boolean, String> funcPerm =
            PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", opItem, appId);
        if (!funcPerm.getKey()) {
            String funcDenyMsg = String.format(
                ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25",
                    "sihc-soehrr-formplugin"),
                funcPerm.getRight());
            this.getView().showConfirm(funcDenyMsg, MessageBoxOptions.OK, new ConfirmCallBackListener(
                "msg_no_permission", this));
            return false;
        }
        return true;
    }
}

/*
 * Runs the edit form of a "soehrr_collecttask" data collection task. On bind it seeds defaults,
 * limits the start date and sets field visibility. F7 hooks filter the fill-unit and period
 * pickers, and property changes and confirm dialogs rebuild the "taskfillobjs" entry. Save and
 * publish pass only after a per-user permission check on the fill units. Most work goes to one
 * static CollectTaskFormService instance. The page cache ("oldClass", "oldUnit", "oldReportType",
 * "oldLargeDetil", "flag", "fillTaskId") and the distributed cache "collectTask" hold state
 * between the dialogs, operations and pages that a publish passes through.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 表单插件
 */
public final class CollectTaskFormPlugin extends HRDataBaseEdit implements CollectTaskConstants, UploadListener, BeforeF7SelectListener {

    /**
     * One service instance is shared by every open form; each call gets the view, model or event
     * it should act on.
     */
    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();

    private static final Log LOG = LogFactory.getLog(CollectTaskFormPlugin.class);

    private static final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");

    @Override
    public void registerListener(EventObject e) {
        // The plugin listens before the F7 picker opens on three fields, but beforeF7Select only
        // acts on "fillunits" and "belongperiod", so the "org" picker gets no filter from this
        // class.
        super.registerListener(e);
        //填报单位选择前监听
        BasedataEdit fillUnits = this.getView().getControl("fillunits");
        fillUnits.addBeforeF7SelectListener(this);

        //组织F7监听
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        //所属期间监听
        BasedataEdit belongPeriod = this.getView().getControl("belongperiod");
        belongPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // "ifinform" is forced to "1" on every bind, whatever the form status.
        this.getModel().setValue("ifinform", "1");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A new task starts now with tasksource 0, and initBelowOrg does the rest of the
        // new-record setup; an edited task has its values loaded through setDate instead.
        if (OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {//新增
            this.getModel().setValue("starttime", new Date());
            this.getModel().setValue("tasksource", 0);
            COLLECT_TASK_FORM_SERVICE.initBelowOrg(this.getView());
        } else if (OperationStatus.EDIT.equals(formShowParameter.getStatus())) {//编辑
            COLLECT_TASK_FORM_SERVICE.setDate(this.getModel());//赋初值
        }
        // 结束时间控制
        COLLECT_TASK_FORM_SERVICE.endTimeHandler(this.getView());
        //字段显示
        COLLECT_TASK_FORM_SERVICE.setFieldVisable(this.getView());

        //年度下拉值控制
        COLLECT_TASK_FORM_SERVICE.setYearComboItems(this.getView());

        // The start time picker cannot go earlier than the current date.
        DateTimeEdit startDateTime = getControl("starttime");
        startDateTime.setMinDate(HRDateTimeUtils.getNowDate());

        // Runs after the model values above are in place, because it shows or hides fields by the
        // loaded "reporttype".
        setReportType();

        COLLECT_TASK_FORM_SERVICE.setFastAutoFillVisible(this.getView());
        // Records with no "issuefillunitlevel" get "0", so later logic always finds a value.
        if (HRObjectUtils.isEmpty(this.getModel().getValue("issuefillunitlevel"))) {
            this.getModel().setValue("issuefillunitlevel", "0");
        }
        // Every value above was set by code, so the dirty flag is cleared; without this, closing
        // an untouched form would prompt about unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 填报单位与所属期间的F7过滤，所属期间按期间类型过滤
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The same listener serves two pickers, so the property name chooses the filter.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("fillunits".equals(propertyName)) {
            COLLECT_TASK_FORM_SERVICE.setFillUnitsShowParameter(beforeF7SelectEvent, this, this.getView());
        } else if ("belongperiod".equals(propertyName)) {
            // "belongperiod" lives in entry rows, so the period type is read from the row whose F7
            // button was clicked.
            int row = beforeF7SelectEvent.getRow();//获取点击F7按钮所在单据体的行索引
            DynamicObject periodTypeInfo = (DynamicObject) this.getModel().getValue("periodtype", row);
            // That row's "periodtype" must already be set, because its id is read directly; with
            // period type id 1001 the picker only lists periods whose periodtype equals 1001.
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("periodtype", "=", periodTypeInfo.getLong("id"))));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Null when the form was opened without a "filltask" custom parameter; save, batch setting
        // and publish each treat null differently.
        final Long fillTaskId = formShowParameter.getCustomParam("filltask");
        FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();
        // This branch never cancels the operation; it only shows a tip when "reportclassify" is
        // empty or opens the add-report picker.
        if ("addreport".equals(operateKey)) {
            if (HRObjectUtils.isEmpty(this.getModel().getValue("reportclassify"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“报表分类”。", "CollectTaskPlugin_2", "sihc-soehrr-formplugin"));
            } else {
                COLLECT_TASK_FORM_SERVICE.openAddReportF7(this, this.getView());
            }
        } else if ("batchsetting".equals(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("taskfillobjs");
            // Batch setting needs at least one selected row in "taskfillobjs"; with rows selected,
            // the dialog opens only when there is no fill task id, and otherwise nothing happens.
            int[] selectRows = entryGrid.getSelectRows();
            // 获取单据体选中行数 无填报对象时候提示
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0", "sihc-soehrr-formplugin"));
            } else {
                if (fillTaskId == null) {
                    COLLECT_TASK_FORM_SERVICE.openBatchSetting(this, this.getView());
                }
            }
        } else if ("save".equals(operateKey)) {
            // The third argument to getFieldTip is true when the field has a value, so each tip
            // reflects whether "org" and "disunit" are filled; both tips are always shown.
            FieldTip orgTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin"), "org", !HRObjectUtils.isEmpty(this.getModel().getValue("org")));
            FieldTip disUnitTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin"), "disunit", !HRObjectUtils.isEmpty(this.getModel().getValue("disunit")));
            this.getView().showFieldTip(orgTip);
            this.getView().showFieldTip(disUnitTip);
            // The fill unit ids collected from the model are the set the permission check tests.
            Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
            String message = ResManager.loadKDString("无”数据采集任务“的“保存”权限，请联系管理员。", "CollectTaskPlugin_32",
                                                     "sihc-soehrr-formplugin");
            // The fill task id reaches the save operation only when the check passes; a null id
            // becomes the text "null" through String.valueOf.
            if (checkPerm(args, fillUnits, message)){
                source.getOption().setVariableValue("filltask", String.valueOf(fillTaskId));
            }
        } else if ("publish".equals(operateKey) || "alllevelpublish".equals(operateKey)) {
            Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
            String message = ResManager.loadKDString("无”数据采集任务“的“发布”权限，请联系管理员。", "CollectTaskPlugin_31",
                                                     "sihc-soehrr-formplugin");
            Boolean isPerm = checkPerm(args, fillUnits, message);
            if (isPerm) {
                // The fill task id is stored under "collectTask" plus the task id, for example key
                // "collectTask88" for task 88, before fillTaskPublishHandle runs.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
                long collectTaskId = this.getModel().getDataEntity(true).getLong("id");
                if (fillTaskId != null) {
                    cache.put("collectTask" + collectTaskId, String.valueOf(fillTaskId));
                }
                // fillTaskPublishHandle may cancel the args, so the "filltask" option variable is
                // set only when the publish is still going ahead.
                COLLECT_TASK_FORM_SERVICE.fillTaskPublishHandle(fillTaskId, this.getView(), args);
                if (!args.isCancel()) {
                    source.getOption().setVariableValue("filltask", String.valueOf(fillTaskId));
                }
            }
        }
    }

    //权限控制
    private Boolean checkPerm(BeforeDoOperationEventArgs args, Set<Long> fillUnits, String message) {

        // The HR permission service is asked which "fillunits" values the current user may use for
        // "soehrr_collecttask" under the form's permission app id.
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", RequestContext.get().getCurrUserId(), appId, "soehrr_collecttask", "47150e89000000ac", "fillunits");
        // A result covering all values skips the loop; otherwise each fill unit id must be among
        // the allowed ids, which are parsed from strings with Long.parseLong.
        if (!result.isAll()) {
            Set<String> hasPermOrgs = result.getDimValueIds();
            List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
            // The first id not allowed shows the message, cancels the operation and returns FALSE;
            // for allowed ids {"10","20"} and fill units {10,30}, unit 30 stops it. An empty fill
            // unit set always passes.
            for (Long fillUnit : fillUnits) {
                if (!ids.contains(fillUnit)) {
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Fields in the data that are not on the form are skipped when the close check looks for
        // changes.
        e.setSkipNoField(true);
        // "status" is set back to "A" before the check. FormBizChangeUtils then handles "exeunits"
        // and "status", and if no business-changed property remains the dirty flag is cleared, so
        // this programmatic change alone does not trigger a close prompt.
        this.getModel().setValue("status", "A");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, new String[]{"exeunits", "status"});
        final List<IDataEntityProperty> bizChangedProperties = dataEntity.getDataEntityState().getBizChangedProperties();
        if (bizChangedProperties.isEmpty()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A successful save only refreshes the parent list.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            refreshList();
        } else if (("publish".equals(operateKey) || "alllevelpublish".equals(operateKey)) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String billFormId;
            // A list view logs under its bill form id; any other view logs under its own form id.
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView) this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            final AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
            AppLogUtils.recordNew(billFormId, operate.getOperateKey(), operate.getOperateName().toString(), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin"));
            refreshList();
            // "before" is true when the start time has already passed; it picks an immediate
            // publish rather than a timed publish on the message page.
            Date starttime = (Date) this.getModel().getValue("starttime");
            boolean before = starttime.before(new Date());
            boolean ismsg = (boolean) this.getModel().getValue("ismsg");
            // An all-level publish opens its own result form with the first saved pk id and the
            // task name, then returns, so neither the message page nor the detail page opens.
            if ("alllevelpublish".equals(operateKey)) {
                CollectTaskFormService collectTaskFormService = new CollectTaskFormService();
                String taskName = this.getModel().getDataEntity().getString("name");
                collectTaskFormService.openAllLevelTaskPubShowForm(this.getView(), before, ismsg, (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0), taskName);
                return;
            }
            if (ismsg) {
                openMsgShowForm(before);
            } else {
                showDataReportTaskPage();
            }

        } else if ("deleteentry".equals(operateKey)) {
            // The fill units are collected again after entry rows are deleted; the returned set is
            // not used here.
            COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Each callback id belongs to a confirm dialog raised by a change handler; Yes applies the
        // change and No puts back the previous value kept in the page cache.
        if ("changeReportClass".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //获取单据体 清空单据体   下面在对报表分类赋值
                this.getModel().deleteEntryData("taskfillobjs");
                final DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                this.getModel().setValue("reporttype", null);
                // The "reportclasschange" marker is put before "islarge" is reset and removed
                // after fillTaskSetting, so only code that runs in between can see it.
                this.getPageCache().put("reportclasschange", "cancel");
                this.getModel().setValue("islarge", Boolean.FALSE);
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reportclassify");
                this.getPageCache().remove("reportclasschange");
            } else {
                String id = this.getPageCache().get("oldClass");
                // "flag" is written before the old classification is restored; "oldClass" must be
                // in the page cache, because Long.parseLong throws on a missing value.
                this.getPageCache().put("flag", "cancel");
                this.getModel().setValue("reportclassify", Long.parseLong(id));
            }
        } else if ("changeDisUnit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //批量修改填报单位
                List<DynamicObject> cofigExeUnit = COLLECT_TASK_FORM_SERVICE.getCofigExeUnit(this.getView());
                DynamicObjectCollection taskFillObjEntry = this.getModel().getEntryEntity("taskfillobjs");
                if (!cofigExeUnit.isEmpty()) {
                    for (DynamicObject taskFillObj : taskFillObjEntry) {
                        DynamicObjectCollection fillUnits = taskFillObj.getDynamicObjectCollection("fillunits");
                        //批量修改填报单位 先清空历史填报单位
                        fillUnits.clear();
                        cofigExeUnit.forEach(fillUnitobj -> {
                            DynamicObject fillUnit = fillUnits.addNew();
                            fillUnit.set("fbasedataid", fillUnitobj);
                        });

                    }
                } else {//如果未配置任务执行单位 那就全部置空
                    // With no execution unit configured, every row's "fillunits" is set to null.
                    for (DynamicObject taskFillObj : taskFillObjEntry) {
                        taskFillObj.set("fillunits", null);
                    }
                }

                // The rows were changed on the data objects directly, not through setValue, so the
                // grid is redrawn explicitly.
                this.getView().updateView("taskfillobjs");
            } else {
                this.getPageCache().put("flag", "cancel");
                // As with the classification, "flag" is set before the old unit id is put back
                // from "oldUnit".
                this.getModel().setValue("disunit", Long.parseLong(this.getPageCache().get("oldUnit")));

            }
        } else if ("changeReportType".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Yes clears the entry and rebuilds the settings keyed by "reporttype", while the
                // large-report branch below rebuilds them keyed by "reportclassify".
                this.getModel().deleteEntryData("taskfillobjs");
                final DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reporttype");
            } else {
                // No puts back the cached report type text, with "flag" set first as in the other
                // branches.
                String reportType = this.getPageCache().get("oldReportType");
                this.getPageCache().put("flag", "cancel");
                this.getModel().setValue("reporttype", reportType);
            }
        } else if ("changeLarge".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("taskfillobjs");
                final DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reportclassify");
            } else {
                String isLarge = this.getPageCache().get("oldLargeDetil");
                this.getPageCache().put("flag", "cancel");
                // On No, a cached "oldLargeDetil" of "true" sets "islarge" to FALSE, and any other
                // cached text sets it to TRUE.
                if (HRStringUtils.equals("true", isLarge)) {
                    this.getModel().setValue("islarge", Boolean.FALSE);
                } else {
                    this.getModel().setValue("islarge", Boolean.TRUE);
                }
            }
        } else if ("collectTaskForm".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only Yes continues; any other answer leaves the task unpublished.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                collectTaskConfirmHandle();
            }
        }
    }

    private void collectTaskConfirmHandle() {
        // "is_confirm" stays in the page cache after a successful publish and is removed on
        // failure.
        this.getPageCache().put("is_confirm", "1");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        long collectTaskId = this.getModel().getDataEntity(true).getLong("id");
        // The fill task id for this publish comes from the page cache key "fillTaskId" and is
        // stored under the same "collectTask" key that beforeDoOperation writes.
        cache.put("collectTask" + collectTaskId, this.getPageCache().get("fillTaskId"));

        OperateOption option = OperateOption.create();
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // invokeOperation runs the full "publish" operation, so beforeDoOperation above runs
        // again, including its permission check.
        OperationResult operationResult = this.getView().invokeOperation("publish");
        if (operationResult.isSuccess()) {
            String billFormId;
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView) this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            // The log entry uses the fixed operation key "publish" and its localized name, because
            // no operation event is available here.
            AppLogUtils.recordNew(billFormId, "publish", ResManager.loadKDString("发布", "CollectTaskOperateRecordLogPlugin_1",
                    "sihc-soehrr-formplugin"), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0",
                    "sihc-soehrr-formplugin"));
            refreshList();
            Date starttime = (Date) this.getModel().getValue("starttime");
            boolean before = starttime.before(new Date());
            boolean ismsg = (boolean) this.getModel().getValue("ismsg");
            if (ismsg) {
                openMsgShowForm(before);
            } else {
                showDataReportTaskPage();
            }
            // The edit form closes only after the next page has been opened.
            this.getView().close();
        } else {
            this.getPageCache().remove("is_confirm");
            // Only the first error or validation message is shown.
            String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            this.getView().showTipNotification(errMsg);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Pickers and dialogs opened by the service return here, and the action id chooses the
        // handler that applies their results.
        final String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        if ("addreport".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.addReportCloseCallBackHandler(closedCallBackEvent, view);
        } else if ("fillunits".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.fillUnitsCloseCallBackHandler(closedCallBackEvent, view);
        } else if ("batchsetting".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.batchTaskSettingCallBackHandler(closedCallBackEvent, view);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The row index of the first change only matters for entry fields; the time and period
        // handlers use it to find the row.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        String name = args.getProperty().getName();
        IFormView view = this.getView();
        // 数据采集时间
        if ("datastarttime".equals(name) || "dataendtime".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.modifyTime(name, rowIndex, view);
        }
        // 报表分类
        else if ("reportclassify".equals(name)) {
            // A change of classification goes through two steps: the main change handler, then the
            // fast-fill update.
            COLLECT_TASK_FORM_SERVICE.reportClassifyChangeHandler(args, view, this);
            COLLECT_TASK_FORM_SERVICE.reportClassifyChangeHandlerDealFastFill(view);

        }
        // 所属期间
        else if ("belongperiod".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.belongPeriodChangeHandler(args, rowIndex, view);
        }
        //年度
        else if ("year".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.yearChangeHandler(view);
        }
        else if ("disunit".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.disUnitChangeHanlder(args, view, this);
        }
        // 开始时间
        else if ("starttime".equals(name)) {
            // 结束时间控制
            COLLECT_TASK_FORM_SERVICE.endTimeHandler(view);
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (!HRObjectUtils.isEmpty(endTime) && !HRObjectUtils.isEmpty(startTime) && startTime.after(endTime)) {
                this.getModel().setValue("endtime", null);
            }
        } else if ("endtime".equals(name)) {
            // 结束时间
            COLLECT_TASK_FORM_SERVICE.endTimeChangeHandler(args, this.getView());
        } else if ("fillunits".equals(name)) {
            // Editing a row's fill units collects the fill units again; the result is not kept
            // here.
            COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
        } else if ("reporttype".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.reportTypeChangeHandler(args, view, this);
        } else if ("islarge".equals(name)) {
            COLLECT_TASK_FORM_SERVICE.isLargeChangeHandler(args, view, this);
        }


    }

    private void setReportType() {
        // A task with a report type gets that field marked mandatory; without one, both
        // "reporttype" and "islarge" are hidden.
        String reportType = (String) this.getModel().getValue("reporttype");
        if (!HRStringUtils.isEmpty(reportType)) {
            ComboEdit comboEdit = this.getView().getControl("reporttype");
            comboEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, "reporttype", "islarge");
        }
    }

    private void refreshList() {
        // Only a form opened from a parent view refreshes it; sendFormAction sends the parent's
        // refresh to the client.
        IFormView parentView = this.getView().getParentView();
        if (!HRObjectUtils.isEmpty(parentView)) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    private void openMsgShowForm(boolean before) {
        // 打开新页面（消息发送页面）详见String pageId
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 表单ID
        formShowParameter.setFormId("soehrr_msgsend_pub");
        // pageId
        formShowParameter.setPageId("soehrr_msgsend_pub" + this.getModel().getDataEntity().getPkValue() + RequestContext.get().getGlobalSessionId() + "publish");
        // 主键
        formShowParameter.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
        // 标识来自发布页面
        formShowParameter.setCustomParam("page", "publishDetails");
        //传递参数，判断是直接发布 还是定时发布
        if (before) {
            formShowParameter.setCustomParam("parameteroptype", "publish");
        } else {
            formShowParameter.setCustomParam("parameteroptype", "timed_publish");
        }
        this.getView().showForm(formShowParameter);
    }

    // 发布后进入采集任务详情页面
    private void showDataReportTaskPage() {
        // 打开新页面（详情页面）详见String pageId
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 表单ID
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // pageId
        formShowParameter.setPageId("soehrr_clcttaskdet" + this.getModel().getDataEntity(true).getPkValue() + RequestContext.get().getGlobalSessionId());
        // 标题
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + this.getModel().getValue("name"));
        // 主键
        formShowParameter.setCustomParam("id", this.getModel().getDataEntity(true).getPkValue());
        // 标识来自发布页面
        formShowParameter.setCustomParam("successsIdf", "publishSuccess");
        // 传递参数详情页标识直接发布
        formShowParameter.setCustomParam("parameteroptype", "publish");
        this.getView().showForm(formShowParameter);
    }
}

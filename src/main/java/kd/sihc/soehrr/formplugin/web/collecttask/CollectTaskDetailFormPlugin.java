/*
 * Runs a collection-task detail page: it loads the task named by the "id" custom parameter, fills
 * the header fields, and swaps three embedded views (task info, task track, summary list) into the
 * shared container "flex_def" from clickable tab panels. The page cache carries "status" and
 * "isRoot" from beforeBindData to afterBindData, showReportSum and the stop callback. Completing
 * or stopping a task takes two steps: beforeDoOperation checks permission and status and opens a
 * confirm box, then confirmCallBack reloads the task, checks again and runs the "finish" or "stop"
 * operation on soehrr_collecttask. checkPerm and checkSumStatus are shared by both steps.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 采集任务详情
 */
public final class CollectTaskDetailFormPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(CollectTaskDetailFormPlugin.class);
    /**
     * Bound to the soehrr_collecttask entity and used for every load of the task record by its id.
     */
    private final HRBaseServiceHelper soehrrCollecttask = new HRBaseServiceHelper("soehrr_collecttask");
    /**
     * Fill tasks are found through their "solution" field, which holds the collection task id.
     */
    private final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");
    /**
     * Supplies the administrative org scope that checkPerm tests against the task's disunit.
     */
    private final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only these three panels are clickable; click() turns their numeric suffix into tab order
        // 0, 1 or 2.
        this.addClickListeners("flexactive0", "flexactive1", "flexactive2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取表单的动态对象
        long collecttaskId = this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject collectTask = soehrrCollecttask.loadSingle(collecttaskId);
        String status = collectTask.getString("status");
        // A matching fill task must exist, because the next step reads its status without a null
        // check.
        DynamicObject fillTaskInfo = soehrrFilltask.loadOne("id,taskstatus", new QFilter("solution", "=", collecttaskId).toArray());

        Date endTime = collectTask.getDate("endtime");
        this.getModel().setValue("name", collectTask.getString("name"));
        this.getModel().setValue("endtime", endTime);
        this.getModel().setValue("taskstatus", status);
        // Status is cached only when non-empty; afterBindData reads it to choose the first tab,
        // and a missing entry leads to tab 0.
        if (!HRStringUtils.isEmpty(status)) {
            this.getPageCache().put("status", status);
        }
        String idLinks = collectTask.getString("idlinks");
        // A non-empty idlinks with no comma marks a root task, e.g. "123" is root while "5,123" is
        // not. The cached "isRoot" flag later becomes the summary list's isRoot parameter and
        // switches on recursive stopping.
        if (StringUtils.isNotEmpty(idLinks) && !idLinks.contains(",")) {
            this.getView().setVisible(Boolean.TRUE, "baritemap", "baritemap1");
            getPageCache().put("isRoot", "isRoot");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baritemap", "baritemap1");
            getPageCache().remove("isRoot");
        }
        // Runs after the idlinks branch, so a fill task that is not yet effective hides baritemap
        // on a root task too.
        if ("E".equals(fillTaskInfo.getString("taskstatus"))) {
            this.getView().setVisible(false, "baritemap");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Pending notices from the caller are shown and cleared before the initial tab is chosen.
        msgShowSuccess();
        String status = this.getPageCache().get("status");
        String fromSumReports = this.getView().getFormShowParameter().getCustomParam("fromSumReports");
        // When opened with fromSumReports set, the page reports a save and jumps straight to the
        // summary tab, skipping the status-based choice.
        if (!StringUtils.isEmpty(fromSumReports)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FillDetailRptPlugin_0", "sihc-soehrr-formplugin"));
            this.clickActiveOrder(2);
            return;
        }
        // Statuses "B" and "C" open the task track tab; any other status, or none cached, opens
        // task info.
        if ("B".equals(status) || "C".equals(status)) {
            this.clickActiveOrder(1);
        } else {
            this.clickActiveOrder(0);
        }
    }

    /**
     * Shows a one-time notice chosen by "successsIdf", but only when both it and "parameteroptype"
     * are non-empty. For "success", the op type key is resolved through MsgSendNameEnum to fill
     * the %1$s placeholder. Unknown values show nothing but still clear the parameters.
     */
    private void msgShowSuccess() {
        String customParam = this.getView().getFormShowParameter().getCustomParam("successsIdf");
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if (!HRStringUtils.isEmpty(customParam) && !HRStringUtils.isEmpty(opType)) {
            switch (customParam) {
                case "success":
                    this.getView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin", MsgSendNameEnum.valueByKey(opType).getVlaue()));
                    break;
                case "error":
                    this.getView().showTipNotification(ResManager.loadKDString("仅“待上报”的填报任务，允许“发送消息”。", "MsgSendPlugin_8", "sihc-soehrr-formplugin"));
                    break;
                case "publishSuccess":
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MsgSendPlugin_15", "sihc-soehrr-formplugin"));
                    break;
                default:
            }
            // Both parameters are cleared and the show parameter is cached again, so a later
            // rebind such as a refresh does not repeat the notice.
            this.getView().getFormShowParameter().setCustomParam("successsIdf", null);
            this.getView().getFormShowParameter().setCustomParam("parameteroptype", null);
            this.getView().cacheFormShowParameter();
        }

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Any control whose key contains "flexactive" is treated as a tab panel.
        if (key.contains("flexactive")) {
            // The last character is parsed as the order, e.g. "flexactive2" gives 2, so only
            // single-digit suffixes work and a non-digit ending makes parseInt throw.
            this.clickActiveOrder(Integer.parseInt(key.substring(key.length() - 1)));
        }
    }

    /**
     * Puts the no-data page in flex_def first, then restyles the panels and opens the view for the
     * chosen order. An order outside 0–2 leaves the no-data page showing.
     */
    private void clickActiveOrder(int order) {
        showNoDataPage();
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        //是否选中，默认选中值
        String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJhY2tncm91bmQ6IHZhcigtLXRoZW1lLWNvbG9yLWxldmVsMSk7XG4gICAgICBjb2xvcjogdmFyKC0tdGhlbWUtY29sb3IpO1xufVxuJCBbaWRePVwibGFiY2lyY2xlXCJde1xuICAgICAgYmFja2dyb3VuZDogJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG4gICAgICBoZWlnaHQ6MTRweCAhaW1wb3J0YW50O1xuICAgICAgd2lkdGg6MTRweCAhaW1wb3J0YW50O1xufSJ9";
        selectedStyle.put("cstyles", activeSelectStyle);
        //是否选中，默认未选中值
        String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICAgYmFja2dyb3VuZDogdmFyKC0tdGhlbWUtY29sb3ItbGV2ZWwxKTtcbiAgICAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbn0ifQ==";
        style.put("cstyles", activeStyle);
        // Every panel is reset to the unselected style before one panel gets the selected style,
        // so only one tab ever looks active.
        for (int i = 0; i < 8; i++) {
            this.getView().updateControlMetadata("flexactive" + i, style);
        }
        this.getView().updateControlMetadata("flexactive" + order, selectedStyle);

        switch (order) {
            case 0:
                showTaskInfo();
                break;
            case 1:
                showTaskTrack();
                break;
            case 2:
                showReportSum();
                break;
            default:
        }
    }

    /**
     * Opens the task info form read-only on the same primary key as this page.
     */
    private void showTaskInfo() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soehrr_collecttaskinfo");
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(this.getView().getFormShowParameter().getCustomParam("id"));
        //在某个控件展示
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("flex_def");
        // Any non-null "hasRight" value from the caller grants the right flag; its actual value is
        // never read.
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("hasRight"))) {
            baseShowParameter.setHasRight(true);
        }
        this.getView().showForm(baseShowParameter);
    }


    /**
     * The track view gets the task id as "collectTaskId" and the caller's "issuefillunitlevel"
     * value passed through unchanged.
     */
    private void showTaskTrack() {
        FormShowParameter formShowParameter = new FormShowParameter();
        //在某个控件展示
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flex_def");
        formShowParameter.setFormId("soehrr_tasktraceview");
        formShowParameter.setCustomParam("collectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
        formShowParameter.setCustomParam("issuefillunitlevel", this.getView().getFormShowParameter().getCustomParam("issuefillunitlevel"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Embeds a bos_list over soehrr_sumreports. The root flag is passed as a Boolean, true
     * whenever beforeBindData cached "isRoot".
     */
    private void showReportSum() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("soehrr_sumreports");
        listShowParameter.setFormId("bos_list");
        //在某个控件展示
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flex_def");
        // 自定义参数
        listShowParameter.setCustomParam("collectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
        listShowParameter.setCustomParam("isRoot", StringUtils.isNotEmpty(getPageCache().get("isRoot")));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Fills flex_def with a placeholder, so the previous tab's content does not stay if no view
     * replaces it.
     */
    private void showNoDataPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        //在某个控件展示
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flex_def");
        formShowParameter.setFormId("soebs_nodata");
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "complete" and "stop" keys are intercepted; other operations pass through
        // untouched.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // The complete checks run in this order: permission, status "B", fill task not "E", then
        // summary status. Any failure cancels the operation with its own notice. When all pass,
        // showCompleteConfirm opens the confirm box and the operation is cancelled as well, since
        // the task is finished in confirmCallBack.
        if ("complete".equals(operate.getOperateKey())) {
            long collecttaskId = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject collectTaskInfo = soehrrCollecttask.loadOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            if (!checkPerm(collectTaskInfo)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin")));
                args.setCancel(true);
                return;
            }
            if ("B".equals(collectTaskInfo.getString("status"))) {
                // The fill task is looked up again here with queryOne and must exist, since its
                // status is read directly.
                DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,taskstatus", new QFilter("solution", "=", collecttaskId));
                if ("E".equals(fillTaskInfo.getString("taskstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在“未生效”的数据填报任务,不允许完成采集任务。", "CollectTaskformPlugin_3", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                } else if (checkSumStatus(collecttaskId, args)) {
                    showCompleteConfirm();
                    args.setCancel(true);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        } else if ("stop".equals(operate.getOperateKey())) {
            long collecttaskId = this.getView().getFormShowParameter().getCustomParam("id");
            // Stopping accepts both "B" and "C" statuses, here and in the confirm callback; every
            // other status is rejected and cancelled.
            DynamicObject collectTaskInfo = soehrrCollecttask.loadOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            if (!checkPerm(collectTaskInfo)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin")));
                args.setCancel(true);
                return;
            }

            if ("B".equals(collectTaskInfo.getString("status"))) {
                showStopConfirm();
            } else if ("C".equals(collectTaskInfo.getString("status"))) {
                showStopConfirm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Confirm answers are sent to confirmCallBack, which branches on the callback id given to
        // the listener.
        if (HRStringUtils.equals("complete", operateKey)) {
            ConfirmCallBackListener confirm = new ConfirmCallBackListener("completeConfirm", this);
            this.getView().showConfirm(ResManager.loadKDString("任务完成后，“未上报”的填报任务将不可再上报，且不可再进行报表汇总，确定操作完成？", "CollectTaskformPlugin_0", "sihc-soebs-formplugin"), MessageBoxOptions.OKCancel, confirm);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both branches reload the full task record because executeOperate needs a complete
        // DynamicObject. Permission is checked again because the record can change while the
        // dialog is open.
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if ("completeTask".equals(event.getCallBackId())) {

            if (result == MessageBoxResult.Yes) {
                long collecttaskId = this.getView().getFormShowParameter().getCustomParam("id");

                DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());
                if (!checkPerm(collecttaskInfo)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin")));
                    return;
                }

                // With null args, checkSumStatus only shows its tip and returns false, since there
                // is no operation to cancel.
                if(!checkSumStatus(collecttaskId,null)){
                    return ;
                }

                // Status is read from the freshly loaded record, so a task that left "B" while the
                // dialog was open gets the tip instead of being finished.
                String status = collecttaskInfo.getString("status");
                if (HRStringUtils.equals("B", status)) {
                    OperateOption operateOption = OperateOption.create();
                    // The stop reason is passed as an operation variable. PERM_IGNORE_CHECKAPP
                    // "true" goes along with it, after checkPerm has already passed above.
                    operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已完成，填报任务未上报。", "CollectTaskformPlugin_2", "sihc-soebs-formplugin"));
                    operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", "true");
                    OperationResult operationResult = OperationServiceHelper.executeOperate("finish", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("完成采集任务。", "CollectTaskformPlugin_9", "sihc-soebs-formplugin"));
                        // The refresh rebinds the page, and the status cached in beforeBindData
                        // then picks the tab again.
                        this.getView().invokeOperation("refresh");
                        AppLogUtils.recordNew("soehrr_collecttask", "finish", ResManager.loadKDString("完成任务", "CollectTaskformPlugin_13", "sihc-soehrr-formplugin"), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin"));
                    } else {
                        // On failure only the first error of the first validation result is shown,
                        // or the result's message when it holds no validation error.
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        String message = validateErrors.isEmpty() ? operationResult.getMessage() : ((OperateErrorInfo) validateErrors.get(0).getAllErrorInfo().get(0)).getMessage();
                        this.getView().showErrorNotification(message);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin"));
                }
            }
        } else if ("stopTask".equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                long collecttaskId = this.getView().getFormShowParameter().getCustomParam("id");
                // The stop branch follows the complete branch but skips the summary check.
                DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());

                if (!checkPerm(collecttaskInfo)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin")));
                    return;
                }
                String status = collecttaskInfo.getString("status");
                if (HRStringUtils.equals("B", status) || HRStringUtils.equals("C", status)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已终止。", "CollectTaskformPlugin_8", "sihc-soebs-formplugin"));
                    operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", "true");
                    // The variable holds its own name as a flag for a root task and an empty
                    // string otherwise, based on the "isRoot" cache entry set in beforeBindData.
                    operateOption.setVariableValue("isRecursiveAllSolution", StringUtils.isNotEmpty(getPageCache().get("isRoot")) ? "isRecursiveAllSolution" : "");
                    OperationResult operationResult = OperationServiceHelper.executeOperate("stop", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "CollectTaskformPlugin_10", "sihc-soebs-formplugin"));
                        // Unlike the complete branch, the log is written before the refresh; both
                        // run only on success.
                        AppLogUtils.recordNew("soehrr_collecttask", "stop", ResManager.loadKDString("终止任务", "CollectTaskformPlugin_14", "sihc-soehrr-formplugin"), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin"));
                        this.getView().invokeOperation("refresh");
                    } else {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        String message = validateErrors.isEmpty() ? operationResult.getMessage() : ((OperateErrorInfo) validateErrors.get(0).getAllErrorInfo().get(0)).getMessage();
                        this.getView().showErrorNotification(message);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin"));
                }
            }
        }
    }

    /**
     * Looks up summary reports by collecttask and passes only if at least one exists and at least
     * one has isfinalversion true. For example, three reports that are all non-final count 0 and
     * show the "set final version" tip. The args parameter may be null, in which case nothing is
     * cancelled.
     */
    private boolean checkSumStatus(Long collecttaskId, BeforeDoOperationEventArgs args){
        DynamicObject[] sumReports = SumTaskService.ins().query("sumstatus,isfinalversion", new QFilter("collecttask", "=", collecttaskId).toArray());

        if (Objects.isNull(sumReports) || sumReports.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先进行数据汇总。", "CollectTaskformPlugin_16", "sihc-soehrr-formplugin"));
            if(Objects.nonNull(args)){
                args.setCancel(true);
            }
            return false;
        }
        // Counts final-version reports; any count above zero is enough, so duplicate final
        // versions still pass.
        long finalVersionCount = Arrays.stream(sumReports).filter(item -> item.getBoolean("isfinalversion")).count();
        if(finalVersionCount == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("请设置最终版本的汇总数据。", "CollectTaskformPlugin_17", "sihc-soehrr-formplugin"));
            if(Objects.nonNull(args)){
                args.setCancel(true);
            }
            return false;
        }
        return true;
    }


    /**
     * 完成任务确认框
     */
    private void showCompleteConfirm() {
        this.getView().showConfirm(ResManager.loadKDString("任务完成后，“未上报”的填报任务将不可再上报，且不可再进行报表汇总，确定操作完成？", "CollectTaskformPlugin_6", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("completeTask", this));
    }

    /**
     * 终止任务确认框
     */
    private void showStopConfirm() {
        this.getView().showConfirm(ResManager.loadKDString("任务终止后，“未上报”的填报任务将不可再上报，且不可再进行报表汇总，确定操作终止？", "CollectTaskformPlugin_7", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("stopTask", this));
    }


    /**
     * Applies two gates in turn. The admin-org result is tested against the task's disunit id,
     * then the user's permitted orgs against its org id. An all-org flag in either gate returns
     * true at once, skipping any later gate. An empty result object skips its gate, so two empty
     * results allow access. Example: admin orgs [10, 20] with disunit 20 pass the first gate, then
     * permitted orgs [5] with org 7 return false.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        // The form's check-right app id sets the scope of the admin-org lookup.
        AuthorizedOrgResult userAdminOrgs = this.collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", this.getView().getFormShowParameter().getCheckRightAppId());
        // The second argument asks the permission service for the current user's orgs across all
        // of them; the result is fetched even when the first gate decides.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }

            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // The disunit and org references are dereferenced without null checks, so the task
            // must have both set whenever these gates apply.
            if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                return false;
            }
        }

        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }

            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                return false;
            }
        }

        return true;
    }
}

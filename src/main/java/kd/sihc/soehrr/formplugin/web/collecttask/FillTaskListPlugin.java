/*
 * Drives a list of data fill tasks by filtering rows, filling display values, gating row actions
 * and opening related forms. When the list shows soehrr_filltask, rows with taskstatus E are
 * hidden. beforePackageData loads the whole page's tasks and their linked collect tasks into two
 * maps keyed by task id, and packageData reads those maps for each cell, so the first must run
 * before the second for a page. Clicks on the name link check function and data-rule permission
 * before opening the task. Successful fill, issuetask and viewissuetask operations, together with
 * confirm callbacks, open the fill, issue or collect task forms.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soecadm.business.internal.ServiceFactory;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.common.enums.RCheckSourceEnum;

/**
 * @description: 数据填报列表插件
 */

public final class FillTaskListPlugin extends AbstractListPlugin {

    /**
     * Static and shared by every plugin instance; all fill task lookups in this class go through
     * it.
     */
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);

    /**
     * Per-page cache of fully loaded fill tasks keyed by task id, written in beforePackageData and
     * read in packageData; entries from earlier pages are overwritten, not cleared.
     */
    private Map<Long, DynamicObject> taskMap = new NullableConcurrentHashMap<>(256);

    /**
     * Maps task id to its linked collect task, or to null when the task's hatchsolution id matched
     * no collect task; the nullable map keeps such null values instead of rejecting them.
     */
    private Map<Long, DynamicObject> taskHatchSolutionMap = new NullableConcurrentHashMap<>(256);


    private static final Log log = LogFactory.getLog(FillTaskListPlugin.class);

    /**
     * Narrows the list before the base class builds its query.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // The event source is cast to BillList, so the filter below is added only when that list
        // shows the soehrr_filltask bill.
        BillList billList = (BillList) event.getSource();
        //获取的列表标识
        String billFormId = billList.getBillFormId();
        if ("soehrr_filltask".equals(billFormId)) {
            // Sets a single custom condition that hides rows whose taskstatus is E; this is done
            // before super.setFilter so the base handling receives it.
            event.setCustomQFilters(Collections.singletonList(new QFilter("taskstatus", "!=", "E")));
        }
        super.setFilter(event);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // Runs once per page before any cell is packaged, so every lookup in packageData must be
        // prepared here.
        super.beforePackageData(event);
        // Reloads the page's rows by primary key so that fields such as hatchsolution, exeunit and
        // disunit are present on each task object.
        DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE.queryFillTasks(event.getPageData().stream().map(DataEntityBase::getPkValue).toArray());
        // Gathers each task's hatchsolution value, which is the id of its linked collect task, so
        // all of them can be fetched in one query.
        List<Object> hatchSolutionIds = Arrays.stream(taskList).map(item -> item.get("hatchsolution")).collect(Collectors.toList());
        DynamicObject[] collectTasks = CollectTaskQueryService.getByTaskId(hatchSolutionIds);
        // Collectors.toMap throws on a duplicate key, so each collect task id must appear once in
        // the query result.
        Map<Long, DynamicObject> collectTaskMap = Arrays.stream(collectTasks).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        // Task id to hatchsolution id; like the map above, this fails on duplicate task ids.
        Map<Long, Long> taskHatchSolutionIds = Arrays.stream(taskList).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("hatchsolution")));
        for (DynamicObject task : taskList) {
            Long taskId = task.getLong("id");
            // When the org alias is empty and an exeunit is set, the exeunit name is copied into
            // the in-memory task so the alias column shows something; no save is done here.
            if (task.getLocaleString("orgalias").isEmpty() && !HRObjectUtils.isEmpty(task.getDynamicObject("exeunit"))) {
                task.set("orgalias", new LocaleString(task.getDynamicObject("exeunit").getString("name")));
            }
            taskMap.put(taskId, task);
            // Two-step lookup: task id to hatchsolution id, then to the collect task; the value
            // stays null when no collect task with that id was returned.
            taskHatchSolutionMap.put(taskId, collectTaskMap.get(taskHatchSolutionIds.get(taskId)));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Called per cell; the row's primary key selects the task and collect task cached in
        // beforePackageData.
        Object pkValue = event.getRowData().getPkValue();
        DynamicObject task = taskMap.get(pkValue);
        DynamicObject hatchSolution = taskHatchSolutionMap.get(pkValue);
        boolean issueUnpublished;
        // A task with no linked collect task counts as not yet issued; otherwise only collect task
        // status A counts. Example: status B gives false, which hides issuetask and may show
        // viewissuetask.
        if (hatchSolution == null){
            issueUnpublished = true;
        }
        else {
            issueUnpublished = hatchSolution.getString("status").equals("A");
        }
        // Only the orgalias column gets its display value replaced, using the alias set or filled
        // in beforePackageData.
        if ("orgalias".equals(event.getColKey())) {
            event.setFormatValue(task.getLocaleString("orgalias"));
        }
        String taskStatus = task.getString("taskstatus");
        String billStatus = task.getString("billstatus");
        boolean isinsteadtask = task.getBoolean("isinsteadtask");
        // An issuefillunitlevel of "1" marks the task as distributed to all levels, which hides
        // issuetask.
        boolean isDistributeAll = "1".equals(task.getString("issuefillunitlevel"));
        String disUnit = task.getString("disunit.name");
        String exeUnit = task.getString("exeunit.name");
        // Only operation column cells carry a list of OperationColItem, so the visibility rules
        // apply only there.
        if (event.getSource() instanceof ListOperationColumnDesc) {
            // In the fill rule, && binds tighter than ||, so fill shows for taskstatus A with
            // billstatus A or G, or taskstatus C with billstatus G or F; for example C with A is
            // hidden. issuetask needs all of these: A/A, differing disunit and exeunit names, no
            // issued collect task, not an instead task and not distributed to all. viewissuetask
            // needs an issued collect task and not an instead task.
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // 填报 待上报/已打回
            operationColItems.stream().filter(operationColItem -> "fill".equals(operationColItem.getOperationKey())).forEach(operationColItem -> operationColItem.setVisible(
                    "A".equals(taskStatus) &&
                            ("A".equals(billStatus) ||
                                    "G".equals(billStatus)) ||
                    ("C".equals(taskStatus) &&
                            ("G".equals(billStatus) ||
                                    "F".equals(billStatus)))));
            //设置下发任务按钮是否可用
            operationColItems.stream().filter(operationColItem -> "issuetask".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible("A".equals(taskStatus) && "A".equals(billStatus) && !HRStringUtils.equals(disUnit, exeUnit) && issueUnpublished && !isinsteadtask && !isDistributeAll));
            //查看下发任务可用状态
            operationColItems.stream().filter(operationColItem -> "viewissuetask".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(hatchSolution != null && !issueUnpublished && !isinsteadtask));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the name column is taken over; setCancel stops the default open so this method
        // decides which form opens and how.
        if (HRStringUtils.equals("name", fieldName)) {
            args.setCancel(true);
            // 是否有对应功能的使用权限
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // The function permission is checked for the current user against the app id passed to
            // this view.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    appId, "soehrr_filltask", "47150e89000000ac");
            IListView listView = (IListView) getView();
            // With no focused row, nothing is opened and no message is shown.
            if (listView.getFocusRowPkId() == null) {
                return;
            }
            // 修改填报任务是否有数据规则权限
            long taskId = (long) listView.getFocusRowPkId();
            // Loaded before the permission branch, so the task is read even when the user ends up
            // with the no-permission tip.
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
            if(permission){
                // Data-rule check on this single task; hasDataRuleRight allows access unless the
                // rule service returns an explicit false for this id.
                if (!hasDataRuleRight(taskId, "soehrr_filltask")) {
                    this.getView().showTipNotification(ResManager.loadKDString("很抱歉。您没有“修改”“" +
                                    "数据填报任务”的数据规则权限，请联系管理员。",
                            "FillTaskListPlugin_33", "sihc-soehrr-formplugin"));
                    return;
                }

                log.info("FillTaskListPlugin.billListHyperLinkClick.taskId:{}", taskId);
                String billStatus = fillTask.getString("billstatus");
                BillShowParameter billShowParameter = openFillTaskParameter(fillTask);
                // Bill statuses A, G and F open editable; any other status opens with bill status
                // AUDIT.
                if ("A".equals(billStatus) || "G".equals(billStatus) || "F".equals(billStatus)) {
                    billShowParameter.setStatus(OperationStatus.EDIT);
                } else {
                    billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                this.getView().showForm(billShowParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“查询”权限，请联系管理员。",
                        "FillTaskListPlugin_27", "sihc-soehrr-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The app id is handed to the operation so rights can be checked against the same app as
        // the list.
        AbstractOperate source = (AbstractOperate) args.getSource();
        IListView listView = (IListView) getView();
        // Without a focused row the app id variable is not set on the operation option.
        if (listView.getFocusRowPkId() == null) return;
        source.getOption().setVariableValue("checkRightAppId", this.getView().getFormShowParameter().getCheckRightAppId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // All three branches act only after a successful operation; a failed result leaves the
        // base messages alone.
        if (operationResult != null && operationResult.isSuccess()) {
            //填报
            if ("fill".equals(operateKey)) {
                long fillTaskId = (long) this.getFocusRowPkId();
                // Looks for edit locks held on this task before the fill page opens.
                DynamicObject[] mutexDys = LockApplicationService.checkHasMutex("soehrr_filltask", Collections.singletonList(fillTaskId));
                ConfirmCallBackListener backListener = new ConfirmCallBackListener("fillmutexbox", this);
                // Shows a confirm only when a lock was found; pressing its Yes button triggers the
                // fillmutexbox callback.
                mutexMessage(mutexDys, backListener);
                // The default success message is suppressed because a form or a lock prompt
                // follows.
                args.getOperationResult().setShowMessage(false);
                // The fill page opens directly only when no lock is found; otherwise the confirm
                // decides.
                if (mutexDys.length == 0) {
                    showDataReportTaskPage(fillTaskId);
                }
            }
            //下发
            if ("issuetask".equals(operateKey) && operationResult.isSuccess()) {
                long fillTaskId = (long) this.getFocusRowPkId();
                // Opens either the existing collect task or a new one, depending on hatchsolution.
                showNewCreateDataCollectTaskPage(fillTaskId);
            }
            //查看下发任务
            if ("viewissuetask".equals(operateKey)) {
                long fillTaskId = (long) this.getFocusRowPkId();
                // Opens the collect task detail page for the focused task's hatchsolution.
                showDataCollectTaskDetailPage(fillTaskId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The focused row is read up front and used by every callback branch below.
        long fillTaskId = (long) this.getFocusRowPkId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(messageBoxClosedEvent.getCallBackId())) {
            // The page cache flag is written before submit is invoked, so the submit handling can
            // find it.
            getPageCache().put("submit_page_cache_id", "1");
            this.getView().invokeOperation("submit");
        }
        //打开填报界面
        if (MessageBoxResult.Yes.equals(result) && "fillmutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            // Another user holds the lock, so the task opens read-only with VIEW status.
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(fillTaskId);
            BillShowParameter billShowParameter = openFillTaskParameter(fillTask);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }

        // Opens the linked collect task read-only, with a page id built from its form id, the
        // collect task id and the global session id.
        if (MessageBoxResult.Yes.equals(result) && "issuemutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(fillTaskId);
            long hatchsolution = fillTask.getLong("hatchsolution");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(hatchsolution);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("soehrr_collecttask");
            billShowParameter.setPageId("soehrr_collecttask" + hatchsolution + RequestContext.get().getGlobalSessionId());
            billShowParameter.setCustomParam("id", fillTask.getPkValue());
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    private void showDataReportTaskPage(Long taskId) {
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
        String taskStatus = fillTask.getString("taskstatus");
        BillShowParameter billShowParameter = openFillTaskParameter(fillTask);
        // Task status A or C opens editable and B or D shows a tip; any other status does nothing.
        if ("A".equals(taskStatus) || "C".equals(taskStatus)) {
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        } else if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
            getView().showTipNotification(ResManager.loadKDString("仅“待上报”、“已打回”的任务" +
                            "允许填报。", "FillTaskListPlugin_5",
                    "sihc-soehrr-formplugin"));
        }
    }

    private BillShowParameter openFillTaskParameter(DynamicObject fillTask) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(fillTask.getPkValue());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // containsProperty guards objects loaded without reporttype; "1" selects the detail
        // approval form with its right check granted, and anything else selects the standard
        // approval form.
        if (fillTask.containsProperty("reporttype") && "1" .equals(fillTask.getString("reporttype")))
        {
            billShowParameter.setFormId("soehrr_detailfilltaskappr");
            billShowParameter.setHasRight(true);
        } else {
            billShowParameter.setFormId("soehrr_filltaskapproval");
        }
        billShowParameter.setCustomParam("from", RCheckSourceEnum.FILL.getName());
        // The page id combines this list's page id, the task key and the global session id.
        billShowParameter.setPageId(this.getView().getPageId() + "soehrr_filltask" + fillTask.getPkValue() + RequestContext.get().getGlobalSessionId());
        billShowParameter.setCaption(ResManager.loadKDString("数据填报任务-", "FillTaskListPlugin_9",
                "sihc-soehrr-formplugin") + fillTask.getString("name"));
        billShowParameter.setCustomParam("id", fillTask.getPkValue());
        return billShowParameter;
    }

    /**
     * 点击下发按钮：已下发则打开对应的采集任务，未下发则新建采集任务
     */
    private void showNewCreateDataCollectTaskPage(Long taskId) {

        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);

        //获取到采集任务id
        Long hatchSolution = fillTask.getLong("hatchsolution");
        String taskStatus = fillTask.getString("taskstatus");
        String billStatus = fillTask.getString("billstatus");
        // Both taskstatus and billstatus must be A; for example A with G is refused with a tip.
        if (!"A".equals(taskStatus) || !"A".equals(billStatus)) {
            getView().showTipNotification(ResManager.loadKDString("仅任务状态为“待上报”、单据状" +
                    "态为“暂存”的填报任务允许下发任务。", "FillTaskListPlugin_6", "sihc-soehrr-formplugin"));
            return;
        }
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //下发任务界面
        formShowParameter.setFormId("soehrr_colltaskfillissue");
        formShowParameter.setPageId("soehrr_colltaskfillissue" + taskId + RequestContext.get().getGlobalSessionId());
        //如果采集任务id不为0，则已经下发，打开已有的采集任务，否则新建
        if (hatchSolution != 0L) {
            formShowParameter.setPkId(hatchSolution);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
            DynamicObject collectTask = hrBaseServiceHelper.loadSingle(hatchSolution);
            String collectTaskName = collectTask.getString("name");
            if (HRStringUtils.isEmpty(collectTaskName)) {
                formShowParameter.setCaption(ResManager.loadKDString("数据采集任务", "CollectTaskListPlugin_5", "sihc-soehrr-formplugin"));
            } else {
                formShowParameter.setCaption(String.format(ResManager.loadKDString("数据采集任务-%s", "CollectTaskListPlugin_4", "sihc-soehrr-formplugin"), collectTaskName));
            }
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("新增数据采集任务", "FillTaskListPlugin_10",
                    "sihc-soehrr-formplugin"));
        }
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("filltask", taskId);
        // orgid is passed only when the current user has a first HR business unit.
        DynamicObject currentUserFirstHrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
        if (currentUserFirstHrBu != null) {
            formShowParameter.setCustomParam("orgid", currentUserFirstHrBu.get("id"));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 点击查看下发任务，打开采集任务详情界面
     */
    private void showDataCollectTaskDetailPage(Long taskId) {

        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);

        //获取采集任务id
        long hatchSolution = fillTask.getLong("hatchsolution");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //打开采集任务详情界面
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id joins this list's page id, the form id, the collect task id and the global
        // session id.
        formShowParameter.setPageId(this.getView().getPageId() + "soehrr_clcttaskdet" + hatchSolution + RequestContext.get().getGlobalSessionId());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
        DynamicObject collectTask = hrBaseServiceHelper.loadSingle(hatchSolution);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("采集任务详情-%s",
                "FillTaskListPlugin_38", "sihc-soehrr-formplugin"), collectTask.getString("name")));
        formShowParameter.setCustomParam("id", hatchSolution);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 提示互斥单据
     */
    private void mutexMessage(DynamicObject[] mutexDys, ConfirmCallBackListener backListener) {
        // A null or empty lock array shows nothing; otherwise only the first lock holder's name is
        // shown.
        if (mutexDys != null && mutexDys.length != 0) {
            //单据互斥提醒
            Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
            // Relabels the Yes button to the view-bill text; the listener's callback id routes the
            // choice to confirmCallBack.
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据", "FillTaskListPlugin_7",
                    "sihc-soehrr-formplugin"));
            getView().showConfirm(ResManager.loadKDString(mutexDys[0].getString("user.name") +
                            " 正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "FillTaskListPlugin_8",
                    "sihc-soehrr-formplugin"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener, btnNameMaps);
        }
    }

    /**
     * 判断是否可以有数据规则权限
     */
    private boolean hasDataRuleRight(Object id, String entityNumber) {
        // hasRight stays null when the service returns nothing or lacks this id, and the final
        // check then allows access.
        Boolean hasRight = null;
        QFilter filter = new QFilter("id", "in", new Object[]{id});
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Asks the hrcs matchDataRule service with the current user, app id, entity number, a
        // fixed permission item id, a filter on this one id and an empty map.
        Map<Object, Boolean> result = (Map) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService",
                "matchDataRule",
                new Object[]{RequestContext.get().getCurrUserId(),
                        appId, entityNumber, "4715a0df000000ac",
                        new QFilter[]{filter}, Maps
                        .newHashMapWithExpectedSize(16)});
        if (result != null) {
            hasRight = result.get(id);
        }
        // Only an explicit false denies access. Example: {42=false} for id 42 returns false, while
        // a null result returns true.
        return hasRight == null || hasRight;
    }

}

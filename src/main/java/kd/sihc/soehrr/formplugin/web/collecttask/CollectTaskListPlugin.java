/*
 * Drives the collect-task list page. It orders and filters the list, hides one column, checks
 * selection counts before clicks and operations, opens a detail or fill page from the number
 * hyperlink, and fills the submit-progress column. Publishing runs through beforeDoOperation,
 * which may cancel the operation, re-invoke it as alllevelpublish, or pass it to the form service.
 * afterDoOperation then logs success and opens the message or all-level publish page. When a
 * message box with callback id collectTaskForm is answered Yes, collectTaskConfirmHandle runs
 * publish itself. Progress texts are loaded once per page in beforePackageData and read per cell
 * in packageData, so the map must be filled before cells are formatted.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

/**
 * 数据采集任务 - 列表插件
 */
public final class CollectTaskListPlugin extends AbstractListPlugin implements CommonListSelectCheck {

    /**
     * Shared helper bound to soehrr_collecttask. It loads tasks by id for the hyperlink, the
     * publish pre-check and the reads after publish.
     */
    private final static HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * Maps collect task id to its progress text. It is replaced on every beforePackageData, so it
     * only holds the rows of the page being packaged.
     */
    private Map<Long, String> reportProgressMap = new HashMap<>();

    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();

    private static final CollectTaskQueryService COLLECT_TASK_QUERY_SERVICE = new CollectTaskQueryService();

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Sorting by modifytime descending puts the most recently modified tasks first. It is set
        // after the base filter has run.
        event.setOrderBy("modifytime desc");
    }

    /**
     * 过滤面板初始事件，设置默认状态
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (!"status".equals(fieldName)) {
                continue;
            }
            // flag_cusparam is read as a comma-separated status list. For example, "A,B" becomes
            // the defaults [A, B]. When the parameter is empty or absent, the column keeps the
            // defaults it already had.
            String status = this.getView().getFormShowParameter().getCustomParam("flow_cusparam");
            if (HRStringUtils.isNotEmpty(status)) {
                String[] targetStatus = status.split(",");
                commonFilterColumn.setDefaultValues(Arrays.asList(targetStatus));
            }
            // Only one status column is handled. The loop stops once it is found, whether or not a
            // default was set.
            break;
        }
    }

    /**
     * 列表隐藏启用列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();
        // 1.当前列表形态
        for (int i = 0; i < listColumns.size(); i++) {
            // 2.删除启用列
            if ("enable".equals(listColumns.get(i).getListFieldKey())) {
                // The break right after the removal keeps the index loop from reading the shifted
                // list, so only the first enable column is removed.
                listColumns.remove(i);
                break;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String operationKey = evt.getOperationKey();
        // 检查列表操作校验列表单选
        if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            // For operation keys listed in LIST_OP, the selected rows and the event go to the
            // CommonListSelectCheck rule, which judges the selection count.
            listSelectCountCheck(this.getView(), evt, getSelectedRows());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only clicks on the number field are redirected. Other hyperlinks keep their default
        // handling.
        if (HRStringUtils.equals("number", fieldName)) {
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is used as the task id and cast to long.
            long taskId = (long) listView.getFocusRowPkId();
            DynamicObject collectTask = hrBaseServiceHelper.loadSingle(taskId);
            HRBaseServiceHelper filltaskHelper = new HRBaseServiceHelper("soehrr_filltask");
            // Fill tasks are those whose hatchsolution equals this task id. Only the first match
            // is opened below.
            DynamicObject[] fillTasks = filltaskHelper.query("hatchsolution,name",
                new QFilter[]{new QFilter("hatchsolution", "=", taskId)});
            String taskStatus = collectTask.getString("status");
            // Any status other than A cancels the default link and opens the detail page, which
            // checks permission first. In status A the link is cancelled only when a fill task
            // exists; with none, the default handling goes on.
            if (!"A".equals(taskStatus)) {
                args.setCancel(true);
                this.showDataReportTaskPage(taskId);
            } else {
                if (fillTasks.length > 0) {
                    args.setCancel(true);
                    long filltaskId = fillTasks[0].getLong("id");
                    BaseShowParameter formShowParameter = new BaseShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setFormId("soehrr_colltaskfillissue");
                    // The page id joins the form id, fill task id and global session id, so
                    // different fill tasks get different page ids within a session.
                    formShowParameter.setPageId("soehrr_colltaskfillissue" + filltaskId + RequestContext.get().getGlobalSessionId());
                    // The pk is left unset when taskId is 0.
                    if (taskId != 0L) {
                        formShowParameter.setPkId(taskId);
                    }
                    // 设置页面状态为编辑
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("filltask", filltaskId);
                    String collectTaskName = collectTask.getString("name");
                    // Without a task name the caption is the plain title. Otherwise the name is
                    // formatted in, so a task named Q1 gets the caption 数据采集任务-Q1.
                    if (HRStringUtils.isEmpty(collectTaskName)) {
                        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务", "CollectTaskListPlugin_5",
                            "sihc-soehrr-formplugin"));
                    } else {
                        formShowParameter.setCaption(String.format(ResManager.loadKDString("数据采集任务-%s", "CollectTaskListPlugin_4",
                            "sihc-soehrr-formplugin"), collectTaskName));
                    }
                    // The id of the current user's first HR business unit is passed as orgid, but
                    // only when there is one.
                    DynamicObject currentUserFirstHrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
                    if (currentUserFirstHrBu != null) {
                        formShowParameter.setCustomParam("orgid", currentUserFirstHrBu.get("id"));
                    }
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * Reloads the task through the entity named by the list's bill form id and runs checkPerm on
     * it. If the check fails, it only shows an error notification. Otherwise it opens
     * soehrr_clcttaskdet in a new main tab, with the task id as custom parameter id and the task
     * name appended to the caption.
     */
    private void showDataReportTaskPage(Long taskId) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = (ListShowParameter) (view.getFormShowParameter());
        String billFormId = listShowParameter.getBillFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject collectTask = hrBaseServiceHelper.loadSingle(taskId);
        if (!checkPerm(collectTask)) {
            getView().showErrorNotification(ResManager.loadKDString("无”数据采集任务“的“查询”权限，请联系管理员。", "CollectTaskListPlugin_1",
                "sihc-soehrr-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId("soehrr_clcttaskdet" + collectTask.getPkValue() + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务-", "CollectTaskListPlugin_0",
            "sihc-soehrr-formplugin") + collectTask.getString("name"));
        formShowParameter.setCustomParam("id", collectTask.getPkValue());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Both publish operations accept exactly one selected row. Two or more cancel the
        // operation with a tip.
        if ("publish".equals(operateKey) || "alllevelpublish".equals(operateKey)) {
            if (listSelectedData.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅支持一条数据操作。", "ResearchTaskListPlugin_0",
                    "sihc-soebs-formplugin"));
                return;
            }
            // The task is re-read from storage, so a row deleted after the list loaded is caught
            // before publishing.
            DynamicObject collectTaskInfo = hrBaseServiceHelper.loadOne("id,status,issuefillunitlevel",
                new QFilter("id", "=", listSelectedData.getPrimaryKeyValues()[0]));
            if (HRObjectUtils.isEmpty(collectTaskInfo)) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin"));
                return;
            }
            // A plain publish on a task whose issuefillunitlevel is 1 is cancelled and replaced by
            // alllevelpublish. That operation comes back through this method, skips this branch,
            // and reaches fillTaskPublishHandle.
            if ("publish".equals(operateKey) && "1".equals(collectTaskInfo.getString("issuefillunitlevel"))) {
                args.setCancel(true);
                this.getView().invokeOperation("alllevelpublish");
                return;
            }
            // The remaining publish handling, including any further cancel, is done by
            // fillTaskPublishHandle with the view and these args. null is passed as its first
            // argument.
            COLLECT_TASK_FORM_SERVICE.fillTaskPublishHandle(null, this.getView(), args);
        } else if ("delete".equals(operateKey) && args.getListSelectedData().size() > 200) {
            this.getView().showTipNotification("最多可选择200条数据执行。");
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the Yes answer to the collectTaskForm box publishes. Any other answer or callback
        // id does nothing more here.
        if ("collectTaskForm".equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            collectTaskConfirmHandle();
        }
    }

    /**
     * Publishes the currently selected task after confirmation. It marks is_confirm in the page
     * cache and copies the page-cached fillTaskId into the shared collectTask cache under
     * collectTask plus the task id (task 123 gives key collectTask123). It then runs publish on
     * the fully loaded task with the permission option variables set, logs success and may open
     * the urge message page. On failure, is_confirm is removed and the first error message is
     * shown.
     */
    private void collectTaskConfirmHandle() {
        this.getPageCache().put("is_confirm", "1");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("collectTask");

        ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        Long collectTaskId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        // The fill task id is written to the distributed cache before the operation runs, so it is
        // already there while publish executes.
        cache.put("collectTask" + collectTaskId, this.getPageCache().get("fillTaskId"));

        // All properties are loaded because the operation receives this object directly rather
        // than an id.
        DynamicObject collectTask = COLLECT_TASK_QUERY_SERVICE.getCollectAllPropertyTaskById(collectTaskId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true"); // 跳过权限校验
        OperationResult operationResult = OperationServiceHelper.executeOperate("publish", "soehrr_collecttask",
            new DynamicObject[]{collectTask}, option);

        if (operationResult.isSuccess()) {
            String billFormId;
            // The log needs a bill form id. In a list view that is the listed bill; otherwise it
            // is the current page's form id.
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView) this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            AppLogUtils.recordNew(billFormId, "publish",
                ResManager.loadKDString("发布", "CollectTaskOperateRecordLogPlugin_1", "sihc-soehrr-formplugin"),
                ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin"));
            // Start time and message flag are read for the first successful pk, which is the one
            // task that was passed in.
            DynamicObject publishedTask = hrBaseServiceHelper.queryOne("starttime,ismsg",
                operationResult.getSuccessPkIds().get(0));
            Date starttime = publishedTask.getDate("starttime");
            boolean ismsg = publishedTask.getBoolean("ismsg");
            // 需发送消息时打开消息页面；开始时间已过为立即发布，否则为定时发布
            if (ismsg) {
                // The start time is compared with the current time. A start time exactly equal to
                // now is not before it, so it falls to timed_publish.
                boolean before = starttime.before(new Date());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsend_urge");
                formShowParameter.setPageId("soehrr_msgsend_urge" + operationResult.getSuccessPkIds().get(0)
                    + RequestContext.get().getGlobalSessionId() + "publish");
                formShowParameter.setCustomParam("id", (long) operationResult.getSuccessPkIds().get(0));
                if (before) {
                    formShowParameter.setCustomParam("parameteroptype", "publish");
                } else {
                    formShowParameter.setCustomParam("parameteroptype", "timed_publish");
                }
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getPageCache().remove("is_confirm");
            // Only the first error or validation message is shown, even if the result holds
            // several.
            String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            getView().showTipNotification(errMsg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only ids in getSuccessPkIds go to deleteHatchsolution, so rows whose delete failed are
        // not passed on.
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            FillTaskService.ins().deleteHatchsolution(successPkIds);
        }
        // Both publish kinds log success using the operation's own key and name. They then read
        // starttime, ismsg and name of the first published task.
        if (("publish".equals(afterDoOperationEventArgs.getOperateKey()) ||
            "alllevelpublish".equals(afterDoOperationEventArgs.getOperateKey()))
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String billFormId;
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView) this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
            AppLogUtils.recordNew(billFormId, operate.getOperateKey(), operate.getOperateName().toString(),
                ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin"));

            DynamicObject publishedTask = hrBaseServiceHelper.loadOne("starttime,ismsg,name",
                operationResult.getSuccessPkIds().get(0));
            Date starttime = publishedTask.getDate("starttime");
            boolean ismsg = publishedTask.getBoolean("ismsg");
            // before is true when the start time is earlier than now. A start yesterday gives
            // publish, and a start tomorrow gives timed_publish.
            boolean before = starttime.before(new Date());
            // For all-level publish, the follow-up page is chosen by openAllLevelTaskPubShowForm
            // from the timing flag, message flag, task id and name. The method then returns, so
            // the message page below is only for plain publish.
            if ("alllevelpublish".equals(afterDoOperationEventArgs.getOperateKey())) {
                final CollectTaskFormService collectTaskFormService = new CollectTaskFormService();
                final String taskName = publishedTask.getString("name");
                collectTaskFormService.openAllLevelTaskPubShowForm(this.getView(),
                    before,
                    ismsg,
                    (Long) operationResult.getSuccessPkIds().get(0),
                    taskName);
                return;
            }
            // Plain publish opens soehrr_msgsend_pub only when ismsg is set. The confirm path
            // opens soehrr_msgsend_urge instead.
            if (ismsg) {
                // 显示消息发送表单
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsend_pub");
                formShowParameter.setPageId("soehrr_msgsend_pub" + operationResult.getSuccessPkIds().get(0) + RequestContext.get().getGlobalSessionId() + "publish");
                formShowParameter.setCustomParam("id", (long) operationResult.getSuccessPkIds().get(0));
                if (before) {
                    formShowParameter.setCustomParam("parameteroptype", "publish");
                } else {
                    formShowParameter.setCustomParam("parameteroptype", "timed_publish");
                }
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Decides in two stages whether the user may view the task. First the admin-org result is
     * checked against the task's disunit, then the query-permission orgs against its org. A stage
     * with all-org permission returns true at once and skips the rest. A stage whose list lacks
     * the id returns false. An empty result skips its stage. If no stage decides, access is
     * granted.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        // 管理权限 true:有权限
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs(
            "soehrr_collecttask", "disunit", getView().getFormShowParameter().getCheckRightAppId());
        // 查询 true:有权限
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper
            .getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // For example, with admin orgs [10, 20] and disunit 30, access is denied even when the
            // query stage would allow it.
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

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // Progress is loaded in one call for all row ids on the page instead of once per cell. An
        // empty page gives an empty id list.
        List<Long> collectTaskIds = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        reportProgressMap = CollectTaskService.ins().loadReportProgress(collectTaskIds);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String colKey = e.getColKey();
        // Only the submitprogress column is rewritten. Other columns keep the value the platform
        // gave them.
        if (!"submitprogress".equals(colKey)) {
            return;
        }
        DynamicObject rowData = e.getRowData();
        Long collectTaskId = rowData.getLong("id");
        String progress = reportProgressMap.get(collectTaskId);
        // Rows with no progress entry keep the cell's default value.
        if (progress != null) {
            e.setFormatValue(progress);
        }
    }

}

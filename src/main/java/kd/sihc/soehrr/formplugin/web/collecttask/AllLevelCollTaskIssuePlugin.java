/*
 * Publishes a collect task to every level of its fill units from a dialog. On new data it loads
 * the task named by the "id" custom param and builds a flat list of parent-linked tree nodes
 * through CollectTaskService. It stores that list Base64-serialized in the page cache and fills a
 * tree entry grid from it. When the "ismsg" param is true it also presets a message template and
 * per-row notifiers, lets the user pick up to ten recipients per row, and validates message fields
 * and permissions before the confirm operation runs. After a successful confirm, the cached nodes
 * go to the "alllevelpublish_do" operation, then messages are sent at once or stored on the fill
 * tasks for timed publish, and the task detail tab opens. The cache entry written in
 * afterCreateNewData must exist before setTreeMsgnotifiers and handleConfirm read it.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.common.constants.MsgSendConstants;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 全级次采集任务发布界面插件
 *
 */
public class AllLevelCollTaskIssuePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, MsgSendConstants, MsgTemplateConstants {

    /**
     * Shared logger; every guard in this plugin logs here and returns quietly instead of showing
     * the user an error.
     */
    private static final Log LOG = LogFactory.getLog(AllLevelCollTaskIssuePlugin.class);

    /**
     * 确定按钮 key
     */
    private static final String BTN_CONFIRM = "ensure";

    /**
     * 树节点缓存 Key
     */
    private static final String CACHE_TREE_NODES = "allLevel_treeNodes_cache";

    /**
     * 填报单位树形录入 字段 key
     */
    private static final String KEY_TREEENTRYENTITY = "treeentryentity";

    /**
     * 填报单位名称根节点 hierarchyfield key
     */
    private static final String KEY_TREEENTRY_HIERARCHY = "fillorgname";

    /**
     * 消息模板查询服务
     */
    private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = new MsgTemplateQueryService();

    /**
     * 采集任务查询服务
     */
    private static final CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();

    /**
     * 消息发送服务
     */
    private final MsgSendService msgSendService = MsgSendService.getInstance();

    /**
     * 采集任务应用服务
     */
    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    /**
     * 模板查询服务
     */
    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE =
            ServiceFactory.getService(TempManageQueryService.class);

    /**
     * Maps the "parameteroptype" custom param to the value passed to queryMsgTemplate; both
     * publish kinds share one value, and any other op type makes get return null.
     */
    public static Map<String, Long> STATUS_NUMBER_MAPPING = Maps.newHashMapWithExpectedSize(5);

    static {
        STATUS_NUMBER_MAPPING.put("publish", 4010L);
        STATUS_NUMBER_MAPPING.put("timed_publish", 4010L);
    }

    /**
     * 固定渠道映射
     */
    private static final Map<String, String> FIXED_CHANNEL_MAP;

    static {
        // Maps single-character channel codes to channel keys; filled once in this static block.
        FIXED_CHANNEL_MAP = new HashMap<>();
        FIXED_CHANNEL_MAP.put("0", "email");
        FIXED_CHANNEL_MAP.put("1", "sms");
        FIXED_CHANNEL_MAP.put("2", "sysnotice");
    }

    /**
     * Without these registrations, beforeF7Select never runs, so neither the template filter nor
     * the notifier callback would apply; the toolbar registration routes the batch-set button to
     * itemClick.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners("advcontoolbarap");

        BasedataEdit msgTem = this.getControl("msgtemplate");
        msgTem.addBeforeF7SelectListener(this);

        BasedataEdit msgnotifier = this.getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
    }

    /**
     * The caption gets a localized suffix only when the opener passes a non-empty "name";
     * otherwise the form keeps its default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String taskName = formShowParameter.getCustomParam("name");
        if (HRStringUtils.isNotEmpty(taskName)) {
            formShowParameter.setCaption(taskName + ResManager.loadKDString("-任务发布",
                    "AllLevelCollTaskIssuePlugin_3", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * Any exception while building the tree is logged and swallowed, so the form still opens; the
     * grid is then empty and no cache entry exists, which later makes handleConfirm stop with a
     * log entry.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            initFillUnitTree();
        } catch (Exception ex) {
            LOG.error("AllLevelCollTaskIssuePlugin.afterCreateNewData error", ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //展开填报单位树
        TreeEntryGrid control = this.getView().getControl(KEY_TREEENTRYENTITY);
        // Expands every level so the whole fill-unit hierarchy is visible when the form opens.
        control.setCollapse(false);
        //设置填报单位树
        Map<String, Object> paramMap = new HashMap<>(1);
        // Points the control's "teci" metadata at the name field, so that column is drawn as the
        // tree column that shows nesting.
        paramMap.put("teci", KEY_TREEENTRY_HIERARCHY);
        this.getView().updateControlMetadata(KEY_TREEENTRYENTITY, paramMap);

        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        // The opener must pass "ismsg" as a Boolean; unboxing a missing value throws here.
        boolean isMsg = getView().getFormShowParameter().getCustomParam("ismsg");
        if (isMsg) {
            // The default template is chosen first, then notifiers are prefilled from the cached
            // tree nodes; both need the cache written in afterCreateNewData.
            this.setDefTemplate(opType);
            this.setTreeMsgnotifiers();
        } else {
            // Without messaging, the notifier column, the batch-set button and the message panel
            // are hidden, so no recipient can be chosen.
            this.getView().setVisible(Boolean.FALSE, "msgnotifier", "advconbaritemap", "msgnoticeflex");
        }
    }

    /**
     * Adds per-field filters before a basedata picker opens; both fields are registered in
     * registerListener.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if (HRStringUtils.equals("msgtemplate", fieldKey)) {
            // When the permission service returns null, tempIds stays empty and the filter "id in
            // []" leaves the picker with no templates.
            List<Long> userOrgFilter = getUserOrgFilter();
            List<Long> tempIds = new ArrayList<>(16);
            if (userOrgFilter != null) {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
                // Templates are limited to orgs the user may see and to the value mapped from the
                // op type, the same query setDefTemplate uses.
                DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
                tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
            }
            QFilter qFilter = new QFilter("id", "in", tempIds);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
        if (HRStringUtils.equals("msgnotifier", fieldKey)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // Only employees matching the in-work filter are offered as notifiers.
            customQFilters.add(HrrQfilterUtils.employeeInWork());
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The "msgnotifier" callback makes closedCallBack replace the notifiers of the first
            // selected grid row.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));
        }
    }

    /**
     * The batch-set button needs at least one selected tree row; the chosen employees are later
     * copied to every selected row through the "msgnotifiersSet" callback.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("advconbaritemap".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(KEY_TREEENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FillUnitPlanPlugin_4", "sihc-soehrr-formplugin"));
                return;
            }
            ListShowParameter employeeF7 = getEmployeeF7(this);
            this.getView().showForm(employeeF7);
        }
    }

    /**
     * Validation runs only for the confirm operation and only when messaging is on;
     * checkMsgBeforeConfirm has already shown its message when it returns false, so cancelling is
     * all that is left here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (BTN_CONFIRM.equals(operateKey)) {
            boolean isMsg = getView().getFormShowParameter().getCustomParam("ismsg");
            if (isMsg && !checkMsgBeforeConfirm()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * handleConfirm runs only after confirm reports success; a null result or a failed operation
     * does nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (BTN_CONFIRM.equals(operateKey) && operationResult != null
                && operationResult.isSuccess()) {
            handleConfirm();
        }
    }

    /**
     * Handles two picker callbacks: "msgnotifier" fills the first selected row, "msgnotifiersSet"
     * fills every selected row; both cap the list at ten recipients.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Keeps only the first ten picks. Example: 13 returned rows give needRemoveTotal 3,
            // the loop runs i = 10..12, and those three trailing rows are removed.
            if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                getView().showTipNotification(ResManager.loadKDString("最多可以选择10位接收人。",
                        "FillUnitPlanPlugin_1", "sihc-soehrr-formplugin"));
            }
            // Primary keys are read as Long, so the picker rows must carry Long keys.
            List<Long> employeeIds = returnData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl(KEY_TREEENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
            // Only the first selected row receives the recipients, even if several rows are
            // selected.
            DynamicObjectCollection msgnotifier = entryEntity.get(selectRows[0]).getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
            // The row's old notifiers are cleared first, so the result replaces the list rather
            // than adding to it; each new sub-row holds one employee in fbasedataid.
            msgnotifier.clear();
            Arrays.stream(employees).forEach(employee -> {
                DynamicObject notifier = msgnotifier.addNew();
                notifier.set("fbasedataid", employee);
            });
            this.getView().updateView(KEY_TREEENTRYENTITY);
        } else if ("msgnotifiersSet".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Unlike the single-row branch, an empty selection is ignored here as well as a null
            // one.
            if (HRCollUtil.isEmpty(returnDataCollection)) {
                return;
            }
            if (returnDataCollection.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnDataCollection.size() - 10;
                for (int i = returnDataCollection.size() - needRemoveTotal; i < returnDataCollection.size(); i++) {
                    needRemoveList.add(returnDataCollection.get(i));
                }
                returnDataCollection.removeAll(needRemoveList);
                getView().showTipNotification(ResManager.loadKDString("最多可以选择10位接收人。",
                        "FillUnitPlanPlugin_1", "sihc-soehrr-formplugin"));
            }
            List<Long> employeeIds = returnDataCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] employees = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);

            EntryGrid entryGrid = this.getControl(KEY_TREEENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
            // Every selected row gets the same recipient list, each replacing what it had before.
            for (int rowIndex : selectRows) {
                DynamicObjectCollection msgnotifier = entryEntity.get(rowIndex).getDynamicObjectCollection("msgnotifier");
                msgnotifier.clear();
                Arrays.stream(employees).forEach(employee -> {
                    DynamicObject notifier = msgnotifier.addNew();
                    notifier.set("fbasedataid", employee);
                });
            }
            this.getView().updateView(KEY_TREEENTRYENTITY);
        }
    }

    /**
     * Runs after a successful confirm: it checks inputs, runs the publish operation with the
     * cached tree, sends or stores notices, then opens the task detail and closes the dialog.
     */
    private void handleConfirm() {
        boolean isMsg = getView().getFormShowParameter().getCustomParam("ismsg");
        Long collectTaskId = getView().getFormShowParameter().getCustomParam("id");

        // A missing or zero task id stops the publish with only a log entry; the dialog stays
        // open.
        if (collectTaskId == null || collectTaskId == 0L) {
            LOG.error("AllLevelCollTaskIssuePlugin.handleConfirm: collectTaskId is null or zero");
            return;
        }

        DynamicObject collectTaskById = collectTaskQueryService.getCollectAllPropertyTaskById(collectTaskId);
        if (collectTaskById == null) {
            LOG.error("AllLevelCollTaskIssuePlugin.handleConfirm: collectTaskById is null, collectTaskId={}", collectTaskId);
            return;
        }

        // 从缓存读取树节点数据
        String treeNodesBase64 = getPageCache().get(CACHE_TREE_NODES);
        // The publish operation needs the tree built at form creation; if that step failed,
        // nothing is published.
        if (HRStringUtils.isEmpty(treeNodesBase64)) {
            LOG.error("AllLevelCollTaskIssuePlugin.handleConfirm: treeNodes cache is empty, collectTaskId={}", collectTaskId);
            return;
        }

        // Sets idlinks to the task's own id as a string before the task is sent to the operation.
        collectTaskById.set("idlinks", String.valueOf(collectTaskId));

        OperateOption option = OperateOption.create();
        // The serialized tree nodes reach the operation as an option variable, not as a field on
        // the task.
        option.setVariableValue("allLevel_treeNodes", treeNodesBase64);

        OperationResult result = OperationServiceHelper.executeOperate(
                "alllevelpublish_do",
                "soehrr_collecttask",
                new DynamicObject[]{collectTaskById},
                option);

        // Messages are handled only after the publish operation succeeds, so notices never go out
        // for a task that failed to publish.
        if (result.isSuccess()) {
            // 发送消息通知
            if (isMsg) {
                try {
                    String opType = getView().getFormShowParameter().getCustomParam("parameteroptype");
                    // 查询所有填报任务
                    DynamicObject[] allFillTasks = SOEHRRServiceHelper.queryAllFillTasks(collectTaskId);
                    if (allFillTasks != null && allFillTasks.length > 0) {
                        // 根据 opType 筛选需要通知的填报任务
                        List<DynamicObject> targetFillTasks = new ArrayList<>();
                        // Timed publish notifies every fill task; an immediate publish notifies
                        // only tasks whose taskstatus is "A".
                        if ("timed_publish".equals(opType)) {
                            Collections.addAll(targetFillTasks, allFillTasks);
                        } else {
                            for (DynamicObject fillTask : allFillTasks) {
                                if ("A".equals(fillTask.getString("taskstatus"))) {
                                    targetFillTasks.add(fillTask);
                                }
                            }
                        }
                        if (!targetFillTasks.isEmpty()) {
                            DynamicObject[] fillTasksArr = targetFillTasks.toArray(new DynamicObject[0]);
                            // The same cached string sent to the operation is deserialized here,
                            // so messages are built from the same node list that was published.
                            List<TreeNodeDto> treeNodes = (List<TreeNodeDto>) SerializationUtils.deSerializeFromBase64(treeNodesBase64);
                            List<MessageContentDO> messageContentDOList = msgSendService.setMsgContentDOForAllLevel(fillTasksArr, this.getView(), treeNodes);
                            if (messageContentDOList != null && !messageContentDOList.isEmpty()) {
                                if ("timed_publish".equals(opType)) {
                                    // Groups contents by the first business object id, read as a
                                    // Long, so each fill task gets the contents built for it.
                                    Map<Long, List<MessageContentDO>> messageContentDOMap = messageContentDOList.stream()
                                        .collect(Collectors.groupingBy(messageContentDO -> messageContentDO.getBusObjId().get(0)));
                                    for (DynamicObject fillTask : fillTasksArr) {
                                        List<MessageContentDO> contentDOS = messageContentDOMap.get(fillTask.getLong("id"));
                                        // For timed publish the contents are stored as JSON in
                                        // msgcontent_tag and saved with the fill tasks instead of
                                        // being sent now.
                                        fillTask.set("msgcontent_tag", JSON.toJSONString(contentDOS));
                                    }
                                    FillTaskService.ins().updateFillTask(fillTasksArr);
                                } else {
                                    // For an immediate publish all contents are sent in one batch.
                                    ReminderMessageService.batchSendMessage(messageContentDOList);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A messaging failure is only logged; the publish has already succeeded, so
                    // the detail page still opens and the dialog closes.
                    LOG.error("AllLevelCollTaskIssuePlugin: send message error, collectTaskId={}", collectTaskId, e);
                }
            }
            // Opens the task detail in a new main tab, returns null to the caller, then closes
            // this dialog.
            showDataReportTaskPage(collectTaskId, collectTaskById.getString("name"));
            this.getView().returnDataToParent(null);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("全级次采集任务发布失败，请查看日志。",
                            "AllLevelCollTaskIssuePlugin_0", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its message and returns false:
     * recipients per row, email body length, other field lengths, channel, title and body
     * placeholders, publish permission, then org permissions.
     */
    private boolean checkMsgBeforeConfirm() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        List<String> error = Lists.newArrayListWithCapacity(16);
        for (DynamicObject entry : entryentity) {
            DynamicObjectCollection msgnotifier = entry.getDynamicObjectCollection("msgnotifier");
            // Rows with more than ten notifiers are gathered so one message can name them all.
            if (msgnotifier.size() > 10) {
                String orgname = entry.getString(KEY_TREEENTRY_HIERARCHY);
                error.add("“" + orgname + "”");
                continue;
            }
            // A row with no notifiers fails at once, even when earlier rows were gathered for
            // exceeding ten; only after all rows pass this check is the over-limit list reported.
            if (msgnotifier.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写消息通知人。",
                        "AllLevelCollTaskIssuePlugin_2", "sihc-soehrr-formplugin"));
                return false;
            }
        }
        if (!error.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "每个填报单位最多可以选择10位消息通知人：填报单位%s超出限制，请重新选择。",
                    "AllLevelCollTaskIssuePlugin_1", "sihc-soehrr-formplugin",
                    String.join("、", error.toArray(new String[0]))));
            return false;
        }
        RichTextEditor emailRichText = checkRichTextEditor();
        if (emailRichText == null) {
            return false;
        }
        // checkMsgLength returns true when a limit is exceeded, so true here means the check
        // failed.
        if (checkMsgLength()) {
            return false;
        }
        String msgChannelList = this.getView().getModel().getDataEntity().getString("sendchannel");
        if (HRStringUtils.isEmpty(msgChannelList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写通知方式。",
                    "MsgSendPlugin_1", "sihc-soehrr-formplugin"));
            return false;
        }
        // The title check runs only when the "thememustinput" field is "1"; a non-empty result
        // names what is still missing.
        if ("1".equals(this.getView().getModel().getValue("thememustinput"))) {
            String themeMustInputMsg = MsgTemplateFormService.getThemeMustInputMsg(this.getView());
            if (!HRStringUtils.isEmpty(themeMustInputMsg)) {
                String showMsg = String.format(ResManager.loadKDString("请按要求填写“标题（%s）”。",
                        "MsgSendPlugin_23", "sihc-soehrr-formplugin"), themeMustInputMsg);
                this.getView().showTipNotification(showMsg);
                return false;
            }
        }
        // The body check always runs; a non-empty result is formatted into the notice.
        String contentMustInputMsg = MsgTemplateFormService.getContentMustInputMsg(this.getView());
        if (!HRStringUtils.isEmpty(contentMustInputMsg)) {
            String showMsg = String.format(ResManager.loadKDString("请按要求填写“正文（%s）”。",
                    "MsgSendPlugin_7", "sihc-soehrr-formplugin"), contentMustInputMsg);
            this.getView().showTipNotification(showMsg);
            return false;
        }
        Long collectTaskId = getView().getFormShowParameter().getCustomParam("id");
        DynamicObject collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(collectTaskId);
        // The permission item id is passed as given; the app id defaults inside checkPermission.
        if (!checkPermission("soehrr_collecttask", "1CAAHEJOTG0U")) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无“采集任务”的“发布”权限，请联系管理员。",
                    "MsgSendPlugin_17", "sihc-soehrr-formplugin"));
            return false;
        }
        // The org checks are skipped when the task cannot be loaded, so a missing task does not
        // block confirm here.
        if (collectTaskInfo != null && !checkPerm(collectTaskInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true, after showing an error, when the email theme is over 50, the SMS text over 450
     * or the system text over 2000 characters; only the first exceeded limit is reported, and
     * length counts the characters of each value's toString.
     */
    private boolean checkMsgLength() {
        Object emlTheme = this.getView().getModel().getDataEntity().get("emailtheme");
        Object smsTemplate = this.getView().getModel().getDataEntity().get("smstemplate");
        Object sysTemplate = this.getView().getModel().getDataEntity().get("systemplate");
        if (emlTheme != null && emlTheme.toString().length() > 50) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件主题不能超过50个字符。",
                    "MsgSendPlugin_4", "sihc-soehrr-formplugin"));
            return true;
        }
        if (smsTemplate != null && smsTemplate.toString().length() > 450) {
            this.getView().showErrorNotification(ResManager.loadKDString("短信内容不能超过450个字符。",
                    "MsgSendPlugin_5", "sihc-soehrr-formplugin"));
            return true;
        }
        if (sysTemplate != null && sysTemplate.toString().length() > 2000) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统消息内容不能超过2000个字符。",
                    "MsgSendPlugin_6", "sihc-soehrr-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Uses the form's app id, or "soehrr" when none is set, for a permission check on the current
     * user.
     */
    private boolean checkPermission(String pageNum, String permItem) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = "soehrr";
        }
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, pageNum, permItem);
    }

    /**
     * Checks two layers in turn: the task's distributing unit against the user's admin orgs, then
     * the task's org against the user's permitted orgs. Full org access on the first layer returns
     * true at once and skips the second; an empty result skips that layer.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask",
                "disunit", this.getView().getFormShowParameter().getCheckRightAppId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // The distributing unit must appear in the admin org list; otherwise its localized
            // name is shown in the error.
            if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。",
                        "CollectTaskPlugin_29", "sihc-soehrr-formplugin"), disUnit.getLocaleString("name")));
                return false;
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。",
                        "CollectTaskPlugin_29", "sihc-soehrr-formplugin"), org.getLocaleString("name")));
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the task detail page in a new main tab for the published task.
     */
    private void showDataReportTaskPage(Long collectTaskId, String taskName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id joins the form id, the task id and the global session id, so it differs per
        // task and per session.
        formShowParameter.setPageId("soehrr_clcttaskdet" + collectTaskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务-",
                "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + taskName);
        formShowParameter.setCustomParam("id", collectTaskId);
        // Passes "issuefillunitlevel" as "1" to the detail page.
        formShowParameter.setCustomParam("issuefillunitlevel", "1");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns null, after showing an error, when the email body is longer than 10000 characters;
     * otherwise returns the control. Callers only test the result for null.
     */
    private RichTextEditor checkRichTextEditor() {
        RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
        if (ObjectUtils.isNotEmpty(emailRichText.getText()) && emailRichText.getText().length() > 10000) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。",
                    "MsgSendPlugin_14", "sihc-soehrr-formplugin"));
            return null;
        }
        return emailRichText;
    }

    /**
     * 设置树节点的消息通知人
     */
    private void setTreeMsgnotifiers() {
        // Reads the node list written by initFillUnitTree; when the tree was never built,
        // notifiers are not prefilled.
        String treeNodesBase64 = getPageCache().get(CACHE_TREE_NODES);
        if (HRStringUtils.isEmpty(treeNodesBase64)) {
            LOG.warn("AllLevelCollTaskIssuePlugin.setTreeMsgnotifiers: treeNodes cache is empty, skip");
            return;
        }
        List<TreeNodeDto> treeNodes = (List<TreeNodeDto>) SerializationUtils.deSerializeFromBase64(treeNodesBase64);
        if (HRCollUtil.isEmpty(treeNodes)) {
            return;
        }
        DynamicObject collectTask = getCollectTask();
        if (HRObjectUtils.isEmpty(collectTask)) {
            return;
        }
        // Fills notifiers directly into the tree entry rows, using the check-right app id;
        // updateView then redraws the grid with them.
        msgSendService.setTreeEntryEntityNotifiers(collectTask, treeNodes,
                this.getModel().getEntryEntity(KEY_TREEENTRYENTITY), getView().getFormShowParameter().getCheckRightAppId());
        this.getView().updateView(KEY_TREEENTRYENTITY);
    }

    /**
     * 设置默认消息模板
     *
     * @param opType 操作类型（publish / timed_publish）
     */
    private void setDefTemplate(String opType) {
        // A null permission result leaves the template field untouched.
        List<Long> userOrgFilter = getUserOrgFilter();
        if (userOrgFilter != null) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
            DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
            // Picks the first template the query returns; with no match the field is set to 0L.
            Long tempId = result.length > 0 ? result[0].getLong("id") : 0L;
            this.getView().getModel().setValue("msgtemplate", tempId);
        }
    }

    /**
     * Returns the ids of orgs the current user has permission for, or null when the service
     * returns no result; both template lookups treat null as "no templates".
     */
    private List<Long> getUserOrgFilter() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext
                .get().getCurrUserId(), true);
        if (!Objects.isNull(result)) {
            return result.getHasPermOrgs();
        }
        return null;
    }

    // ========== 树形结构 ==========

    private void initFillUnitTree() {
        DynamicObject collectTask = getCollectTask();
        if (HRObjectUtils.isEmpty(collectTask)) {
            return;
        }
        // A task without a report class gets 0 and no tree is built.
        long rptclsId = getReportClassifyId(collectTask);
        if (rptclsId == 0L) {
            return;
        }
        long disunitId = getDisunitId(collectTask);

        // 从 taskfillobjs 提取所有根填报单位
        Map<Long, DynamicObject> rootFillUnits = CollectTaskService.ins().extractRootFillUnits(collectTask);
        if (rootFillUnits.isEmpty()) {
            LOG.warn("AllLevelCollTaskIssuePlugin: no fillunits found in taskfillobjs");
            return;
        }

        // 获取权限过滤数据
        Set<Long> permOrgIds = loadPermittedOrgIds();

        // 构建全级次树节点数据
        List<TreeNodeDto> treeNodes = CollectTaskService.ins().buildAllTreeNodes(rootFillUnits, disunitId, rptclsId, permOrgIds);

        // 存入缓存供后续提交使用
        getPageCache().put(CACHE_TREE_NODES, SerializationUtils.serializeToBase64(treeNodes));

        // 填充树形录入控件
        treeEntryEntitySetVal(treeNodes);
    }

    /**
     * 从权限服务获取 fillunits 维度下有权限的填报单位 ID 集合
     */
    private Set<Long> loadPermittedOrgIds() {
        try {
            String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
            DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService(
                    "hrmp",
                    "hrcs",
                    "IHRCSBizDataPermissionService",
                    "getEntityDimValue",
                    RequestContext.get().getCurrUserId(),
                    checkRightAppId,
                    "soehrr_allleveltaskpub",
                    "47150e89000000ac",
                    "fillunits");
            Set<String> hasPermOrgs = result.getDimValueIds();
            // Each id string is parsed as a Long; a non-numeric id throws and lands in the catch
            // below.
            return hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toSet());
        } catch (Exception e) {
            // Any failure, including a null result or a parse error, gives an empty set instead of
            // stopping the tree build.
            LOG.warn("AllLevelCollTaskIssuePlugin: loadPermittedOrgIds failed, skip permission filter", e);
            return Collections.emptySet();
        }
    }

    /**
     * Loads the task from the "id" custom param; returns null when the id is missing or zero, and
     * returns the lookup result as is when the task is not found, so callers test it with isEmpty.
     */
    private DynamicObject getCollectTask() {
        Long collectTaskId = this.getView().getFormShowParameter().getCustomParam("id");
        if (collectTaskId == null || collectTaskId == 0L) {
            LOG.warn("AllLevelCollTaskIssuePlugin: collectTaskId is null or zero");
            return null;
        }
        DynamicObject collectTask = CollectTaskQueryService.getByTaskId(collectTaskId);
        if (HRObjectUtils.isEmpty(collectTask)) {
            LOG.warn("AllLevelCollTaskIssuePlugin: collectTask not found, id={}", collectTaskId);
        }
        return collectTask;
    }

    /**
     * Returns the report class id, or 0 when the task or its report class is empty;
     * initFillUnitTree treats 0 as "stop".
     */
    private long getReportClassifyId(DynamicObject collectTask) {
        if (null == collectTask) {
            return 0L;
        }
        DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
        if (HRObjectUtils.isEmpty(reportclassify)) {
            LOG.warn("AllLevelCollTaskIssuePlugin: reportclassify is empty");
            return 0L;
        }
        return reportclassify.getLong("id");
    }

    /**
     * Returns the distributing unit id, or 0 when it is empty; unlike the report class, 0 here
     * does not stop the tree build.
     */
    private long getDisunitId(DynamicObject collectTask) {
        DynamicObject disunit = collectTask.getDynamicObject("disunit");
        if (HRObjectUtils.isEmpty(disunit)) {
            LOG.warn("AllLevelCollTaskIssuePlugin: disunit is empty");
            return 0L;
        }
        return disunit.getLong("id");
    }

    /**
     * Rebuilds the tree grid from the node list: each node's seq becomes the row id and its
     * parentSeq becomes pid. Example: node seq 1 with parent 0 becomes a root row with no pid;
     * node seq 2 with parent 1 gets pid 1 and nests under it.
     */
    private void treeEntryEntitySetVal(List<TreeNodeDto> treeNodes) {
        DynamicObjectType treeEntryType = getModel().getEntryEntity(KEY_TREEENTRYENTITY).getDynamicObjectType();
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        // Clearing first keeps a rebuild from adding duplicate rows.
        treeEntryColl.clear();
        for (TreeNodeDto node : treeNodes) {
            DynamicObject entryObj = new DynamicObject(treeEntryType);
            entryObj.set("id", node.getSeq());
            entryObj.set(KEY_TREEENTRY_HIERARCHY, node.getName());
            if (node.getParentSeq() != 0L) {
                entryObj.set("pid", node.getParentSeq());
            }
            treeEntryColl.add(entryObj);
        }
        // The entry cache is updated before the view is refreshed, so the redrawn grid shows the
        // new rows.
        getModel().updateEntryCache(treeEntryColl);
        getView().updateView();
    }

    /**
     * Builds the employee list picker for the batch-set button; the returned rows reach
     * closedCallBack under "msgnotifiersSet" on the given plugin.
     */
    public ListShowParameter getEmployeeF7(IFormPlugin plugin) {
        // 打开列表界面
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employeequerylistf7", true);
        showListForm.setBillFormId("hrpi_empnewf7querylist");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "name");
        showListForm.setCustomParam("numberKey", "number");
        showListForm.setCustomParam("listmodel", "list");
        // 忽略组织数据规则
        showListForm.setCustomParam("ignorgDataRule", "true");
        QFilter employeeInWorkQFilter = HrrQfilterUtils.employeeInWork();
        // Adds the same in-work filter the single-row picker uses, so both ways of choosing
        // notifiers offer the same employees.
        showListForm.getListFilterParameter().getQFilters().add(employeeInWorkQFilter);
        showListForm.setCloseCallBack(new CloseCallBack(plugin, "msgnotifiersSet"));
        return showListForm;
    }


}

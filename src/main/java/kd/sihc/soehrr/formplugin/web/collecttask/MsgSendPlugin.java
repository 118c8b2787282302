/*
 * Drives the message dialog opened from collect tasks and fill tasks for four operation types,
 * read from the "parameteroptype" custom parameter: publish, timed_publish, urgent and repulse.
 * While binding, it builds one "entryentity" row per fill task with its notifiers and picks a
 * default message template. The template and notifier F7 lookups are narrowed to the user's
 * permitted orgs and to working employees. On "send", beforeDoOperation validates the form and
 * permissions, then afterDoOperation re-reads the fill tasks by allowed status and either sends
 * the messages or, for timed_publish, stores them on the tasks. A page-cache flag set after
 * sending stops beforeClosed from reopening the details page, and a shared cache throttles
 * repeated urgent sends.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.common.constants.MsgOperateKeyConstants;
import kd.sihc.soehrr.common.constants.MsgSendConstants;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 消息发送
 */
public final class MsgSendPlugin extends SoeAbstractFormPlugin
        implements BeforeF7SelectListener, MsgSendConstants, MsgTemplateConstants, MsgOperateKeyConstants {
    private static final Log LOG = LogFactory.getLog(MsgSendPlugin.class);
    /**
     * Loader for hrpi_employee records; closedCallBack uses it to turn the employee ids picked in
     * the notifier list into full objects for the "msgnotifier" rows.
     */
    private static final HRBaseServiceHelper hrpiemployee = new HRBaseServiceHelper("hrpi_employee");

    private static final CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();
    private static final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
    private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = new MsgTemplateQueryService();

    /**
     * Supplies the admin-org result that checkPerm tests against the collect task's "disunit".
     */
    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    /**
     * Builds the entry rows in setMsgnotifierEntity and the message contents in afterDoOperation.
     */
    private final MsgSendService msgSendService = MsgSendService.getInstance();
    /**
     * 催办记录
     */
    private final DistributeSessionlessCache urgingCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MsgSendPlugin.class.getName());
    /**
     * Prefix joined with a fill task id, e.g. "urgingFillTaskId_" + 1001. afterDoOperation writes
     * it after an urgent send and checkUrgentTime reads it. The key has no user or session part,
     * so one user's urge also blocks any other user urging the same task.
     */
    private static final String URGING_CACHE_KEY = "urgingFillTaskId_";
    /**
     * Lifetime passed with each cache put: 5 * 60 = 300, which matches the five-minute wait named
     * in the tip shown by checkUrgentTime.
     */
    private static final int URGING_TIMEOUT = 5 * 60;
    /**
     * 业务状态与短代码枚举映射
     */
    public static Map<String, Long> STATUS_NUMBER_MAPPING = Maps.newHashMapWithExpectedSize(5);

    static {
        // Keyed by operation type and passed to queryMsgTemplate to choose templates for that
        // operation. publish and timed_publish share one value, so both see the same templates;
        // any other type gets null from get.
        STATUS_NUMBER_MAPPING.put("publish", 4010L);
        STATUS_NUMBER_MAPPING.put("timed_publish", 4010L);
        STATUS_NUMBER_MAPPING.put("urgent", 4020L);
        STATUS_NUMBER_MAPPING.put("repulse", 4030L);
    }

    private static final Map<String, String> FIXED_CHANNEL_MAP;

    static {
        FIXED_CHANNEL_MAP = new HashMap<>();
        FIXED_CHANNEL_MAP.put("0", "email");
        FIXED_CHANNEL_MAP.put("1", "sms");
        FIXED_CHANNEL_MAP.put("2", "sysnotice");
    }

    private static final String CATEGORY_EMAIL = "email";

    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE = ServiceFactory.getService(TempManageQueryService.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //消息模板下拉
        BasedataEdit msgTem = this.getControl("msgtemplate");
        // The plugin itself handles beforeF7Select for both fields and branches there on the field
        // name.
        msgTem.addBeforeF7SelectListener(this);
        //通知人下拉
        BasedataEdit msgnotifier = this.getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String opType = formShowParameter.getCustomParam("parameteroptype");
        // Sets the window caption, before the form opens, from the description of the enum entry
        // that matches the operation type.
        formShowParameter.setCaption(MsgSendNameEnum.valueByKey(opType).getDesc());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Every later step branches on this operation type, which the opening view passes as a
        // custom parameter.
        String opType = getView().getFormShowParameter().getCustomParam("parameteroptype");
        //设置按钮可见性
        setVisible(opType);
        //设置通知人及其相关的值
        setMsgnotifierEntity(opType);
        //设置消息模板
        setDefTemplate(opType);
    }

    /**
     * 设置按钮可见性
     */
    private void setVisible(String opType) {
        // Only one of the three buttons is shown: timed_publish gets save, repulse gets besure,
        // and publish, urgent or any other type gets send. beforeDoOperation validates only the
        // "send" operation.
        if ("timed_publish".equals(opType)) {
            this.getView().setVisible(true, "save");
            this.getView().setVisible(false, "send", "besure");
        } else if ("repulse".equals(opType)) {
            this.getView().setVisible(true, "besure");
            this.getView().setVisible(false, "send", "save");
        } else {
            this.getView().setVisible(false, "save", "besure");
            this.getView().setVisible(true, "send");
        }
    }

    /**
     * The "id" custom parameter changes type with the operation: a Long collect task id for
     * publish and timed_publish, a List of fill task ids for urgent, and a single Long fill task
     * id for repulse.
     */
    private void setMsgnotifierEntity(String opType) {
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            Long collectId = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            DynamicObject[] fillTasks = fillTaskQueryService.queryALlFillTasks(collectId);
            // A null query result leaves the entry empty, because there are no rows to build.
            if (fillTasks == null) {
                return;
            }
            msgSendService.setEntryEntityNotifiers(fillTasks, collectTask, this.getView());
        }
        //变更人为fillTask.reportperson
        else if ("urgent".equals(opType)) {
            List<Long> fillTasktIds = this.getView().getFormShowParameter().getCustomParam("id");
            // The collect tasks are looked up through each fill task's "solution" value, so the
            // service can fill the rows from both arrays.
            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTasktIds.toArray());
            List<Long> collectTaskIds = Arrays.stream(fillTasks).map(fillTask -> fillTask.getLong("solution")).collect(Collectors.toList());
            DynamicObject[] collectTasks = collectTaskQueryService.getCollectAllPropertyTaskByIds(collectTaskIds);
            msgSendService.setEntryEntityNotifiers(fillTasks, collectTasks, this.getView());

            // Maps fill task id to report person, keeping only tasks whose taskstatus is "C" and
            // that have a report person. The loop below replaces the service's notifiers on those
            // rows.
            Map<Long, DynamicObject> reportPersons = Arrays.stream(fillTasks)
                    .filter(fillTask -> "C".equals(fillTask.getString("taskstatus")))
                    .filter(fillTask -> !HRObjectUtils.isEmpty(fillTask.getDynamicObject("reportperson")))
                    .collect(Collectors.toMap(
                            fillTask -> fillTask.getLong("id"),
                            fillTask -> fillTask.getDynamicObject("reportperson")
                    ));

            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // Example: a row whose filltaskid is in the map loses every notifier the service set
            // and gets that one report person. Rows for other tasks keep the service's notifiers.
            for (DynamicObject entry : entryentity) {
                DynamicObjectCollection msgnotifier = entry.getDynamicObjectCollection("msgnotifier");
                if (reportPersons.containsKey(entry.getLong("filltaskid"))) {
                    msgnotifier.clear();
                    if (!HRObjectUtils.isEmpty(reportPersons.get(entry.getLong("filltaskid")))) {
                        DynamicObject notifier = msgnotifier.addNew();
                        notifier.set("fbasedataid", reportPersons.get(entry.getLong("filltaskid")));
                    }
                }
            }
        }
        //原填报单位
        else if ("repulse".equals(opType)) {
            Long fillTaskId = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            // Builds exactly one row, index 0, for the single fill task. The values are set by row
            // index, so createNewEntryRow must run first.
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("filltaskid", fillTask.getLong("id"), 0);
            //替代单位
            getModel().setValue("insteadunit", fillTask.getDynamicObject("insteadunit"), 0);
            //填报单位
            getModel().setValue("exeunit", fillTask.getDynamicObject("exeunit"), 0);
            // Reads the notifier collection of that same row 0 from the data entity, so the report
            // person, when present, becomes its only notifier.
            DynamicObjectCollection msgCollections = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("msgnotifier");
            if (fillTask.getDynamicObject("reportperson") != null) {
                DynamicObject notifier = msgCollections.addNew();
                notifier.set("fbasedataid", fillTask.getDynamicObject("reportperson"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if (HRStringUtils.equals("msgtemplate", fieldKey)) {
            // Template lookup is limited to templates visible to the user's permitted orgs for
            // this operation type. When the permission result is null the id list stays empty, so
            // the "id in" filter added below matches no template.
            List<Long> userOrgFilter = getUserOrgFilter();
            List<Long> tempIds = new ArrayList<>(16);
            if (userOrgFilter != null) {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
                DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
                tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
            }
            QFilter qFilter = new QFilter("id", "in", tempIds);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
        if (HRStringUtils.equals("msgnotifier", fieldKey)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // The notifier list offers only employees matched by employeeInWork. The close
            // callback tagged "msgnotifier" routes the chosen rows to closedCallBack.
            customQFilters.add(HrrQfilterUtils.employeeInWork());
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Keeps only the first 10 selections. With 13 returned, needRemoveTotal is 3 and the
            // loop collects indices 10 to 12; removing them leaves indices 0 to 9, and a tip tells
            // the user about the cap.
            if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();// 待移除的人员
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                // 移除超出的部分
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择10位通知人。", "MsgSendPlugin_0", "sihc-soehrr-formplugin"));
            }
            List<Long> employeeIds = returnData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("entryentity");
            // The list was opened from a grid row, so the first selected row receives the
            // notifiers; at least one row must be selected.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection msgnotifier = entryentity.get(selectRows[0]).getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = hrpiemployee
                    .loadDynamicObjectArray(new QFilter("id", "in", employeeIds).toArray());
            // The row's earlier notifiers are cleared rather than kept. One entry is then added
            // per loaded employee, and the grid is refreshed.
            msgnotifier.clear();
            Arrays.stream(employees).forEach(employee -> {
                DynamicObject notifier = msgnotifier.addNew();
                notifier.set("fbasedataid", employee);
            });
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        // Only the "send" operation is checked. Each failed check shows a message, cancels the
        // operation and returns, so later checks run only after earlier ones pass.
        if ("send".equals(operateKey)) {
            // For repulse a reject reason is required; the empty value is written back to the
            // field before cancelling.
            if("repulse".equals(opType)){
                String rejectreason = getModel().getValue("rejectreason").toString();
                if (HRStringUtils.isEmpty(rejectreason)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“打回原因”。", "MsgSendPlugin_16", "sihc-soehrr-formplugin"));
                    this.getModel().setValue("rejectreason", "");
                    args.setCancel(true);
                    return;
                }
            }
            // When "isreject" is false, only the permission check runs; the entry, content,
            // channel and urgent-interval checks are skipped.
            boolean isRejectMsg = (boolean) this.getModel().getValue("isreject");
            if (!isRejectMsg) {
                if (checkAuthor(args)) {
                    args.setCancel(true);
                    return;
                }
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<String> error = Lists.newArrayListWithCapacity(16);
            // Collects a quoted unit name for each row with more than 10 notifiers, using
            // insteadunit.name over exeunit.name. One tip then lists all offending units joined
            // with "、".
            for (DynamicObject entry : entryentity) {
                DynamicObjectCollection msgnotifier = entry.getDynamicObjectCollection("msgnotifier");
                if (msgnotifier.size() > 10) {
                    String insteadunit = entry.getString("insteadunit.name");
                    String orgname = entry.getString("exeunit.name");
                    String unitName = insteadunit == null ? orgname : insteadunit;
                    unitName = "“" + unitName + "”";
                    error.add(unitName);
                }
            }
            if (error.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("每个填报单位最多可以选择10位消息通知人：填报单位%s超出限制，请重新选择。", "MsgSendPlugin_22", "sihc-soehrr-formplugin",
                        String.join("、", error.toArray(new String[0]))));
                args.setCancel(true);
                return;
            }
            //验证邮件模板长度
            // checkRichTextEditor returns null when the email body is too long; apart from that
            // signal, the returned editor is not used here.
            if (checkRichTextEditor() == null) {
                args.setCancel(true);
                return;
            }
            //验证字符
            if (checkMsgLength()) {
                args.setCancel(true);
                return;
            }

            // At least one notification channel must be chosen; it is read from the data entity as
            // a string.
            if (HRStringUtils.isEmpty(this.getView().getModel().getDataEntity().getString("sendchannel"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写通知方式。", "MsgSendPlugin_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            //标题必填
            if ("1".equals(this.getView().getModel().getValue("thememustinput"))) {
                String themeMustInputMsg = MsgTemplateFormService.getThemeMustInputMsg(this.getView());
                if (!HRStringUtils.isEmpty(themeMustInputMsg)) {
                    String showMsg = String.format(ResManager.loadKDString("请按要求填写“标题（%s）”。", "MsgSendPlugin_23", "sihc-soehrr-formplugin"), themeMustInputMsg);
                    this.getView().showTipNotification(showMsg);
                    args.setCancel(true);
                    return;
                }
            }
            //正文必填
            String contentMustInputMsg = MsgTemplateFormService.getContentMustInputMsg(this.getView());
            if (!HRStringUtils.isEmpty(contentMustInputMsg)) {
                String showMsg = String.format(ResManager.loadKDString("请按要求填写“正文（%s）”。", "MsgSendPlugin_7", "sihc-soehrr-formplugin"), contentMustInputMsg);
                this.getView().showTipNotification(showMsg);
                args.setCancel(true);
                return;
            }
            // The permission check comes after all form checks, so field errors are reported
            // before permission errors.
            if (checkAuthor(args)) {
                args.setCancel(true);
                return;
            }
            // For urgent, the rows' fill tasks are re-read with the statuses allowed for urging.
            // The send is blocked if any of them was urged within the cache lifetime.
            if ("urgent".equals(opType)) {
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<Long> fillTaskIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("filltaskid")).collect(Collectors.toList());
                DynamicObject[] fillTasks = getFillTasks(fillTaskIds, opType);
                if (checkUrgentTime(fillTasks)) {
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Returns true to mean the operation must be blocked. It first checks the operation's function
     * permission for the current user, then the org rights on the collect task through checkPerm.
     * For urgent, only the first fill task's "solution" is used to find the collect task.
     */
    private boolean checkAuthor(BeforeDoOperationEventArgs args) {
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        DynamicObject collectTaskInfo = null;
        String noAuthority;
        //发布
        if (("publish".equals(opType) || "timed_publish".equals(opType))) {
            Long collectId = this.getView().getFormShowParameter().getCustomParam("id");
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            if (!checkPermission("soehrr_collecttask", "1CAAHEJOTG0U")) {
                noAuthority = ResManager.loadKDString("无“采集任务”的“发布”权限，请联系管理员。", "MsgSendPlugin_17", "sihc-soehrr-formplugin");
                this.getView().showErrorNotification(noAuthority);
                return true;
            }
        } else if ("urgent".equals(opType)) {
            List<Long> fillTasktIds = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTasktIds.toArray());
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));
            //催办
            if (!checkPermission("soehrr_filltask", "36=W+RGAXXXV")) {
                noAuthority = ResManager.loadKDString("无“填报任务”的“催办”权限，请联系管理员。", "MsgSendPlugin_18", "sihc-soehrr-formplugin");
                this.getView().showErrorNotification(noAuthority);
                return true;
            }
        } else if ("repulse".equals(opType)) {
            Long fillTaskId = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
            //打回
            if (!checkPermission("soehrr_filltask", "4730fc9f000000ae")) {
                noAuthority = ResManager.loadKDString("无“填报任务”的“打回”权限，请联系管理员。", "MsgSendPlugin_19", "sihc-soehrr-formplugin");
                this.getView().showErrorNotification(noAuthority);
                return true;
            }
        }
        // For an operation type outside the three branches collectTaskInfo stays null and nothing
        // is blocked; otherwise the result is the inverse of checkPerm.
        return collectTaskInfo != null && !checkPerm(collectTaskInfo);
    }

    private boolean checkPermission(String pageNum, String permItem) {
        // Uses the form's app id, or "soehrr" when the show parameter has none, and checks the
        // current user against the given page and permission item.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = "soehrr";
        }
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, pageNum, permItem);
    }

    /**
     * Returns true when the user may act on the collect task. It runs two checks in order: the
     * admin orgs for the "disunit" field, then the user's permitted orgs for the task's "org". An
     * all-org grant returns true at once and skips any later check, and a result that
     * HRObjectUtils reports empty skips its own check. Example: admin orgs without all-org rights
     * that contain the disunit fall through to the second check, where all-org permission allows
     * the user without testing "org".
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", this.getView().getFormShowParameter().getCheckRightAppId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            } else {
                List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
                if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。", "CollectTaskPlugin_29", "sihc-soehrr-formplugin"), disUnit.getLocaleString("name")));
                    return false;
                }
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            } else {
                List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                if (!hasPermOrgs.contains(org.getLong("id"))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。", "CollectTaskPlugin_29", "sihc-soehrr-formplugin"), org.getLocaleString("name")));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String opType;
        // Acts only after a "send" that produced a successful result.
        if ("send".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            String customParam;
            opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            // Marks the page as sent, so beforeClosed does not reopen the details page with the
            // "close" flag.
            this.getPageCache().put("cacheidf", "1");
            // As in beforeDoOperation, a false "isreject" ends here; this plugin then neither
            // sends nor stores any messages.
            boolean isRejectMsg = (boolean) this.getModel().getValue("isreject");
            if (!isRejectMsg) {
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<Long> fillTaskIds = entryentity.stream().map(dynamicObject -> dynamicObject.getLong("filltaskid")).collect(Collectors.toList());
            // Re-reads the rows' fill tasks, filtered by the statuses allowed for this operation.
            // A null or empty result means the tasks changed state after the form opened, so the
            // matching tip goes to the opening view and no messages are sent.
            DynamicObject[] fillTasks = getFillTasks(fillTaskIds, opType);

            customParam = this.getView().getFormShowParameter().getCustomParam("page");
            if (fillTasks == null || fillTasks.length == 0) {
                //从发布那里发送消息
                if ("publish".equals(opType)) {
                    if ("publishDetails".equals(customParam)) {
                        // When the dialog came from the publish details page, that page is
                        // reopened with "error" instead of a tip on the parent.
                        showDataReportTaskPage("error", opType);
                    } else if (this.getView().getParentView() != null) {
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("仅“待上报”的填报任务，允许“发送消息”。", "MsgSendPlugin_8", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                //从催办那里发送消息
                else if ("urgent".equals(opType)) {
                    // Urgent tips, and repulse tips not opened from the repulse details page, go
                    // to the grandparent view, which sendFormAction then refreshes. Both parent
                    // levels must exist for anything to show.
                    if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
                        this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅“待上报”、“已打回”的填报任务允许催办。", "MsgSendPlugin_9", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                }
                //从打回处发送消息
                else if ("repulse".equals(opType)) {
                    if ("repulseDetails".equals(customParam)) {
                        if (this.getView().getParentView() != null) {
                            this.getView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin"));
                            this.getView().sendFormAction(this.getView().getParentView());
                            this.getView().getFormShowParameter().setCustomParam("Prompt", "1");
                        }
                    } else {
                        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
                            this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin"));
                            this.getView().sendFormAction(this.getView().getParentView().getParentView());
                            this.getView().getFormShowParameter().setCustomParam("Prompt", "1");
                        }
                    }
                } else {
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("数据已发送变化，请重新操作。", "MsgSendPlugin_11", "sihc-soehrr-formplugin"));
                    }
                }
                return;
            }

            // 组装消息内容
            List<MessageContentDO> messageContentDOList = msgSendService.setMsgContentDO(fillTasks, this.getView());
            // timed_publish does not send now. Contents are grouped by their first business object
            // id, taken as the fill task id, written with fastjson into each task's
            // "msgcontent_tag", and all tasks are saved.
            if ("timed_publish".equals(opType)) {
                Map<Long, List<MessageContentDO>> messageContentDOMap = messageContentDOList.stream().collect(Collectors.groupingBy(messageContentDO ->
                        messageContentDO.getBusObjId().get(0)));
                for (DynamicObject fillTask : fillTasks) {

                    List<MessageContentDO> messageContentDOS = messageContentDOMap.get(fillTask.getLong("id"));
                    fillTask.set("msgcontent_tag", JSON.toJSONString(messageContentDOS));
                }
                FillTaskService.ins().updateFillTask(fillTasks);
            } else {
                // The other operation types send every content in one batch call.
                ReminderMessageService.batchSendMessage(messageContentDOList);
                // 加入到催办记录，后续在此时间内的，不允许重新发送
                if ("urgent".equals(opType)) {
                    // Each urged fill task is recorded for URGING_TIMEOUT, so checkUrgentTime
                    // rejects another urge on it within that window.
                    Arrays.stream(fillTasks).forEach(fillTask -> urgingCache.put(URGING_CACHE_KEY + fillTask.getLong("id"), "1", URGING_TIMEOUT));
                }
            }
            //发布弹出采集详情页
            if (("publish".equals(opType) || "timed_publish".equals(opType)) || ("repulse".equals(opType) && "repulseDetails".equals(customParam))) {
                if ("publishDetails".equals(customParam)) {
                    showDataReportTaskPage("success", opType);
                } else if (this.getView().getParentView() != null) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin",
                            MsgSendNameEnum.valueByKey(opType).getVlaue()));
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            } else if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
                this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin",
                        MsgSendNameEnum.valueByKey(opType).getVlaue()));

                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String cacheidf = this.getPageCache().get("cacheidf");
        String opType;
        // When nothing was sent ("cacheidf" missing), closing a publish dialog opened from the
        // details page reopens that page with "close".
        if (HRStringUtils.isEmpty(cacheidf)) {
            opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            String customParam = this.getView().getFormShowParameter().getCustomParam("page");
            if (("publish".equals(opType) || "timed_publish".equals(opType)) && "publishDetails".equals(customParam)) {
                showDataReportTaskPage("close", opType);
            }
        }
    }

    /**
     * Opens the collect task details form in a new main tab and passes the task id, operation type
     * and the flag "success", "error" or "close". It reads "id" as a Long collect task id, so it
     * fits only publish and timed_publish.
     */
    private void showDataReportTaskPage(String successIdf, String opType) {
        Long taskId = this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject collectTask = collectTaskQueryService.getCollectTask(taskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //表单标识
        formShowParameter.setFormId("soehrr_clcttaskdet");
        //标签页唯一标识
        formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + collectTask.getString("name"));
        formShowParameter.setCustomParam("id", taskId);
        formShowParameter.setCustomParam("successsIdf", successIdf);
        formShowParameter.setCustomParam("parameteroptype", opType);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns true when any fill task still has a live urging entry; one throttled task blocks the
     * whole batch. The tip is pushed to the grandparent view, which must exist.
     */
    private Boolean checkUrgentTime(DynamicObject[] fillTasks) {
        for (DynamicObject fillTask : fillTasks) {
            String urgingRecord = urgingCache.get(URGING_CACHE_KEY + fillTask.getLong("id"));
            if (HRStringUtils.isNotEmpty(urgingRecord)) {
                this.getView().showTipNotification(ResManager.loadKDString("操作太频繁，请五分钟后再试。", "MsgSendPlugin_13", "sihc-soehrr-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                return true;
            }
        }
        return false;
    }

    /**
     * 得到任务信息
     */
    private DynamicObject[] getFillTasks(List<Long> fillTaskIds, String opType) {
        DynamicObject[] fillTasks = null;
        List<String> taskstatus = new ArrayList<>(8);
        if ("timed_publish".equals(opType)) {
            fillTasks = fillTaskQueryService.queryFillTasks(fillTaskIds.toArray());
        }
        if ("publish".equals(opType)) {
            taskstatus.add("A");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);

        }
        if ("urgent".equals(opType)) {
            taskstatus.add("A");
            taskstatus.add("C");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);

        }
        if ("repulse".equals(opType)) {
            taskstatus.add("B");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);
        }
        return fillTasks;
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Sets up the slide preview, then shows the publish success tip where it applies.
        MsgTemplateFormService.setSlidePreviewForm(this.getView());
        publishSuccess();
    }

    private void publishSuccess() {
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        String customParam = this.getView().getFormShowParameter().getCustomParam("page");
        // The success tip appears only when a publish or timed_publish dialog was opened from the
        // publish details page.
        if (("publish".equals(opType) || "timed_publish".equals(opType)) && "publishDetails".equals(customParam)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MsgSendPlugin_15", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * 设置默认的消息模板
     *
     * @param opType 操作类型
     */
    private void setDefTemplate(String opType) {
        // Sets the template to the first one returned for the user's orgs and operation type, or
        // to 0L when none is returned. A null permission result leaves the field unchanged.
        List<Long> userOrgFilter = getUserOrgFilter();
        if (userOrgFilter != null) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
            DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
            Long tempId = result.length > 0 ? result[0].getLong("id") : 0L;
            this.getView().getModel().setValue("msgtemplate", tempId);
        }
    }

    /**
     * Returns the current user's permitted org ids, or null when the permission service returns
     * null. Both callers skip their template query on null.
     */
    private List<Long> getUserOrgFilter() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!Objects.isNull(result)) {
            return result.getHasPermOrgs();
        } else {
            return null;
        }
    }


    /**
     * Returns the email editor when its text is empty or at most 10000 characters. Otherwise it
     * shows an error and returns null.
     */
    private RichTextEditor checkRichTextEditor() {
        RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
        if (ObjectUtils.isNotEmpty(emailRichText.getText()) && emailRichText.getText().length() > 10000) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。", "MsgSendPlugin_14", "sihc-soehrr-formplugin"));
            return null;
        }
        return emailRichText;
    }

    /**
     * Limits are 50 characters for the email theme, 450 for SMS and 2000 for the system message,
     * and only the first limit exceeded is reported. For example, a 60-character theme stops here
     * even if the SMS text is also too long. Returns true to cancel.
     */
    private boolean checkMsgLength() {
        Object emlTheme = this.getView().getModel().getDataEntity().get("emailtheme");
        Object smsTemplate = this.getView().getModel().getDataEntity().get("smstemplate");
        Object sysTemplate = this.getView().getModel().getDataEntity().get("systemplate");
        if (emlTheme != null && emlTheme.toString().length() > 50) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件主题不能超过50个字符。", "MsgSendPlugin_4", "sihc-soehrr-formplugin"));
            return true;
        }
        if (smsTemplate != null && smsTemplate.toString().length() > 450) {
            this.getView().showErrorNotification(ResManager.loadKDString("短信内容不能超过450个字符。", "MsgSendPlugin_5", "sihc-soehrr-formplugin"));
            return true;
        }
        if (sysTemplate != null && sysTemplate.toString().length() > 2000) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统消息内容不能超过2000个字符。", "MsgSendPlugin_6", "sihc-soehrr-formplugin"));
            return true;
        }
        return false;
    }
}

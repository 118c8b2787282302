/*
 * Fills the notifier lists on the message page and turns them into messages. A unit's notifiers
 * are its in-work employees, matched by adminorg. They are written either into entryentity, one
 * row per fill task, or into the tree entry, one row per node keyed by the node's seq. The
 * setMsgContentDO methods must run after those rows exist, because they look notifiers up by fill
 * task id or by the seq of the node for the task's unit. buildMessages then makes one message per
 * chosen channel for each task.
 */
package kd.sihc.soehrr.business.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

/**
 * 消息发送服务：消息界面各填报单位的默认通知人（该单位的在职员工），以及按界面所选通知方式（sendchannel：0 邮件、1 短信、
 * 2 系统消息）、标题与正文为每个填报任务组装的消息
 */
public class MsgSendService {

    private static final MsgSendService INSTANCE = new MsgSendService();

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * Indexed by the channel code in sendchannel: 0 email, 1 sms, 2 sysnotice. buildMessages
     * accepts only these three codes.
     */
    private static final String[] CHANNELS = {"email", "sms", "sysnotice"};

    private static final String ENTRY = "entryentity";

    public static MsgSendService getInstance() {
        return INSTANCE;
    }

    /**
     * 全级次发布：树形分录各行（行 id 为节点序号）的通知人取该行填报单位的默认通知人
     */
    public void setTreeEntryEntityNotifiers(DynamicObject collectTask, List<TreeNodeDto> treeNodes,
        DynamicObjectCollection treeEntryRows, String checkRightAppId) {
        Map<Long, Long> unitBySeq = new HashMap<>();
        // If a seq repeats, the last node's unit wins.
        treeNodes.forEach(node -> unitBySeq.put(node.getSeq(), node.getFillUnitId()));
        for (DynamicObject row : treeEntryRows) {
            // Rows whose id matches no node seq keep their current notifiers.
            Long unitId = unitBySeq.get(row.getLong("id"));
            if (unitId != null) {
                setNotifiers(row.getDynamicObjectCollection("msgnotifier"), unitId);
            }
        }
    }

    /**
     * 每个填报任务一行通知人分录：填报任务、替代单位、填报单位，通知人为（替代单位，否则填报单位的）默认通知人
     */
    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject collectTask, IFormView view) {
        setEntryEntityNotifiers(fillTasks, new DynamicObject[]{collectTask}, view);
    }

    /**
     * 同上，填报任务来自多个采集任务（催办）
     */
    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject[] collectTasks, IFormView view) {
        IDataModel model = view.getModel();
        for (DynamicObject fillTask : fillTasks) {
            // Each call appends rows without clearing existing ones, so calling it twice lists
            // each fill task twice.
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("filltaskid", fillTask.getLong("id"), row);
            model.setValue("insteadunit", fillTask.getDynamicObject("insteadunit"), row);
            model.setValue("exeunit", fillTask.getDynamicObject("exeunit"), row);
            // When insteadunit is set it takes precedence over exeunit; if neither is set, the row
            // gets no notifiers.
            DynamicObject unit = fillTask.getDynamicObject("insteadunit") != null ? fillTask.getDynamicObject("insteadunit")
                : fillTask.getDynamicObject("exeunit");
            if (unit != null) {
                setNotifiers(model.getEntryRowEntity(ENTRY, row).getDynamicObjectCollection("msgnotifier"),
                    unit.getLong("id"));
            }
        }
    }

    /**
     * 每个填报任务的消息：通知人取分录中该填报任务一行的通知人
     */
    public List<MessageContentDO> setMsgContentDO(DynamicObject[] fillTasks, IFormView view) {
        Map<Long, DynamicObjectCollection> notifiers = new HashMap<>();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            // A fill task that appears in several rows keeps the notifiers of the last row.
            notifiers.put(row.getLong("filltaskid"), row.getDynamicObjectCollection("msgnotifier"));
        }
        List<MessageContentDO> messages = new ArrayList<>();
        for (DynamicObject fillTask : fillTasks) {
            messages.addAll(buildMessages(fillTask.getLong("id"), notifiers.get(fillTask.getLong("id")), view));
        }
        return messages;
    }

    /**
     * 全级次发布的消息：填报任务按填报单位对应树节点，通知人取该节点一行（树形分录 treeentryentity）的通知人
     */
    public List<MessageContentDO> setMsgContentDOForAllLevel(DynamicObject[] fillTasks, IFormView view,
        List<TreeNodeDto> treeNodes) {
        Map<Long, Long> seqByUnit = new HashMap<>();
        // putIfAbsent keeps the first node for each unit, so a unit that sits at several tree
        // positions takes its notifiers from the earliest node in the list.
        treeNodes.forEach(node -> seqByUnit.putIfAbsent(node.getFillUnitId(), node.getSeq()));
        Map<Long, DynamicObjectCollection> notifiers = new HashMap<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            notifiers.put(row.getLong("id"), row.getDynamicObjectCollection("msgnotifier"));
        }
        List<MessageContentDO> messages = new ArrayList<>();
        for (DynamicObject fillTask : fillTasks) {
            // A task whose exeunit matches no node gets null notifiers, which buildMessages turns
            // into no messages.
            Long seq = seqByUnit.get(fillTask.getLong("exeunit"));
            messages.addAll(buildMessages(fillTask.getLong("id"), seq == null ? null : notifiers.get(seq), view));
        }
        return messages;
    }

    private static void setNotifiers(DynamicObjectCollection msgNotifiers, long unitId) {
        // Clearing first makes the list exactly the unit's current in-work employees, loaded in
        // number order.
        msgNotifiers.clear();
        for (DynamicObject employee : EMPLOYEE_HELPER.load("", new QFilter[]{new QFilter("adminorg", "=", unitId),
            HrrQfilterUtils.employeeInWork()}, "number")) {
            msgNotifiers.addNew().set("fbasedataid", employee);
        }
    }

    /** One message per chosen channel, none when the task has no notifiers. */
    private static List<MessageContentDO> buildMessages(long fillTaskId, DynamicObjectCollection notifiers,
        IFormView view) {
        List<MessageContentDO> messages = new ArrayList<>();
        // Null covers a fill task that has no entry row.
        if (notifiers == null || notifiers.isEmpty()) {
            return messages;
        }
        IDataModel model = view.getModel();
        List<Long> receiverIds = notifiers.stream().map(notifier -> notifier.getLong("fbasedataid"))
            .collect(Collectors.toList());
        // sendchannel is read as comma-separated codes. For example, "0,2" gives one email and one
        // sysnotice message. Blank, unknown or unset values (the last read as "null") are skipped,
        // and a repeated code yields a repeated message.
        for (String channel : String.valueOf(model.getValue("sendchannel")).split(",")) {
            if (!channel.trim().matches("[012]")) {
                continue;
            }
            int index = Integer.parseInt(channel.trim());
            MessageContentDO message = new MessageContentDO();
            message.setEntityNumber("soehrr_filltask");
            message.setBusObjId(Collections.singletonList(fillTaskId));
            // The messages for all channels share the template, the emailtheme title and the same
            // receivers.
            message.setTemplateId(model.getDataEntity().getLong("msgtemplate"));
            message.setChannel(CHANNELS[index]);
            message.setTitle((String) model.getValue("emailtheme"));
            // Email content is the rich text of the emailtemplate control; the other channels take
            // the smstemplate or systemplate field.
            message.setContent(index == 0 ? ((RichTextEditor) view.getControl("emailtemplate")).getText()
                : (String) model.getValue(index == 1 ? "smstemplate" : "systemplate"));
            message.setReceiverIds(receiverIds);
            messages.add(message);
        }
        return messages;
    }
}

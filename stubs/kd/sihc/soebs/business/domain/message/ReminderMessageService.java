/*
 * Small working replacement of the sibling app (soebs): sends reminder messages. There is no
 * message server: a message is delivered by printing it to the transcript and is kept in the store
 * (soebs_message).
 */
package kd.sihc.soebs.business.domain.message;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public final class ReminderMessageService {

    private static final HRBaseServiceHelper MESSAGE_HELPER = new HRBaseServiceHelper("soebs_message");

    private ReminderMessageService() {
    }

    public static void batchSendMessage(List<MessageContentDO> messages) {
        for (MessageContentDO message : messages) {
            String receivers = Arrays.stream(IEmployeeWrapperService.getInstance()
                .queryEmployeesByIds(message.getReceiverIds(), null))
                .map(employee -> employee.getString("name")).collect(Collectors.joining(","));
            Host.print("[message] " + message.getChannel() + " to " + receivers + ": " + message.getTitle() + " | "
                + message.getContent() + " (" + message.getEntityNumber() + " " + message.getBusObjId() + ")");
            DynamicObject record = MESSAGE_HELPER.generateEmptyDynamicObject();
            record.set("entitynumber", message.getEntityNumber());
            record.set("busobjid", message.getBusObjId().get(0));
            record.set("template", message.getTemplateId());
            record.set("channel", message.getChannel());
            record.set("title", message.getTitle());
            record.set("content", message.getContent());
            record.set("receivers", receivers);
            record.set("sendtime", new Date());
            MESSAGE_HELPER.saveOne(record);
        }
    }
}

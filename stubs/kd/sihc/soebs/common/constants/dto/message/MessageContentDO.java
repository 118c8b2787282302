/*
 * Small working replacement of the sibling app (soebs): one message to send on one channel: the
 * business objects it is about (the first one is the id of the object), its template, title, content
 * and receivers (employee ids).
 */
package kd.sihc.soebs.common.constants.dto.message;

import java.io.Serializable;
import java.util.List;

public class MessageContentDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private List<Long> busObjId;

    private Long templateId;

    private String channel;

    private String title;

    private String content;

    private List<Long> receiverIds;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBusObjId() {
        return busObjId;
    }

    public void setBusObjId(List<Long> busObjId) {
        this.busObjId = busObjId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getReceiverIds() {
        return receiverIds;
    }

    public void setReceiverIds(List<Long> receiverIds) {
        this.receiverIds = receiverIds;
    }
}

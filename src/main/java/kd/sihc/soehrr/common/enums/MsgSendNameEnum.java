/*
 * Describes each kind of message send by a stable key plus localized texts. Every constant carries
 * default Chinese text and a resource id, and the getters resolve the text for the current
 * language through ResManager in the "sihc-soehrr-common" resource project.
 */
package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息发送的操作类型
 */
public enum MsgSendNameEnum {

    PUBLISH("publish", "发布", "MsgSendNameEnum_0", "发布通知"),
    TIMED_PUBLISH("timed_publish", "定时发布", "MsgSendNameEnum_1", "定时发布通知"),
    URGENT("urgent", "催办", "MsgSendNameEnum_2", "催办通知"),
    REPULSE("repulse", "打回", "MsgSendNameEnum_3", "打回原因");

    private final String key;

    private final String value;

    private final String resKey;

    private final String desc;

    MsgSendNameEnum(String key, String value, String resKey, String desc) {
        this.key = key;
        this.value = value;
        this.resKey = resKey;
        this.desc = desc;
    }

    /**
     * 消息界面的标题
     */
    public String getDesc() {
        // The resource id is built by appending "_desc", so PUBLISH looks up
        // "MsgSendNameEnum_0_desc" with its desc text as the default.
        return ResManager.loadKDString(desc, resKey + "_desc", "sihc-soehrr-common");
    }

    /**
     * 操作名称
     */
    public String getVlaue() {
        return ResManager.loadKDString(value, resKey, "sihc-soehrr-common");
    }

    /**
     * Returns the constant whose key equals the argument exactly, such as "timed_publish" for
     * TIMED_PUBLISH; anything else, including null, gives null.
     */
    public static MsgSendNameEnum valueByKey(String key) {
        for (MsgSendNameEnum item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}

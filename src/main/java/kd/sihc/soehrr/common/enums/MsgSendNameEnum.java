package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息发送的操作类型
 */
public enum MsgSendNameEnum {

    PUBLISH("publish", "发布", "MsgSendNameEnum_0"),
    TIMED_PUBLISH("timed_publish", "定时发布", "MsgSendNameEnum_1"),
    URGENT("urgent", "催办", "MsgSendNameEnum_2"),
    REPULSE("repulse", "打回", "MsgSendNameEnum_3");

    private final String key;

    private final String value;

    private final String resKey;

    MsgSendNameEnum(String key, String value, String resKey) {
        this.key = key;
        this.value = value;
        this.resKey = resKey;
    }

    /**
     * 操作名称
     */
    public String getVlaue() {
        return ResManager.loadKDString(value, resKey, "sihc-soehrr-common");
    }

    public static MsgSendNameEnum valueByKey(String key) {
        for (MsgSendNameEnum item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}

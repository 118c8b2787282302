package kd.sihc.soehrr.common.constants;

/**
 * 消息发送操作标识常量
 */
public interface MsgOperateKeyConstants {
}

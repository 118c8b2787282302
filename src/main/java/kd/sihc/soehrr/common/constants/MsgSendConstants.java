package kd.sihc.soehrr.common.constants;

/**
 * 消息发送常量
 */
public interface MsgSendConstants {
}

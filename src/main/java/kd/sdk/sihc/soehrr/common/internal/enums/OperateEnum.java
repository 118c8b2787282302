package kd.sdk.sihc.soehrr.common.internal.enums;

/**
 * 缓存对象待持久化的操作
 */
public enum OperateEnum {
    /** 删除：缓存对象不再生效 */
    DELETE
}

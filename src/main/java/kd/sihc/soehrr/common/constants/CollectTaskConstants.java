package kd.sihc.soehrr.common.constants;

/**
 * 数据采集任务常量
 */
public interface CollectTaskConstants {
}

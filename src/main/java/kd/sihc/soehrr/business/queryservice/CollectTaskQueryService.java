package kd.sihc.soehrr.business.queryservice;

/**
 * 采集任务查询服务
 */
public class CollectTaskQueryService {
}

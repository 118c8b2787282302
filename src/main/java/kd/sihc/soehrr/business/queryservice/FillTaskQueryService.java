package kd.sihc.soehrr.business.queryservice;

/**
 * 填报任务查询服务
 */
public class FillTaskQueryService {
}

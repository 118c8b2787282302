package kd.sihc.soehrr.business.queryservice;

/**
 * 报表查询服务
 */
public class ReportQueryService {
}

package kd.sihc.soehrr.business.domain.report;

/**
 * 报表领域查询服务：填报任务所用的报表模板
 */
public class ReportQueryService {
}

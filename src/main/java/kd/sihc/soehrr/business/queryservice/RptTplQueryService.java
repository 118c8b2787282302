package kd.sihc.soehrr.business.queryservice;

/**
 * 报表模板查询服务
 */
public class RptTplQueryService {
}

package kd.sihc.soehrr.business.queryservice;

/**
 * 快速填报配置查询服务
 */
public final class QuickFillConfigQueryService {

    private QuickFillConfigQueryService() {
    }
}

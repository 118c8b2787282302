package kd.sihc.soehrr.business.application.report;

/**
 * 报表应用服务：打开填报任务时的取数
 */
public final class ReportApplicationService {

    private ReportApplicationService() {
    }
}

package kd.sihc.soehrr.business.domain.report;

/**
 * 报表数据服务：填报区数据的回写
 */
public class ReportService {

    private static final ReportService INSTANCE = new ReportService();

    public static ReportService ins() {
        return INSTANCE;
    }
}

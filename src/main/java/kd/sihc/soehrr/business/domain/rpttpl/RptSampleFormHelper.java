package kd.sihc.soehrr.business.domain.rpttpl;

/**
 * 报表样表界面辅助类
 */
public final class RptSampleFormHelper {

    private RptSampleFormHelper() {
    }
}

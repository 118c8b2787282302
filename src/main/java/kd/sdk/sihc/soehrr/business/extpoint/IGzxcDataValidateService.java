package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;

import kd.sdk.sihc.soehrr.common.model.ReportXcDataValiResult;

/**
 * 扩展点：汇总报表的数据校核。实现类由系统参数 datavaliplugin 指定，须有公共无参构造
 */
public interface IGzxcDataValidateService {

    /**
     * 校核一份汇总报表
     *
     * @param sumReportId 汇总报表 id
     * @return 每项校核的结果，不为 null
     */
    List<ReportXcDataValiResult> dataVali4SumReport(Long sumReportId);
}

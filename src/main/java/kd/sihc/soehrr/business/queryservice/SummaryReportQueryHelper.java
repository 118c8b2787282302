/*
 * Reads soehrr_sumreports either as one whole loaded object by id or as selected fields of all
 * summary reports of a collect task.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总报表查询服务
 */
public class SummaryReportQueryHelper {

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 汇总报表（整单，含汇总的填报任务分录 entryentity.filltask）
     */
    public DynamicObject loadSumReportsById(Long id) {
        return SUM_REPORT_HELPER.loadSingle(id);
    }

    /**
     * 采集任务的汇总报表（汇总状态 sumstatus、引用数据 importreportdata）
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        // Every summary report linked to the collect task is returned, so callers may get several
        // or none.
        return SUM_REPORT_HELPER.query("sumstatus,importreportdata",
            new QFilter("collecttask", "=", collectTaskId).toArray());
    }
}

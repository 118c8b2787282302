/*
 * Gives singleton read access to summary reports in soehrr_sumreports, and reports the Excel
 * import status of large-detail summary tasks in soehrr_sumlargedetail.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总报表领域服务
 */
public class SumTaskService {

    private static final SumTaskService INSTANCE = new SumTaskService();

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    public static SumTaskService ins() {
        return INSTANCE;
    }

    /**
     * 查询汇总报表
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return SUM_REPORT_HELPER.query(selectFields, filters);
    }

    /**
     * 大明细汇总任务的Excel导入是否已完成（超出最大行数的导入在后台进行时为否）
     */
    public Boolean isImportSuccess(long sumTaskId) {
        DynamicObject sumTask = new HRBaseServiceHelper("soehrr_sumlargedetail").queryOne("isimportsuccess", sumTaskId);
        // A missing summary task counts as not imported, so the result is false and never null.
        return sumTask != null && sumTask.getBoolean("isimportsuccess");
    }
}

/*
 * Resolves a fill task to its collect task in two steps: it reads the fill task's solution field,
 * then loads that collect task in full.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表查询服务：填报任务所属的报表（采集任务，带报表分类 reportclassify）
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 填报任务所属的采集任务，任务不存在时为空数组
     */
    public DynamicObject[] queryReportByFillTask(Long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("solution", fillTaskId);
        // A missing fill task skips the second load; a solution that points to no collect task
        // also ends in the empty array.
        DynamicObject collectTask = fillTask == null ? null : COLLECT_TASK_HELPER.loadSingle(fillTask.getLong("solution"));
        return collectTask == null ? new DynamicObject[0] : new DynamicObject[]{collectTask};
    }
}

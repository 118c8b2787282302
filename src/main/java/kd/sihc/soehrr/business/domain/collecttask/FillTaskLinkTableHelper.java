/*
 * Finds the fill tasks of one collection task that must still import summary data from the
 * collection tasks they hatched, returning their ids.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务与其下发的采集任务（hatchsolution，下一阶段）的汇总数据的关联
 */
public final class FillTaskLinkTableHelper {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    private FillTaskLinkTableHelper() {
    }

    /**
     * 与该填报任务同属一个采集任务、须先引用下一阶段汇总数据才能上报的填报任务：已下发、尚未引用数据，
     * 且其下发的采集任务已有可引用的汇总报表（sumstatus 为 "0" 且有引用数据）
     */
    public static List<Long> lastStageQuotedFillTask(long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("solution", fillTaskId);
        // An unknown fill task gives an empty list. The query covers every task of the same
        // solution, the given task included, that has a hatched solution and is not yet marked as
        // imported.
        DynamicObject[] tasks = fillTask == null ? new DynamicObject[0] : FILL_TASK_HELPER.query("hatchsolution",
            new QFilter("solution", "=", fillTask.getLong("solution")).and("hatchsolution", "!=", 0L)
                .and("isimportdata", "!=", true).toArray());
        // Runs one existence query per candidate task. The candidate's hatched collection task
        // needs a summary report with sumstatus 0 and non-empty import data.
        return Arrays.stream(tasks).filter(task -> SUM_REPORT_HELPER.isExists(
                new QFilter("collecttask", "=", task.getLong("hatchsolution")).and("sumstatus", "=", "0")
                    .and("importreportdata", "is not null", null).and("importreportdata", "!=", "").toArray()))
            .map(task -> task.getLong("id")).collect(Collectors.toList());
    }
}

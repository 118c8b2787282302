/*
 * Reads soehrr_filltask records through one shared helper. It offers whole loads by id or by
 * collect task, single-field lookups of the fast-fill flags, and the names of units still
 * outstanding under the collect task a fill task issued.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务查询服务
 */
public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 查询填报任务（整单，含状态、下发方案、快速填数状态、执行单位等字段）
     */
    public DynamicObject queryFillTaskOrDetail(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    /**
     * 这些 id 的填报任务（整单）
     */
    public DynamicObject[] queryFillTasks(Object[] fillTaskIds) {
        return FILL_TASK_HELPER.load("", new QFilter("id", "in", fillTaskIds).toArray());
    }

    /**
     * 快速填数后明细数据是否又有变更
     */
    public boolean queryIsmodifyafterfill(Object fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("ismodifyafterfill", fillTaskId);
        // A missing task reads as false rather than failing.
        return fillTask != null && fillTask.getBoolean("ismodifyafterfill");
    }

    /**
     * 快速填数状态（fastfillstatus）
     */
    public DynamicObject queryFastFillStatus(long fillTaskId) {
        return FILL_TASK_HELPER.queryOne("fastfillstatus", fillTaskId);
    }

    /**
     * 该填报任务下发的采集任务中尚未上报（任务状态非“已上报”）的填报任务的执行单位名称；未下发时为空
     */
    public List<String> queryNoSummitOfHatchSolution(long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("hatchsolution", fillTaskId);
        // A missing task and a hatchsolution of 0 both mean nothing was issued and give an empty
        // list.
        long hatchSolution = fillTask == null ? 0L : fillTask.getLong("hatchsolution");
        if (hatchSolution == 0L) {
            return new ArrayList<>();
        }
        // Fill tasks are matched through their solution field, status B is excluded, and the rows
        // are sorted by unit number, so the names follow unit-number order.
        return Arrays.stream(FILL_TASK_HELPER.query("exeunit.name",
                new QFilter("solution", "=", hatchSolution).and("taskstatus", "!=", "B").toArray(), "exeunit.number"))
            .map(task -> task.getString("exeunit.name")).collect(Collectors.toList());
    }

    /**
     * 采集任务发布出的全部填报任务
     *
     * @param collectTaskId 采集任务 id（填报任务的 solution）
     */
    public DynamicObject[] queryALlFillTasks(Long collectTaskId) {
        // Every fill task whose solution is the given collect task, sorted by id.
        return FILL_TASK_HELPER.load("", new QFilter("solution", "=", collectTaskId).toArray(), "id");
    }

    /**
     * 查询填报任务（整单），同 queryFillTaskOrDetail
     */
    public DynamicObject queryFillTask(Long fillTaskId) {
        return queryFillTaskOrDetail(fillTaskId);
    }

    /**
     * 按 id 查询处于这些任务状态的填报任务（整单），如仅“已上报”（B）的
     */
    public DynamicObject[] queryCertificateById(List<Long> fillTaskIds, List<String> taskStatuses) {
        // Both conditions must hold: ids [1, 2, 3] with statuses [B] return only those of the
        // three in status B, sorted by id.
        return FILL_TASK_HELPER.load("", new QFilter("id", "in", fillTaskIds).and("taskstatus", "in", taskStatuses)
            .toArray(), "id");
    }
}

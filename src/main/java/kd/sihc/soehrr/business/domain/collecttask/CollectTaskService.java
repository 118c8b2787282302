package kd.sihc.soehrr.business.domain.collecttask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 采集任务领域服务
 */
public class CollectTaskService {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /**
     * 上报进度：每个采集任务的“已上报/填报任务总数”，没有填报任务的采集任务不在结果中
     *
     * @param collectTaskIds 采集任务 id
     * @return 采集任务 id -> 进度文本，如 “1/2”
     */
    public Map<Long, String> loadReportProgress(List<Long> collectTaskIds) {
        Map<Long, int[]> counts = new HashMap<>();
        DynamicObject[] fillTasks = FILL_TASK_HELPER.query("solution,taskstatus",
            new QFilter("solution", "in", collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            int[] count = counts.computeIfAbsent(fillTask.getLong("solution"), id -> new int[2]);
            count[0] += "B".equals(fillTask.getString("taskstatus")) ? 1 : 0;
            count[1]++;
        }
        Map<Long, String> progress = new HashMap<>();
        counts.forEach((id, count) -> progress.put(id, count[0] + "/" + count[1]));
        return progress;
    }
}

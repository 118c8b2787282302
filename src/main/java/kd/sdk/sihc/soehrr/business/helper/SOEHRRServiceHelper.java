/*
 * Collects the fill tasks that belong to a collect task and to every collect task whose idlinks
 * chain contains its id. It first queries soehrr_collecttask for the matching ids, then loads the
 * soehrr_filltask rows whose solution is one of them, ordered by id.
 */
package kd.sdk.sihc.soehrr.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据上报服务
 */
public final class SOEHRRServiceHelper {

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private SOEHRRServiceHelper() {
    }

    /**
     * 采集任务及其各级下发的采集任务（idlinks 链中含该任务）的全部填报任务
     *
     * @param collectTaskId 采集任务 id
     */
    public static DynamicObject[] queryAllFillTasks(Long collectTaskId) {
        String id = String.valueOf(collectTaskId);
        // The four patterns match the id as the whole chain, or as its first, a middle or its last
        // comma-separated element. For example, id 12 matches "12", "12,34", "5,12,34" and "5,12",
        // but not "5,123".
        QFilter inLinks = new QFilter("idlinks", "=", id).or("idlinks", "like", id + ",%")
            .or("idlinks", "like", "%," + id + ",%").or("idlinks", "like", "%," + id);
        Object[] collectTaskIds = Arrays.stream(COLLECT_TASK_HELPER.query("id", inLinks.toArray()))
            .map(DynamicObject::getPkValue).toArray();
        return FILL_TASK_HELPER.load("", new QFilter("solution", "in", collectTaskIds).toArray(), "id");
    }
}

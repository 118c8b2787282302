package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务领域服务
 */
public class FillTaskService {

    private static final FillTaskService INSTANCE = new FillTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /** 快速填数状态：明细数据已拉取完成（A、B 为明细数据生成中） */
    private static final String FAST_FILL_STATUS_PULL_FINISH = "C";

    public static FillTaskService ins() {
        return INSTANCE;
    }

    /**
     * 标记填报任务在快速填数后明细数据是否有变更
     */
    public void updateIsModifyAfterFill(long fillTaskId, boolean isModifyAfterFill) {
        updateField(fillTaskId, "ismodifyafterfill", isModifyAfterFill);
    }

    /**
     * 同 updateIsModifyAfterFill，明细数据列表以此名调用
     */
    public void updateIsModifyAfterFills(long fillTaskId, boolean isModifyAfterFill) {
        updateIsModifyAfterFill(fillTaskId, isModifyAfterFill);
    }

    /**
     * 明细数据导入后，将填报任务的快速填数状态置为已拉取完成
     */
    public void setFastFillStatusPullFinish(long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", FAST_FILL_STATUS_PULL_FINISH);
    }

    /**
     * 保存修改后的填报任务（如定时发布时暂存的消息内容 msgcontent_tag）
     */
    public void updateFillTask(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }

    private void updateField(long fillTaskId, String field, Object value) {
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        if (fillTask != null) {
            fillTask.set(field, value);
            FILL_TASK_HELPER.updateOne(fillTask);
        }
    }

    /**
     * 采集任务删除后，清除由填报任务下发出的采集任务的关联（hatchsolution 置 0，即未下发）
     *
     * @param collectTaskIds 已删除的采集任务 id
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        DynamicObject[] fillTasks = FILL_TASK_HELPER.load("hatchsolution",
            new QFilter("hatchsolution", "in", collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("hatchsolution", 0L);
        }
        FILL_TASK_HELPER.save(fillTasks);
    }
}

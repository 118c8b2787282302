/*
 * Reads soehrr_collecttask records through one shared helper, either as whole loaded objects or as
 * selected fields, and tests whether any task uses a given data strategy.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 采集任务查询服务
 */
public class CollectTaskQueryService {

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 是否已有采集任务使用该系统取数策略：任务的报表分类配置了该策略
     */
    public static boolean isCollectTaskExistsByDataStrategy(long dataStrategyId) {
        // The filter walks the classify's datastrategys multi-select to its base data id, so one
        // matching strategy among several is enough.
        return COLLECT_TASK_HELPER.isExists(
            new QFilter("reportclassify.datastrategys.fbasedataid_id", "=", dataStrategyId).toArray());
    }

    /**
     * 采集任务（整单：id、名称、报表分类 reportclassify 等），不存在时为null
     */
    public DynamicObject getCollectTask(Long id) {
        return COLLECT_TASK_HELPER.loadSingle(id);
    }

    /**
     * 采集任务的全部属性（可直接交给操作执行）
     */
    public DynamicObject getCollectAllPropertyTaskById(Long id) {
        return COLLECT_TASK_HELPER.loadSingle(id);
    }

    /**
     * 这些 id 的采集任务（id、状态）；不存在的 id（如未下发的 0）不在结果中
     */
    public static DynamicObject[] getByTaskId(List<Object> ids) {
        // Only id and status are fetched. This overloads getByTaskId(Long) by argument type: a
        // List argument runs this query, while a Long argument loads the whole object.
        return COLLECT_TASK_HELPER.query("id,status", new QFilter("id", "in", ids).toArray());
    }

    /**
     * 多个采集任务的全部属性
     */
    public DynamicObject[] getCollectAllPropertyTaskByIds(List<Long> ids) {
        return COLLECT_TASK_HELPER.loadDynamicObjectArray(ids.toArray());
    }

    /**
     * 采集任务（报表分类、下发单位、填报对象等）；不存在时为 null
     */
    public static DynamicObject getByTaskId(Long id) {
        return COLLECT_TASK_HELPER.loadSingle(id);
    }
}

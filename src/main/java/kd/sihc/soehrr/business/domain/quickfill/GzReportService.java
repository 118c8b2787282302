/*
 * Maintains the person-detail rows that a fill task produces. deleteCompeteEntityById removes
 * chosen entries from the competeentity collection of soehrr_persondetail rows. delete removes
 * rows from whatever entity is named. After an import, update stamps every detail row of a fill
 * task with a report classification and the task's fill unit. Each method loads through an
 * HRBaseServiceHelper and writes back within the same call, so no state is kept between calls.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 明细数据信息领域服务：删除明细数据及其参赛信息，导入后补全明细数据
 */
public class GzReportService {

    /** 带参赛信息分录的明细数据实体 */
    private static final HRBaseServiceHelper PERSON_DETAIL_HELPER = new HRBaseServiceHelper("soehrr_persondetail");

    /**
     * Fill task entity, read only by update to get the task's fillunit value.
     */
    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 删除参赛信息分录；一条也不存在时返回 false
     */
    public boolean deleteCompeteEntityById(List<Long> entryIds) {
        boolean deleted = false;
        // The filter matches only persons that hold at least one of the given entry ids, so the
        // flag turns true as soon as one such person is loaded and saved.
        for (DynamicObject detail : PERSON_DETAIL_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("competeentity.id", "in", entryIds)})) {
            // A matched person may also hold entries that are not in the list; removeIf keeps
            // those and drops only the listed ids.
            detail.getDynamicObjectCollection("competeentity").removeIf(entry -> entryIds.contains(entry.getLong("id")));
            PERSON_DETAIL_HELPER.updateOne(detail);
            deleted = true;
        }
        return deleted;
    }

    /**
     * 删除明细数据实体中的数据
     */
    public void delete(Object[] ids, String entityId) {
        new HRBaseServiceHelper(entityId).delete(ids);
    }

    /**
     * 导入后补全填报任务的明细数据：报表分类及填报任务的填报单位
     */
    public void update(Long fillTaskId, Long reportClassifyId, String entityId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        // The fill unit is read once and then applied to every detail row of the task.
        long fillUnitId = FILL_TASK_HELPER.loadSingle(fillTaskId).getLong("fillunit");
        DynamicObject[] details = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
        for (DynamicObject detail : details) {
            detail.set("reportclassify", reportClassifyId);
            detail.set("fillunit", fillUnitId);
        }
        // All rows go to the database in one batch update after the loop; if the task has no
        // detail rows, the array is empty.
        helper.update(details);
    }
}

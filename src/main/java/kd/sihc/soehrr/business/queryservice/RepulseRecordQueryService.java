/*
 * Static reads of soehrr_repulserecord filtered by fill task, newest rejection first, with the
 * repulser's name resolved through the reference.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打回记录查询服务
 */
public final class RepulseRecordQueryService {

    private static final HRBaseServiceHelper REPULSE_RECORD_HELPER = new HRBaseServiceHelper("soehrr_repulserecord");

    private RepulseRecordQueryService() {
    }

    /**
     * 查询填报任务的打回记录，按打回时间倒序；没有记录时返回空数组
     */
    public static DynamicObject[] getByTaskId(List<Long> fillTaskIds) {
        // The in-filter accepts several fill tasks at once and merges their records into one
        // time-ordered array.
        return REPULSE_RECORD_HELPER.query("filltask,repulser,repulser.name,repulsetime,rejectreason",
            new QFilter[]{new QFilter("filltask", "in", fillTaskIds)}, "repulsetime desc");
    }
}

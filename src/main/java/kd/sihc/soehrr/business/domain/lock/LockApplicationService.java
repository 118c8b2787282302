/*
 * Looks up edit locks held by other users on given records, as stored in the platform's
 * bos_datamutex data.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 单据互斥锁服务：编辑锁记录在平台的互斥数据 bos_datamutex 中（entitykey 实体编码、dataid 数据 id、user 持锁用户）
 */
public final class LockApplicationService {

    private static final HRBaseServiceHelper MUTEX_HELPER = new HRBaseServiceHelper("bos_datamutex");

    private LockApplicationService() {
    }

    /**
     * 其他用户正在编辑这些数据时持有的锁
     *
     * @param entityNumber 实体编码
     * @param dataIds 数据 id
     * @return 其他用户的锁，可读 user.name；没有时为空数组
     */
    public static DynamicObject[] checkHasMutex(String entityNumber, List<Object> dataIds) {
        // The current user's locks are excluded, so an empty result means no other user holds a
        // lock on any given id; only the user field is loaded.
        QFilter filter = new QFilter("entitykey", "=", entityNumber).and("dataid", "in", dataIds)
            .and("user", "!=", RequestContext.get().getCurrUserId());
        return MUTEX_HELPER.load("user", filter.toArray());
    }
}

/*
 * Checks the current user's function permission for one entity and permission item, and pairs the
 * result with a readable item name looked up in perm_permitem.
 */
package kd.sihc.soehrr.business.repository;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限仓储：功能权限校验
 */
public class PermissionRepository {

    private static final PermissionRepository INSTANCE = new PermissionRepository();

    /** 权限项（number 为权限项id，name 为其名称） */
    private static final HRBaseServiceHelper PERM_ITEM_HELPER = new HRBaseServiceHelper("perm_permitem");

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户对实体某权限项的功能权限
     *
     * @return 左：是否有权；右：权限项名称（没有名称时为其id）
     */
    public Pair<Boolean, String> checkOperatePermission(String entityNumber, String permItemId, String appId) {
        // The user id is taken from the current RequestContext rather than passed in.
        boolean allowed = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
            entityNumber, permItemId);
        // The item is found by its number, which holds the permission item id; with no such item,
        // the id itself is returned as the name.
        DynamicObject permItem = PERM_ITEM_HELPER.queryOne("name", new QFilter("number", "=", permItemId));
        return Pair.of(allowed, permItem == null ? permItemId : permItem.getString("name"));
    }
}

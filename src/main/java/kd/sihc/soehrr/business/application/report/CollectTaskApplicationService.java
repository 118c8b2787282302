/*
 * Asks the hrmp/hrcs permission service, through HRMServiceHelper.invokeBizService, which admin
 * orgs the current request user may manage.
 */
package kd.sihc.soehrr.business.application.report;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 采集任务应用服务：当前用户的行政组织权限范围
 */
public class CollectTaskApplicationService {

    /**
     * 当前用户在该实体、组织字段、应用下有管理权限的行政组织
     *
     * @param entityNumber 实体编码
     * @param orgField 组织字段
     * @param appId 校验权限的应用
     * @return 全部组织权限标识及有权限的组织 id
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String orgField, String appId) {
        // The remote arguments run user, app, entity, field, and the result is cast to
        // AuthorizedOrgResult.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
            "getUserAdminOrgs", RequestContext.get().getCurrUserId(), appId, entityNumber, orgField);
    }
}

package kd.sihc.soehrr.business.domain.collecttask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;

/**
 * 采集任务领域服务
 */
public class CollectTaskService {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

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

    /**
     * 采集任务信息（含填报对象分录 taskfillobjs）
     */
    public DynamicObject getCollectInfo(Long collectTaskId, String selectFields) {
        return COLLECT_TASK_HELPER.loadOne(selectFields, new QFilter("id", "=", collectTaskId));
    }

    /**
     * 当前用户对采集任务的组织权限：先看下达单位（disunit）是否在其行政组织权限内，再看组织（org）是否在其有权组织内；
     * 任务不存在时不限
     */
    public boolean checkPerm(Long collectTaskId, IFormView view) {
        DynamicObject task = COLLECT_TASK_HELPER.loadSingle(collectTaskId);
        if (task == null) {
            return true;
        }
        AuthorizedOrgResult adminOrgs = new CollectTaskApplicationService().getUserAdminOrgs("soehrr_collecttask",
            "disunit", view.getFormShowParameter().getCheckRightAppId());
        if (adminOrgs != null) {
            if (adminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            if (!adminOrgs.getHasPermOrgs().contains(task.getLong("disunit.id"))) {
                return false;
            }
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return permOrgs == null || permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(task.getLong("org.id"));
    }
}

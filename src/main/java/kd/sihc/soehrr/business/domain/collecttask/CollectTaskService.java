/*
 * Singleton of read helpers for collect tasks: templates per executing unit, reporting progress
 * computed from fill tasks, a permission check, and the all-level issuance tree.
 * extractRootFillUnits and buildAllTreeNodes work as a pipeline. The distinct fill units of a
 * task's taskfillobjs become the roots, and each root is expanded depth-first through its
 * haos_adminorghr children into numbered TreeNodeDto rows. A visited set shared across all roots,
 * seeded with the disunit, keeps any org from appearing twice.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 采集任务领域服务
 */
public class CollectTaskService {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /**
     * 采集任务分给某执行单位的报表模板（编码即工作表名，名称），按工作表顺序
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long solutionId, long exeunitId) {
        // Entries keep the order in which getRptTplsByCollectTask returns the rows.
        List<Pair<String, String>> numberAndNames = new ArrayList<>();
        for (DynamicObject row : new ReportQueryService().getRptTplsByCollectTask(solutionId, exeunitId)) {
            DynamicObject rptTpl = row.getDynamicObject("rpttpl");
            numberAndNames.add(Pair.of(rptTpl.getString("number"), rptTpl.getString("name")));
        }
        return numberAndNames;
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
            // count[0] counts fill tasks with status "B" and count[1] counts all of them; for
            // statuses B and A the result is "1/2".
            int[] count = counts.computeIfAbsent(fillTask.getLong("solution"), id -> new int[2]);
            count[0] += "B".equals(fillTask.getString("taskstatus")) ? 1 : 0;
            count[1]++;
        }
        Map<Long, String> progress = new HashMap<>();
        // Only collect tasks that have at least one fill task get an entry.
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
        // A task that does not exist is not restricted.
        DynamicObject task = COLLECT_TASK_HELPER.loadSingle(collectTaskId);
        if (task == null) {
            return true;
        }
        AuthorizedOrgResult adminOrgs = new CollectTaskApplicationService().getUserAdminOrgs("soehrr_collecttask",
            "disunit", view.getFormShowParameter().getCheckRightAppId());
        // A null admin-org result skips the disunit check; full admin permission grants access
        // without the org check.
        if (adminOrgs != null) {
            if (adminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            // If the disunit lies outside the admin orgs, access is denied without looking at org.
            if (!adminOrgs.getHasPermOrgs().contains(task.getLong("disunit.id"))) {
                return false;
            }
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        // A null result or full permission grants access; otherwise the task's org must be among
        // the permitted orgs.
        return permOrgs == null || permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(task.getLong("org.id"));
    }

    /**
     * 采集任务各填报对象（taskfillobjs）的填报单位，即全级次发布的根填报单位，按出现顺序
     *
     * @return 填报单位 id -> 填报单位
     */
    public Map<Long, DynamicObject> extractRootFillUnits(DynamicObject collectTask) {
        Map<Long, DynamicObject> fillUnits = new LinkedHashMap<>();
        for (DynamicObject row : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            for (DynamicObject unit : row.getDynamicObjectCollection("fillunits")) {
                DynamicObject fillUnit = unit.getDynamicObject("fbasedataid");
                if (fillUnit != null) {
                    // putIfAbsent keeps the first object for a unit listed in several rows, and
                    // LinkedHashMap keeps first-appearance order.
                    fillUnits.putIfAbsent(fillUnit.getLong("id"), fillUnit);
                }
            }
        }
        return fillUnits;
    }

    /**
     * 全级次填报单位树：各根填报单位及其各级下级单位（行政组织的上级 parentorg），先序排列，序号从 1 起，根节点的上级序号为 0。
     * 有数据权限的单位不为空时，只含其中的下级单位（无权限单位的下级也不含）；下发单位本身不作为下级单位出现。
     * 报表分类的填报单位即行政组织树，不另作限制
     *
     * @param rootFillUnits 根填报单位
     * @param disunitId 下发单位
     * @param rptclsId 报表分类
     * @param permOrgIds 有数据权限的填报单位，空为不限
     */
    public List<TreeNodeDto> buildAllTreeNodes(Map<Long, DynamicObject> rootFillUnits, long disunitId, long rptclsId,
        Set<Long> permOrgIds) {
        List<TreeNodeDto> nodes = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        // Seeding with the disunit keeps it out of the tree both as a root and as a descendant.
        visited.add(disunitId);
        for (DynamicObject root : rootFillUnits.values()) {
            // A root already added as a descendant of an earlier root is skipped, not listed
            // again.
            if (visited.add(root.getLong("id"))) {
                addTreeNode(nodes, root, 0L, permOrgIds, visited);
            }
        }
        return nodes;
    }

    private void addTreeNode(List<TreeNodeDto> nodes, DynamicObject unit, long parentSeq, Set<Long> permOrgIds,
        Set<Long> visited) {
        // seq is the list size plus one before adding, so numbers are 1-based preorder positions.
        // For root R with children A and B, and A's child C: R=1 (parent 0), A=2 (1), C=3 (2), B=4
        // (1).
        long seq = nodes.size() + 1L;
        nodes.add(new TreeNodeDto(seq, parentSeq, unit.getLong("id"), unit.getString("name")));
        // Children are visited in number order.
        for (DynamicObject child : ADMIN_ORG_HELPER.load("", new QFilter("parentorg", "=", unit.getLong("id")).toArray(),
            "number")) {
            long childId = child.getLong("id");
            // The permission filter applies only to children, and roots are always added. A child
            // outside permOrgIds is neither added nor marked visited, and its subtree is not
            // explored.
            if ((permOrgIds.isEmpty() || permOrgIds.contains(childId)) && visited.add(childId)) {
                addTreeNode(nodes, child, seq, permOrgIds, visited);
            }
        }
    }
}

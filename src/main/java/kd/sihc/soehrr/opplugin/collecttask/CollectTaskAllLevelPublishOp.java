/*
 * Publishes each selected collection task, then cascades it down a fill-unit tree passed
 * Base64-serialized in the allLevel_treeNodes option. Nodes with parentSeq 0 belong to the
 * selected task. Walking the node list in order, each node that has children and a known task gets
 * a new sub-task. The sub-task is copied from that task, limited to rows containing the node's
 * unit, and filled by the node's children. It is published with the node's own fill task as
 * issuer, and the children are mapped to it so that their children can cascade in turn. A failed
 * publish throws and stops the whole run.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

/**
 * 采集任务全级次发布：先发布采集任务本身（publish），再按操作参数 allLevel_treeNodes 中的填报单位树逐级下发：
 * 有下级节点的单位，由其填报任务下发一个采集任务（下发单位为该单位，报表为上级任务中含该单位的各行，填报单位为其下级节点）并发布，
 * 于是每一级的每个单位都有一个填报任务
 */
public class CollectTaskAllLevelPublishOp extends AbstractOperationServicePlugIn {

    /**
     * Header fields copied unchanged from the parent task; number, name and disunit are derived
     * separately in newSubTask.
     */
    private static final String[] COPIED_FIELDS = {"org", "reportclassify", "reporttype", "year", "starttime", "endtime",
        "ismsg", "islarge", "isfastautofill", "issuefillunitlevel", "description"};

    /**
     * Row fields copied for each kept taskfillobjs row; the row's fillunits are rebuilt from the
     * node's children rather than copied.
     */
    private static final String[] COPIED_ROW_FIELDS = {"rpttpl", "periodtype", "belongperiod", "datastarttime",
        "dataendtime"};

    private final HRBaseServiceHelper collectTaskHelper = new HRBaseServiceHelper("soehrr_collecttask");

    private final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");

    @Override
    @SuppressWarnings("unchecked")
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The same node list serves every selected task.
        List<TreeNodeDto> treeNodes = (List<TreeNodeDto>) SerializationUtils.deSerializeFromBase64(
            getOption().getVariableValue("allLevel_treeNodes"));
        for (DynamicObject collectTask : e.getDataEntities()) {
            // The selected task is published first, with no issuing fill task, so that its fill
            // tasks exist before the loop looks them up.
            publish(collectTask, 0L);
            // Maps a node's seq to the collection task that has that node's unit as a fill unit;
            // it is rebuilt for each selected task.
            Map<Long, DynamicObject> taskOfNode = new HashMap<>();
            for (TreeNodeDto node : treeNodes) {
                if (node.getParentSeq() == 0L) {
                    taskOfNode.put(node.getSeq(), collectTask);
                }
            }
            for (TreeNodeDto node : treeNodes) {
                List<TreeNodeDto> children = new ArrayList<>();
                treeNodes.stream().filter(child -> child.getParentSeq() == node.getSeq()).forEach(children::add);
                // Only nodes mapped by an earlier step get a task, so a parent must come before
                // its children in the list. With root 1 → 2 → 3 listed as 1, 2, 3, node 1 yields
                // sub-task S1 and maps 2 to S1, and node 2 yields S2 and maps 3 to S2. Listed as
                // 2, 1, 3, node 2 is skipped and unit 3 never gets a sub-task.
                DynamicObject parentTask = taskOfNode.get(node.getSeq());
                if (children.isEmpty() || parentTask == null) {
                    continue;
                }
                // This is the fill task that publishing the parent task created for this node's
                // unit; if it is not found, the sub-task is published without an issuer.
                DynamicObject fillTask = fillTaskHelper.loadOne("id", new QFilter("solution", "=", parentTask.getLong("id"))
                    .and("exeunit", "=", node.getFillUnitId()));
                DynamicObject subTask = newSubTask(parentTask, node, children);
                publish(subTask, fillTask == null ? 0L : fillTask.getLong("id"));
                // All children of the node map to the same sub-task, which holds them as its fill
                // units.
                children.forEach(child -> taskOfNode.put(child.getSeq(), subTask));
            }
        }
    }

    /** Runs the publish operation on the task; a fill task id makes it the task that issued it. */
    private void publish(DynamicObject collectTask, long fillTaskId) {
        OperateOption option = OperateOption.create();
        // 0 means no issuer, and the filltask option is then left unset.
        if (fillTaskId != 0L) {
            option.setVariableValue("filltask", String.valueOf(fillTaskId));
        }
        OperationResult result = OperationServiceHelper.executeOperate("publish", "soehrr_collecttask",
            new DynamicObject[]{collectTask}, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    private DynamicObject newSubTask(DynamicObject parentTask, TreeNodeDto node, List<TreeNodeDto> children) {
        // The unit record supplies the number and name suffixes: parent "CT01" with unit "U7"
        // gives sub-task number "CT01-U7".
        DynamicObject unit = new HRBaseServiceHelper("haos_adminorghr").loadSingle(node.getFillUnitId());
        DynamicObject subTask = collectTaskHelper.generateEmptyDynamicObject();
        for (String field : COPIED_FIELDS) {
            subTask.set(field, parentTask.get(field));
        }
        subTask.set("number", parentTask.getString("number") + "-" + unit.getString("number"));
        subTask.set("name", parentTask.getString("name") + "-" + unit.getString("name"));
        subTask.set("disunit", unit);
        DynamicObjectCollection rows = subTask.getDynamicObjectCollection("taskfillobjs");
        for (DynamicObject parentRow : parentTask.getDynamicObjectCollection("taskfillobjs")) {
            // Only parent rows whose fillunits contain this node's unit are copied, so a sub-task
            // may end up with no rows at all.
            boolean hasUnit = parentRow.getDynamicObjectCollection("fillunits").stream()
                .anyMatch(fillUnit -> fillUnit.getLong("fbasedataid") == node.getFillUnitId());
            if (hasUnit) {
                DynamicObject row = rows.addNew();
                for (String field : COPIED_ROW_FIELDS) {
                    row.set(field, parentRow.get(field));
                }
                for (TreeNodeDto child : children) {
                    DynamicObject fillUnit = row.getDynamicObjectCollection("fillunits").addNew();
                    // Both the base-data reference and its id column are set to the child's unit
                    // id.
                    fillUnit.set("fbasedataid", child.getFillUnitId());
                    fillUnit.set("fbasedataid_id", child.getFillUnitId());
                }
            }
        }
        return subTask;
    }
}

/*
 * Ends tasks with status D, accepting status B or C. When the isRecursiveAllSolution option holds
 * any non-empty value, in-progress descendant tasks found through their idlinks prefix are ended
 * too.
 */
package kd.sihc.soehrr.opplugin.collecttask;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 采集任务终止：进行中或已完成的任务已终止；操作参数 isRecursiveAllSolution 有值时（根任务）连同进行中的各级下级任务一起终止
 */
public class CollectTaskStopOp extends CollectTaskEndOp {

    @Override
    protected String endStatus() {
        return "D";
    }

    @Override
    protected String notInProgressMessage() {
        return ResManager.loadKDString("仅“进行中”的采集任务允许终止。", "CollectTaskStopOp_0", "sihc-soehrr-opplugin");
    }

    /**
     * 进行中（B）及已完成（C）的任务可终止
     */
    @Override
    protected List<String> endableStatuses() {
        return Arrays.asList("B", "C");
    }

    @Override
    protected List<DynamicObject> tasksToEnd(DynamicObject[] collectTasks) {
        List<DynamicObject> tasks = super.tasksToEnd(collectTasks);
        String recursive = getOption().getVariableValue("isRecursiveAllSolution");
        // Any non-empty text turns recursion on, including "false".
        if (recursive != null && !recursive.isEmpty()) {
            for (DynamicObject collectTask : collectTasks) {
                // Descendants are appended after all selected tasks; a task reached from two
                // selected tasks is appended, and ended, once per path.
                tasks.addAll(Arrays.asList(subTasks(collectTask)));
            }
        }
        return tasks;
    }

    /**
     * 进行中的各级下级任务：idlinks 以本任务的 idlinks 加逗号开头
     */
    private DynamicObject[] subTasks(DynamicObject collectTask) {
        // The trailing comma anchors the match on whole ids: "100,200" matches "100,200,300" and
        // "100,200,300,400" but not "100,2001"; only status B descendants are loaded.
        return collectTaskHelper.load("", new QFilter("idlinks", "like", collectTask.getString("idlinks") + ",%")
            .and("status", "=", "B").toArray());
    }
}

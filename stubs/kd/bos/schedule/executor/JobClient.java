/*
 * Stand-in for the host platform's scheduler: dispatching a job runs its task class at once,
 * in-process, and keeps the task's run (status and fed-back data).
 */
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class JobClient {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private JobClient() {
    }

    /** Runs the job's task; returns the id of the task run. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        TASKS.put(taskInfo.getId(), taskInfo);
        Host.print("job " + jobInfo.getName() + " dispatched: " + jobInfo.getTaskClassname());
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor()
                .newInstance();
            task.setTaskInfo(taskInfo);
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setStatus("COMPLETED");
        } catch (ReflectiveOperationException | RuntimeException e) {
            taskInfo.setStatus("FAILED");
            Host.print("job " + jobInfo.getName() + " failed: " + e);
        }
        Host.print("job " + jobInfo.getName() + " " + taskInfo.getStatus());
        return taskInfo.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}

/*
 * Stand-in for the host platform's scheduler: dispatching a job runs its task class in-process in
 * the background, once the current request is done (a progress form runs it at once and waits), and
 * keeps the task's run (status and fed-back data).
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

    /** Runs the job's task in the background, once the current request is done; returns the task run's id. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = newTask(jobInfo);
        Host.background(() -> run(jobInfo, taskInfo));
        return taskInfo.getId();
    }

    /** Runs the job's task at once (a progress form waits for it); returns the task run's id. */
    public static String dispatchAndWait(JobInfo jobInfo) {
        TaskInfo taskInfo = newTask(jobInfo);
        run(jobInfo, taskInfo);
        return taskInfo.getId();
    }

    private static TaskInfo newTask(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        TASKS.put(taskInfo.getId(), taskInfo);
        Host.print("job " + jobInfo.getName() + " dispatched: " + jobInfo.getTaskClassname());
        return taskInfo;
    }

    private static void run(JobInfo jobInfo, TaskInfo taskInfo) {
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
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}

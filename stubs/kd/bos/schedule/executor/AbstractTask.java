/*
 * Stand-in for the host platform's scheduler: the base of a task class that a job runs. The task
 * feeds its result back as custom data, which the job's TaskInfo carries.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo;

    void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Feeds data back to whoever waits on the job (kept as JSON on the task). */
    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }
}

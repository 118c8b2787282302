/*
 * Stand-in for the host platform's scheduler: dispatches a job behind a progress form. The job runs
 * at once (JobClient); the progress form then closes, returning {"taskinfo": the task run as JSON}
 * to the close callback of the view that dispatched it.
 */
package kd.bos.schedule.form;

import java.util.Collections;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobClient;

public final class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        Host.print("[" + parentView.getFormShowParameter().getFormId() + "] progress form " + jobFormInfo.getCaption());
        String taskId = JobClient.dispatchAndWait(jobFormInfo.getJobInfo());
        Host.print("[" + parentView.getFormShowParameter().getFormId() + "] progress form closed");
        if (jobFormInfo.getCloseCallBack() != null) {
            ((FormView) parentView).closedCallBack(jobFormInfo.getCloseCallBack(), Collections.singletonMap("taskinfo",
                SerializationUtils.toJsonString(JobClient.queryTask(taskId))));
        }
    }
}

/*
 * Stand-in for the host platform's scheduler: one run of a job, its status and the data its task
 * fed back (a JSON object).
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;

    private String jobId;

    private String status;

    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

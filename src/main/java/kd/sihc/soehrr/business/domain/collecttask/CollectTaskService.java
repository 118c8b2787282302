package kd.sihc.soehrr.business.domain.collecttask;

/**
 * 采集任务领域服务
 */
public class CollectTaskService {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    public static CollectTaskService ins() {
        return INSTANCE;
    }
}

package kd.sihc.soehrr.business.domain.collecttask;

/**
 * 填报任务领域服务
 */
public class FillTaskService {

    private static final FillTaskService INSTANCE = new FillTaskService();

    public static FillTaskService ins() {
        return INSTANCE;
    }
}

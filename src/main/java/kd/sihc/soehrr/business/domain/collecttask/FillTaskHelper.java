package kd.sihc.soehrr.business.domain.collecttask;

/**
 * 填报任务界面辅助类
 */
public final class FillTaskHelper {

    private FillTaskHelper() {
    }
}

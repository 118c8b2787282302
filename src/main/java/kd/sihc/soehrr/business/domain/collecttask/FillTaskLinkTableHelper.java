package kd.sihc.soehrr.business.domain.collecttask;

/**
 * 填报任务与上一阶段（孵化方案）填报任务的关联
 */
public final class FillTaskLinkTableHelper {

    private FillTaskLinkTableHelper() {
    }
}

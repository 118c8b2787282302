package kd.sihc.soehrr.business.domain.collecttask;

/**
 * 报表控件增删行询问后的执行器
 */
public class RowOperateAskExecutor {

    private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();

    public static RowOperateAskExecutor ins() {
        return INSTANCE;
    }
}

package kd.sihc.soehrr.business.domain.sysstrategy;

/**
 * 系统取数策略服务
 */
public class DataStrategyService {

    private static final DataStrategyService INSTANCE = new DataStrategyService();

    public static DataStrategyService ins() {
        return INSTANCE;
    }
}

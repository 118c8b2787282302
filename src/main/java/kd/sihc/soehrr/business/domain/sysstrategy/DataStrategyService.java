package kd.sihc.soehrr.business.domain.sysstrategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 系统取数策略服务（soehrr_datastrategy）
 */
public class DataStrategyService {

    private static final DataStrategyService INSTANCE = new DataStrategyService();

    private final HRBaseServiceHelper dataStrategyHelper = new HRBaseServiceHelper("soehrr_datastrategy");

    public static DataStrategyService ins() {
        return INSTANCE;
    }

    public DynamicObject queryOriginalOne(String fields, Object pkId) {
        return dataStrategyHelper.queryOne(fields, pkId);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return dataStrategyHelper.query(fields, filters);
    }

    /**
     * 按id查询系统取数策略的指定字段（另含id）
     */
    public DynamicObject[] getDataStrategyByIds(List<Long> ids, String... fields) {
        return dataStrategyHelper.query(String.join(",", fields), new QFilter("id", "in", ids).toArray());
    }
}

/*
 * Gives query access to the soehrr_rapidaccess quick-fill rules through one shared instance,
 * returning loaded rows for the requested fields and filters.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 快速填报规则服务（soehrr_rapidaccess）：规则把系统取数策略 datastrategy 用在报表模板 reportconfid 的版本分录 repentryid 上
 */
public class RapidAccessService {

    private static final RapidAccessService INSTANCE = new RapidAccessService();

    private final HRBaseServiceHelper rapidAccessHelper = new HRBaseServiceHelper("soehrr_rapidaccess");

    public static RapidAccessService ins() {
        return INSTANCE;
    }

    /**
     * The field list and filters are passed unchanged to the helper's load.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return rapidAccessHelper.load(selectFields, filters);
    }
}

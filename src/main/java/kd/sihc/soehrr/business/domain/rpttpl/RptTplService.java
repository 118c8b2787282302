package kd.sihc.soehrr.business.domain.rpttpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表模板服务（soehrr_rpttpl）：模板的版本在分录 entryentity 上，isnowedit 标记当前编辑的版本
 */
public class RptTplService {

    private static final RptTplService INSTANCE = new RptTplService();

    private final HRBaseServiceHelper rptTplHelper = new HRBaseServiceHelper("soehrr_rpttpl");

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询报表模板（含分录）
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return rptTplHelper.load(selectFields, filters);
    }

    /**
     * 当前编辑的版本分录；没有时为 null
     */
    public DynamicObject getCurrentEntry(DynamicObject rptTpl) {
        return rptTpl.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> entry.getBoolean("isnowedit")).findFirst().orElse(null);
    }
}

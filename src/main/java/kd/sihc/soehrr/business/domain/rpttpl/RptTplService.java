/*
 * Reads report templates and their version entries in entryentity, where the isnowedit flag marks
 * the editing version and isnewversion marks the current version. It also gathers the ids of
 * design records before templates are deleted. All methods share one instance and its static
 * helper.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

/**
 * 报表模板服务（soehrr_rpttpl，分录entryentity为模板的各版本）
 */
public final class RptTplService {

    /** 报表模板的设计记录所在实体，均以reportconfid关联报表模板 */
    private static final List<String> CACHE_ENTITYS = Arrays.asList("soehrr_rpttplarea", "soehrr_rpttplvar",
        "soehrr_rpttplverrule", "soehrr_rapidaccess", "soehrr_reversecheck", "soehrr_rptabbreviation");

    private static final RptTplService INSTANCE = new RptTplService();

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    private RptTplService() {
    }

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询报表模板（含分录）
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return RPT_TPL_HELPER.load(selectFields, filters);
    }

    /**
     * 按编码取报表模板（含分录）；没有时isThrow为真则报错，否则为null
     */
    public DynamicObject queryFieldByNumber(String number, boolean isThrow, String[] fields) {
        // The field names are joined into one comma-separated list; {"id","number"} becomes
        // "id,number".
        DynamicObject rptTpl = RPT_TPL_HELPER.loadOne(String.join(",", fields),
            new QFilter[]{new QFilter("number", "=", number)});
        // A missing template throws only when isThrow is set; otherwise the caller gets null.
        if (rptTpl == null && isThrow) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表模板%s不存在。",
                "RptTplService_0", "sihc-soehrr-business"), number));
        }
        return rptTpl;
    }

    /**
     * 当前编辑版本（isnowedit的分录行），没有时为null
     */
    public DynamicObject getCurrentEntry(DynamicObject rptTpl) {
        if (rptTpl == null) {
            return null;
        }
        // If several entries carry isnowedit, the first one wins.
        for (DynamicObject entry : rptTpl.getDynamicObjectCollection("entryentity")) {
            if (entry.getBoolean("isnowedit")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 当前编辑版本的分录id，没有时为0
     */
    public long getCurrentEntryId(DynamicObject rptTpl) {
        DynamicObject entry = getCurrentEntry(rptTpl);
        // 0 means there is no editing version; a null template also gives 0.
        return entry == null ? 0L : entry.getLong("id");
    }

    /**
     * 报表模板中某类版本（分录字段isnewversion当前版本、isnowedit编辑版本为真）的分录id
     */
    public List<Long> getVersionEntryIds(Set<Long> rptTplIds, String versionType) {
        // versionType is the name of the flag field; for example, isnowedit collects each flagged
        // entry id across all the given templates.
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject rptTpl : RPT_TPL_HELPER.load("entryentity",
            new QFilter[]{new QFilter("id", "in", rptTplIds)})) {
            for (DynamicObject entry : rptTpl.getDynamicObjectCollection("entryentity")) {
                if (entry.getBoolean(versionType)) {
                    entryIds.add(entry.getLong("id"));
                }
            }
        }
        return entryIds;
    }

    /**
     * 删除报表模板前：取其各设计记录为缓存对象并标记删除（以重建缓存）
     */
    public List<ReportCacheDto> setCacheDtosDeleteByIds(Object[] rptTplIds) {
        List<ReportCacheDto> cacheDtos = new ArrayList<>();
        // Each design entity is queried separately by reportconfid, and the results are kept in
        // list order, entity by entity. For example, two area rows and one variable row give three
        // DTOs marked DELETE.
        for (String entityId : CACHE_ENTITYS) {
            for (DynamicObject row : new HRBaseServiceHelper(entityId).query("id",
                new QFilter[]{new QFilter("reportconfid", "in", Arrays.asList(rptTplIds))})) {
                ReportCacheDto dto = new ReportCacheDto();
                dto.setId(row.getLong("id"));
                dto.setEntityId(entityId);
                dto.setOperate(OperateEnum.DELETE);
                cacheDtos.add(dto);
            }
        }
        return cacheDtos;
    }
}

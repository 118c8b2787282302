/*
 * Singleton that loads a template version's area and variable records into a sheet's
 * CacheObjInvoker and reads areas back from it. Areas come from the soehrr_rpttplarea entity and
 * are tagged with that entity id. getExistAreaByType and getFillOrTotalArea select areas from the
 * invoker by that tag, so loadCacheDtos must have run for a sheet before they can find anything.
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * 报表缓存服务：报表模板的设计记录（区域、变量）载入工作表缓存及从中读取
 */
public class RepCacheService {

    /** 区域设置实体 */
    public static final String AREA_ENTITY = "soehrr_rpttplarea";

    /**
     * Eager singleton; the class has no instance fields, so the shared instance carries no
     * per-call state.
     */
    private static final RepCacheService INSTANCE = new RepCacheService();

    private static final HRBaseServiceHelper AREA_HELPER = new HRBaseServiceHelper(AREA_ENTITY);

    public static RepCacheService ins() {
        return INSTANCE;
    }

    /**
     * 载入报表模板某版本（分录id）的区域与变量
     */
    public void loadCacheDtos(CacheObjInvoker invoker, long repEntryId) {
        // Area rows are filtered by repentryid, so only the areas of one template version are
        // loaded.
        List<AreaSettingDto> areas = new ArrayList<>();
        for (DynamicObject row : AREA_HELPER.query("areasetting,areapoint",
            new QFilter[]{new QFilter("repentryid", "=", repEntryId)})) {
            AreaSettingDto area = new AreaSettingDto();
            area.setId(row.getLong("id"));
            // Tagging the entity id is what lets getAllEnableByEntityId(AREA_ENTITY) return these
            // DTOs later.
            area.setEntityId(AREA_ENTITY);
            // valueOf throws IllegalArgumentException when the stored areasetting text is not the
            // name of an enum constant.
            area.setAreaSetting(AreaSettingEnum.valueOf(row.getString("areasetting")));
            area.setAreaPoint(row.getString("areapoint"));
            areas.add(area);
        }
        invoker.setCacheDtoList(areas);
        invoker.setCacheDtoList(RptTplVarService.getInstance().queryVars(repEntryId));
    }

    /**
     * 工作表中某类型的区域
     */
    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum type) {
        List<AreaSettingDto> areas = invoker.getAllEnableByEntityId(AREA_ENTITY);
        // The list from the invoker is filtered in place and returned, keeping only areas of
        // exactly this type.
        areas.removeIf(area -> area.getAreaSetting() != type);
        return areas;
    }

    /**
     * 工作表的填报区，没有时为合计区，都没有时为null
     */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        List<AreaSettingDto> areas = invoker.getAllEnableByEntityId(AREA_ENTITY);
        AreaSettingDto total = null;
        // Scans in list order. The first FILL area is returned at once; otherwise the first
        // TOTAL_SUMMARY area seen is kept. For example [TOTAL a, FILL b] returns b, [TOTAL a,
        // TOTAL c] returns a, and an empty list returns null.
        for (AreaSettingDto area : areas) {
            if (area.getAreaSetting() == AreaSettingEnum.FILL) {
                return area;
            }
            if (area.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY && total == null) {
                total = area;
            }
        }
        return total;
    }
}

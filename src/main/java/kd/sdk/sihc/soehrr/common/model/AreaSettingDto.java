package kd.sdk.sihc.soehrr.common.model;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;

/**
 * 区域设置缓存对象（soehrr_rpttplarea）
 */
public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private AreaSettingEnum areaSetting;

    private String areaPoint;

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public void setAreaSetting(AreaSettingEnum areaSetting) {
        this.areaSetting = areaSetting;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public SpreadSelector convert2Selector() {
        return new SpreadSelector(areaPoint);
    }
}

package kd.sdk.sihc.soehrr.common.model;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;

/**
 * 区域设置缓存对象（soehrr_rpttplarea）
 */
public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private AreaSettingEnum areaSetting;

    private String areaPoint;

    private RptTypeEnum rptTplType;

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public void setAreaSetting(AreaSettingEnum areaSetting) {
        this.areaSetting = areaSetting;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    /**
     * 区域所在工作表的报表模板类型（非明细表时为null）
     */
    public RptTypeEnum getRptTplType() {
        return rptTplType;
    }

    public void setRptTplType(RptTypeEnum rptTplType) {
        this.rptTplType = rptTplType;
    }

    public SpreadSelector convert2Selector() {
        return new SpreadSelector(areaPoint);
    }
}

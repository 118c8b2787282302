/*
 * Carries one area of a report template as a cache record. It holds the area's kind, its A1-style
 * range, the type and number of the template that owns its sheet, and, for fill tasks, the
 * template's original range.
 */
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

    private String rptTplNumber;

    private String originAreaPoint;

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

    /**
     * 区域所在工作表的报表模板编码
     */
    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    /**
     * 模板的原区域坐标：填报任务改过区域（增删行）时才有，否则为null
     */
    public String getOriginAreaPoint() {
        return originAreaPoint;
    }

    public void setOriginAreaPoint(String originAreaPoint) {
        this.originAreaPoint = originAreaPoint;
    }

    public SpreadSelector convert2Selector() {
        // Parses areaPoint as stored, never originAreaPoint, so a null or malformed range fails
        // here. For example, "A3:C5" gives start row 2, start column 0 and a span of 3 by 3.
        return new SpreadSelector(areaPoint);
    }
}

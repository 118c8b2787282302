package kd.sdk.sihc.soehrr.business.extpoint;

/**
 * 扩展点：系统取数策略按插件取数（transmode 为 "1"）时，插件类实现此接口转换取到的报表数据
 */
public interface IReportDataConverter {
}

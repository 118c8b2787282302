/*
 * Reads system parameters through SystemParamServiceHelper and turns their raw values into typed
 * results, falling back to defaults when a parameter is unset.
 */
package kd.sihc.soehrr.business.external;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 系统参数服务：数据校核参数 datavali（是否启用）与 datavaliplugin（校核插件类，实现 IGzxcDataValidateService），
 * 报表控件工具栏参数 displaytoolbar
 */
public class SystemParamExternalService {

    private static final int DEFAULT_ALLOW_MAX_ROW = 1000;

    /**
     * 是否显示报表控件的工具栏（系统参数 displaytoolbar），未设置时为所给默认值
     */
    public boolean isDislayToolbar(boolean defaultValue) {
        Object display = SystemParamServiceHelper.getParameter("displaytoolbar");
        // Any non-null value is parsed from its string form, so only a case-insensitive "true"
        // gives true.
        return display == null ? defaultValue : Boolean.parseBoolean(String.valueOf(display));
    }

    /**
     * 数据校核参数
     *
     * @return 左：是否启用；右：校核插件的类名，未设置时为空串
     */
    public Pair<Boolean, String> getDatavaliParm() {
        Object enabled = SystemParamServiceHelper.getParameter("datavali");
        Object plugin = SystemParamServiceHelper.getParameter("datavaliplugin");
        // An unset datavali becomes the string "null", which parses to false.
        return Pair.of(Boolean.parseBoolean(String.valueOf(enabled)), plugin == null ? "" : String.valueOf(plugin));
    }

    /**
     * 大明细表填报区允许的最大行数（参数 allowmaxrow，未设置时为1000）：超过时工作表不可编辑，导入超出部分在后台进行
     */
    public Integer getAllowMaxRow() {
        Object allowMaxRow = SystemParamServiceHelper.getParameter("allowmaxrow");
        // A value that is set must be an integer string; anything else makes Integer.valueOf throw
        // NumberFormatException.
        return allowMaxRow == null ? DEFAULT_ALLOW_MAX_ROW : Integer.valueOf(String.valueOf(allowMaxRow));
    }
}

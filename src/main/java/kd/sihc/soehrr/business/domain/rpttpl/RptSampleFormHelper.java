package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;

/**
 * 报表样表界面辅助类
 */
public final class RptSampleFormHelper {

    /**
     * 编码用于生成工作表名称和跨表计算：不可包含中文及 +-*\:?/[]<>=!
     */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    private RptSampleFormHelper() {
    }

    /**
     * 编码不合法时返回 true，并在编码字段上提示
     */
    public static boolean validateNumber(String number, IFormView view) {
        boolean invalid = number != null && INVALID_NUMBER.matcher(number).find();
        if (invalid) {
            view.showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others, "number",
                ResManager.loadKDString("编码不可包含中文及以下特殊字符：+-*\\:?/[]<>=!", "RptSampleFormHelper_0",
                    "sihc-soehrr-business")));
        }
        return invalid;
    }
}

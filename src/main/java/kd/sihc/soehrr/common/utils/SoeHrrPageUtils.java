/*
 * Reads the version being edited from a report template page.
 */
package kd.sihc.soehrr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 页面工具
 */
public final class SoeHrrPageUtils {

    private SoeHrrPageUtils() {
    }

    /**
     * 报表模板页面当前编辑版本的样例json（压缩），页面为空或没有当前版本时为null
     */
    public static String getSpreadJsonByPView(IFormView pView) {
        DynamicObject entry = getCurrentEntry(pView);
        // samplejson_tag holds the compressed sample JSON of that version.
        return entry == null ? null : entry.getString("samplejson_tag");
    }

    /**
     * 报表模板页面的当前编辑版本（分录中isnowedit的行），页面为空或不是报表模板页面时为null
     */
    public static DynamicObject getCurrentEntry(IFormView templateView) {
        // The property check returns null for pages whose data has no entryentity instead of
        // failing on the entry lookup.
        if (templateView == null || !templateView.getModel().getDataEntity().containsProperty("entryentity")) {
            return null;
        }
        for (DynamicObject entry : templateView.getModel().getEntryEntity("entryentity")) {
            // The first row flagged isnowedit wins; later flagged rows are ignored.
            if (entry.getBoolean("isnowedit")) {
                return entry;
            }
        }
        return null;
    }
}

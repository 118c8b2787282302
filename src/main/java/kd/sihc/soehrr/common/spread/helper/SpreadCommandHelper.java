/*
 * Builds client range maps and page-level sheet managers for the spreadsheet control.
 * genSheetManagerByView reads sheet names from compressed workbook JSON. It then loads cached data
 * for the template version being edited and stores the manager in the page cache.
 */
package kd.sihc.soehrr.common.spread.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * 报表控件命令辅助类
 */
public final class SpreadCommandHelper {

    private SpreadCommandHelper() {
    }

    /**
     * 客户端的区域描述：起始行列及行列数
     */
    public static Map<String, Object> getRangeMap(SpreadSelector selector) {
        // Keys are short: r, c, rc and cc stand for start row, start column, row count and column
        // count.
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("r", selector.getStartRow());
        range.put("c", selector.getStartCol());
        range.put("rc", selector.getSpanRow());
        range.put("cc", selector.getSpanCol());
        return range;
    }

    /**
     * 由工作簿json生成页面的工作表管理器并放入页面缓存：每个工作表一个数据管理（按序号），
     * 第一个工作表载入页面（或其父页面）所示报表模板当前版本的缓存对象
     */
    public static SheetManager genSheetManagerByView(IFormView view, String compressJson) {
        List<String> sheetNames = new ArrayList<>();
        JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(compressJson);
        JSONObject sheets = spreadJson == null ? null : spreadJson.getJSONObject("sheets");
        if (sheets != null) {
            // Sheets are ordered by their "index" property, so {"B":{"index":1},"A":{"index":0}}
            // yields ["A","B"]; a missing workbook or one without sheets leaves the list empty.
            sheets.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> ((JSONObject) e.getValue()).getIntValue("index")))
                .map(Map.Entry::getKey).forEach(sheetNames::add);
        }
        SheetManager sheetManager = new SheetManager(sheetNames);
        DynamicObject entry = SoeHrrPageUtils.getCurrentEntry(view);
        // When the view itself has no current entry, its parent view is tried next.
        if (entry == null) {
            entry = SoeHrrPageUtils.getCurrentEntry(view.getParentView());
        }
        if (entry != null) {
            // Cache data is loaded only when a current version was found; otherwise the manager
            // holds only the sheet names.
            RepCacheService.ins().loadCacheDtos(sheetManager.getInvoker(), entry.getLong("id"));
        }
        // The manager goes into the page cache even when no version was found.
        sheetManager.setSheetCache(view);
        return sheetManager;
    }
}

/*
 * Holds one DataTableManager per sheet of a workbook and moves the whole model through the page
 * cache as a single gzip-compressed serialized string. getSheetFromView reads that cache first.
 * Only when the cache is empty and the page has a current entry does it build a new manager from
 * the page's spread JSON. A manager read from the cache is a fresh object, so changes reach the
 * cache only through setSheetCache. getInvoker resolves the selected sheet by name and falls back
 * to the first sheet.
 */
package kd.sdk.sihc.soehrr.common.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * 工作簿的服务端模型：每个工作表一个数据管理，保存在页面缓存中
 */
public class SheetManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "SheetManager";

    private final List<DataTableManager> dataTableManagers = new ArrayList<>();

    private String selectedSheet;

    public SheetManager(List<String> sheetNames) {
        for (String sheetName : sheetNames) {
            dataTableManagers.add(new DataTableManager(sheetName));
        }
    }

    /**
     * 页面的工作表管理器：取页面缓存；报表模板页面尚无缓存时由其当前版本的样例生成
     */
    public static SheetManager getSheetFromView(IFormView view) {
        String cached = getSheetCache(view);
        if (cached != null) {
            return GzipTools.fromByteSerialized(cached);
        }
        // Returns null when the page has no current entry; no manager is built in that case.
        if (SoeHrrPageUtils.getCurrentEntry(view) == null) {
            return null;
        }
        return SpreadCommandHelper.genSheetManagerByView(view, SoeHrrPageUtils.getSpreadJsonByPView(view));
    }

    /**
     * 页面缓存中的工作表管理器（序列化内容），没有时为null
     */
    public static String getSheetCache(IFormView view) {
        return view.getPageCache().getBigObject(CACHE_KEY);
    }

    /**
     * 写入页面缓存
     */
    public void setSheetCache(IFormView view) {
        view.getPageCache().putBigObject(CACHE_KEY, GzipTools.toByteSerialized(this));
    }

    /**
     * 当前工作表（未选择时为第一个工作表，即报表模板所在工作表）的缓存对象
     */
    public CacheObjInvoker getInvoker() {
        if (dataTableManagers.isEmpty()) {
            return new CacheObjInvoker();
        }
        CacheObjInvoker selected = selectedSheet == null ? null : getInvokerByName(selectedSheet);
        // A selected name that matches no sheet also falls back to the first sheet. For example,
        // with sheets A and B, selectSheet("x") makes getInvoker return A's invoker.
        return selected != null ? selected : dataTableManagers.get(0).getInvoker();
    }

    /**
     * 选中工作表
     */
    public void selectSheet(String sheetName) {
        this.selectedSheet = sheetName;
    }

    /**
     * 某工作表的缓存对象，没有该表时为null
     */
    public CacheObjInvoker getInvokerByName(String sheetName) {
        for (DataTableManager manager : dataTableManagers) {
            if (manager.getSheetName().equals(sheetName)) {
                return manager.getInvoker();
            }
        }
        return null;
    }

    public List<DataTableManager> getDataTableManagers() {
        return dataTableManagers;
    }
}

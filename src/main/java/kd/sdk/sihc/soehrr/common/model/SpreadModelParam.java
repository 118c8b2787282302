/*
 * Bundles what spreadsheet commands need to know about one control on a page and hands out that
 * page's SheetManager. The manager is re-read only when the page cache string changes. A manager
 * set directly survives only while no view is set or the page cache is empty.
 */
package kd.sdk.sihc.soehrr.common.model;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;

/**
 * 报表控件上下文：客户端代理、控件标识、页面及其工作表管理器
 */
public class SpreadModelParam {

    private IClientViewProxy proxy;

    private String spreadKey;

    private IFormView view;

    private SheetManager sheetManager;

    /**
     * The cache string the current manager was read from, compared on each call to notice when the
     * page cache is rewritten.
     */
    private String cachedSheet;

    public IClientViewProxy getProxy() {
        return proxy;
    }

    public void setProxy(IClientViewProxy proxy) {
        this.proxy = proxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * 页面的工作表管理器：页面缓存改变前沿用同一个对象，缓存被重写后重新读取
     */
    public SheetManager getSheetManager() {
        if (view != null) {
            String cached = SheetManager.getSheetCache(view);
            // Once a manager is held, an empty cache never forces a reload, so a manager built
            // from spread JSON is reused until something is cached.
            if (sheetManager == null || cached != null && !cached.equals(cachedSheet)) {
                sheetManager = SheetManager.getSheetFromView(view);
                cachedSheet = SheetManager.getSheetCache(view);
            }
        }
        return sheetManager;
    }

    /**
     * 不在页面上使用时（如导入页面取父页面的工作表）直接给出工作表管理器
     */
    public void setSheetManager(SheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }
}

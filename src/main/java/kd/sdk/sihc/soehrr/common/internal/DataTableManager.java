/*
 * Pairs one sheet name with its own CacheObjInvoker. SheetManager keeps one per sheet and finds
 * invokers by this name, and both are serialized together into the page cache.
 */
package kd.sdk.sihc.soehrr.common.internal;

import java.io.Serializable;

import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;

/**
 * 一个工作表的数据管理：表名及其缓存对象
 */
public class DataTableManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;

    private final CacheObjInvoker invoker = new CacheObjInvoker();

    public DataTableManager(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public CacheObjInvoker getInvoker() {
        return invoker;
    }
}

package kd.sihc.soehrr.common.spread;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

/**
 * 调用报表控件的客户端方法
 */
public final class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /**
     * 加载工作簿：压缩存储的json解压后发给控件
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String compressJson) {
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", GzipTools.uncompressJson(compressJson));
    }

    /**
     * 锁定工作表：按名称（列表）或按序号（{"si":[序号]}）
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object sheets) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", sheets);
    }

    /**
     * 解锁工作表，参数同锁定
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object sheets) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", sheets);
    }

    /**
     * 锁定或解锁工具栏的全部按钮
     */
    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean lock) {
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", lock);
    }
}

package kd.sihc.soehrr.common.spread;

/**
 * 报表控件客户端动作的监听（见SihcSpreadBasePlugin.registerBeforeEvent/registerAfterEvent）
 */
public interface SpreadListener {

    /**
     * 处理动作：方法名为动作名，参数为客户端所传内容
     */
    void handle(SpreadCBackParam param);
}

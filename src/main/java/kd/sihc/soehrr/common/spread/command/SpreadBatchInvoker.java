/*
 * Collects several commands and sends them to one spreadsheet control in a single "batchInvoke"
 * call, so the client runs them in list order after one round trip. Build it with getInstance,
 * then run call().
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;

/**
 * 批量命令：多个命令按顺序在一次客户端调用中发出
 */
public final class SpreadBatchInvoker {

    private final SpreadModelParam spreadParam;

    private final List<? extends SpreadCommand> commands;

    private SpreadBatchInvoker(SpreadModelParam spreadParam, List<? extends SpreadCommand> commands) {
        this.spreadParam = spreadParam;
        this.commands = commands;
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam spreadParam, List<? extends SpreadCommand> commands) {
        return new SpreadBatchInvoker(spreadParam, commands);
    }

    /**
     * 发出批量调用，每个命令为[方法名, 参数]
     */
    public void call() {
        // Each element is a two-item list [methodName, param]; CloseToolBtnCommand, for example,
        // adds ["closeToolBtn", null]. An empty command list still sends an empty batch.
        List<Object> batch = new ArrayList<>(commands.size());
        for (SpreadCommand command : commands) {
            batch.add(Arrays.asList(command.getMethodName(), command.getParam()));
        }
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "batchInvoke", batch);
    }
}

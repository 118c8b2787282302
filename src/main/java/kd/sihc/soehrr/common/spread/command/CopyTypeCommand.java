/*
 * Command that sends the copy-paste types as a list of two-number lists built from pairs.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 设置复制粘贴类型，每项为一对数值
 */
public class CopyTypeCommand extends SpreadCommand {

    private final List<Pair<Integer, Integer>> copyTypes;

    public CopyTypeCommand(List<Pair<Integer, Integer>> copyTypes) {
        this.copyTypes = copyTypes;
    }

    @Override
    public String getMethodName() {
        return "setCopyType";
    }

    @Override
    public Object getParam() {
        // Each pair becomes a two-element list, so Pair(1, 2) is sent as [1, 2]; the list is
        // rebuilt on every call and keeps the input order.
        return copyTypes.stream().map(pair -> Arrays.asList(pair.getLeft(), pair.getRight()))
            .collect(Collectors.toList());
    }
}

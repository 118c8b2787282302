/*
 * Holds a read-only list of list-page operation keys; the unmodifiable wrapper makes add or remove
 * calls throw UnsupportedOperationException.
 */
package kd.sihc.soehrr.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 项目常量
 */
public final class SoehrrProjectNameConstants {

    /**
     * 列表操作：执行前须选择数据的操作
     */
    public static final List<String> LIST_OP = Collections.unmodifiableList(Arrays.asList("publish", "alllevelpublish",
        "delete"));

    private SoehrrProjectNameConstants() {
    }
}

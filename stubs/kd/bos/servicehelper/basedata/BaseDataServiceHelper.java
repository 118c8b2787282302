/*
 * Stand-in for the host platform: basedata control by org. A basedata row may be used by the orgs
 * that created it (createorg).
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }
}

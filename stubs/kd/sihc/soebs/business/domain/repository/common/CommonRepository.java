/*
 * Small working replacement of the sibling app (soebs): reads and deletes rows of any entity by
 * filter.
 */
package kd.sihc.soebs.business.domain.repository.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public final class CommonRepository {

    private CommonRepository() {
    }

    public static List<DynamicObject> selectByFilter(QFilter[] filters, String entity) {
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters));
    }

    public static int deleteByFilter(QFilter[] filters, String entity) {
        return DeleteServiceHelper.delete(entity, filters);
    }
}

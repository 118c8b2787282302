/*
 * Small working replacement of the sibling app (soebs): the employees it offers to other apps.
 */
package kd.sihc.soebs.business.domain.appointeditor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppointExternalService {

    private AppointExternalService() {
    }

    /** The employee (hrpi_employee) with this number: id, number, name; null when there is none. */
    public static DynamicObject getPersonBaseInfoByNumber(String number) {
        return QueryServiceHelper.queryOne("hrpi_employee", "id,number,name",
            new QFilter[]{new QFilter("number", "=", number)});
    }
}

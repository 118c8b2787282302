/*
 * Small working replacement of the sibling app (soebs): the selection check of list plugins. An
 * action on list rows with no row selected shows a tip and is cancelled.
 */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public interface CommonListSelectCheck {

    default void listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonListSelectCheck_0",
                "sihc-soebs-common"));
            args.setCancel(true);
        }
    }

    default void listSelectCountCheck(IFormView view, BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonListSelectCheck_0",
                "sihc-soebs-common"));
            evt.setCancel(true);
        }
    }
}

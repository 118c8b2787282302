/*
 * Stand-in for the host platform: the server side of an operation. An operation whose type in
 * the form definition names a class runs that class; a KDBizException it throws fails the result.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public void init(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}

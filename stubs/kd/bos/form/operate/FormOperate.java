/*
 * Stand-in for the host platform: an operation invoked on a view.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String operateType, String operateName, OperateOption option,
        IFormView view) {
        super(operateKey, operateType, operateName, option, view);
    }
}

/*
 * Stand-in for the host platform: an operation of a form.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;

    private final String operateType;

    private final LocaleString operateName;

    private OperateOption option;

    private final IFormView view;

    protected AbstractOperate(String operateKey, String operateType, String operateName, OperateOption option,
        IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.operateName = new LocaleString(operateName == null ? operateKey : operateName);
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }
}

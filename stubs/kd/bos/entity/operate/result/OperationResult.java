/*
 * Stand-in for the host platform: the result of an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;

    private String message;

    private boolean showMessage = true;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errors = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }


    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds an error and fails the result (stand-in helper). */
    public void addError(String message, Object pkValue) {
        OperateErrorInfo info = new OperateErrorInfo(message, pkValue);
        ValidateResult result = new ValidateResult();
        result.addErrorInfo(info);
        validateResult.getValidateErrors().add(result);
        success = false;
        if (this.message == null) {
            this.message = message;
        }
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }
}

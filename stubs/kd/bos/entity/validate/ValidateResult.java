/*
 * Stand-in for the host platform: the errors one validator found.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }
}

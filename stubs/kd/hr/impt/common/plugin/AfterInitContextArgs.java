/*
 * Stand-in for the host's HR layer: the import run is set up; a plugin may turn off the check for
 * repeated numbers.
 */
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs extends ImportEventArgs {

    private boolean disableRepeatDataValidator;

    public AfterInitContextArgs(String extParams) {
        super(extParams);
    }

    public boolean isDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(boolean disable) {
        this.disableRepeatDataValidator = disable;
    }
}

/*
 * Stand-in for the host's HR layer: the validators are about to be set up.
 */
package kd.hr.impt.common.plugin;

public class BeforeInitValidatorEventArgs extends ImportEventArgs {

    public BeforeInitValidatorEventArgs(String extParams) {
        super(extParams);
    }
}

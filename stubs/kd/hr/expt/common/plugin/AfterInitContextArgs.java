/*
 * Stand-in for the host's HR layer: the export run is set up.
 */
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {
}

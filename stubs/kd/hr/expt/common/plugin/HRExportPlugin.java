/*
 * Stand-in for the host's HR layer: an export plugin; the export engine calls these steps in the
 * order they stand here.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }
}

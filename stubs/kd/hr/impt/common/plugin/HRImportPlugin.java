/*
 * Stand-in for the host's HR layer: an import plugin; the import engine calls these steps in the
 * order they stand here.
 */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}

/*
 * Stand-in for the host platform: a text in the current language.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    default boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().isEmpty();
    }
}

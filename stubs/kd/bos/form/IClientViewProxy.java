/*
 * Stand-in for the host platform: what the server sends to the browser for a view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String action, Object param);
}

/*
 * Stand-in for the host platform: a logger (written to standard error, apart from the transcript).
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void debug(String message, Object... args);

    boolean isInfoEnabled();
}

/*
 * Stand-in for the host platform: gives loggers; "{}" in a message takes the next argument, and a
 * trailing Throwable is shown by its text.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            private void write(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(message));
                for (Object arg : args == null ? new Object[0] : args) {
                    int at = sb.indexOf("{}");
                    String text = arg instanceof Throwable ? arg.toString() : String.valueOf(arg);
                    if (at >= 0) {
                        sb.replace(at, at + 2, text);
                    } else if (arg instanceof Throwable) {
                        sb.append(' ').append(text);
                    }
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + sb);
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // Drops debug messages; the platform's logger writes them when debug is enabled.
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public boolean isInfoEnabled() {
                // Fixed; on the platform the answer follows the configured level.
                return true;
            }
        };
    }
}

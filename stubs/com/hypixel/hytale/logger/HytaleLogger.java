/*
 * Stand-in for the Hytale server's logger (the Hytale server API is in no registry here):
 * prints each line with its level and the logger's name to standard output, and the cause.
 */
package com.hypixel.hytale.logger;

public class HytaleLogger {

    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api atInfo() {
        return new Api("INFO");
    }

    public Api atWarning() {
        return new Api("WARN");
    }

    public Api atSevere() {
        return new Api("SEVERE");
    }

    /**
     * One log statement: an optional cause, then the printf-style line.
     */
    public final class Api {
        private final String level;
        private Throwable cause;

        private Api(String level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String format, Object... args) {
            String line = args.length == 0 ? format : String.format(format, args);
            synchronized (System.out) {
                System.out.println("[" + level + "] [" + name + "] " + line);
                if (cause != null) {
                    cause.printStackTrace(System.out);
                }
            }
        }
    }
}

// Stands in for the platform's LogFactory: hands out loggers that print to stderr.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    /** Prints "time LEVEL name - message", with "{}" placeholders filled in order. */
    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            System.err.println(time + " " + level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        /** Fills "{}" from args; a trailing Throwable with no placeholder left is printed as the cause. */
        private void printFormatted(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (args != null && argIndex < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable cause = null;
            if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
                cause = (Throwable) args[args.length - 1];
            }
            print(level, sb.toString(), cause);
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            printFormatted("INFO", format, args);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            printFormatted("ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }
    }
}

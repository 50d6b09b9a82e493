// Stand-in for the platform's log factory: every log line goes to stderr, "{}" placeholders are filled in order.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    private static class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            write("INFO", msg, new Object[] { t });
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, new Object[] { t });
        }

        private void write(String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            Throwable thrown = null;
            if (args != null) {
                int n = args.length;
                if (n > 0 && args[n - 1] instanceof Throwable) {
                    thrown = (Throwable) args[n - 1];
                }
                int from = 0;
                for (int i = 0; i < n; i++) {
                    int at = sb.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    String text = String.valueOf(args[i]);
                    sb.replace(at, at + 2, text);
                    from = at + text.length();
                    if (args[i] == thrown) {
                        thrown = null;
                    }
                }
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}

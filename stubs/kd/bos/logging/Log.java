/*
 * Stand-in for the host platform: a logger writing to stderr. Messages fill their {} placeholders
 * from the arguments in order; a Throwable as the last argument is printed with its stack trace.
 * The lowest level written is read from system property host.log.level (info, warn or error;
 * default info).
 */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Log {

    private static final String[] LEVELS = {"INFO", "WARN", "ERROR"};

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write(0, msg, args);
    }

    public void warn(String msg, Object... args) {
        write(1, msg, args);
    }

    public void error(String msg, Object... args) {
        write(2, msg, args);
    }

    public void error(Throwable e) {
        write(2, String.valueOf(e), new Object[] {e});
    }

    private void write(int level, String msg, Object[] args) {
        if (level < threshold()) {
            return;
        }
        Throwable thrown = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        String line = time + " " + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + name + " - "
                + format(msg, args);
        synchronized (System.err) {
            System.err.println(line);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }

    private static String format(String msg, Object[] args) {
        if (msg == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        int at;
        while (args != null && used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(toText(args[used++]));
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private static String toText(Object arg) {
        if (arg instanceof Object[]) {
            return Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }

    private static int threshold() {
        String level = System.getProperty("host.log.level", "info").trim().toUpperCase();
        int index = Arrays.asList(LEVELS).indexOf(level);
        return index < 0 ? 0 : index;
    }
}

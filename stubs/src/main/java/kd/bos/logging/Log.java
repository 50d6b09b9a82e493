// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void info(String msg, Throwable t);

    void error(String msg, Throwable t);
}

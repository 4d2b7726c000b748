// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the logger interface.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}

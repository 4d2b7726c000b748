// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: plain loggers printing to the console.
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print(System.out, name, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print(System.err, name, message, args);
            }
        };
    }

    /** Replaces the {} placeholders in order with the arguments. */
    private static void print(PrintStream out, String name, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = message.indexOf("{}", from)) >= 0) {
            text.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        out.println(name + " - " + text);
    }
}

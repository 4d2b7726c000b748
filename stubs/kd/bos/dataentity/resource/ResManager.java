// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: multi-language texts (the given text is returned).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String project, Object... args) {
        return args.length > 0 ? String.format(text, args) : text;
    }
}

// Stand-in for the platform's ResManager: gives back the given text (no translated resources), with its
// {0}, {1}, ... arguments filled in, for running this module outside the platform.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}

// Host launcher's log (stand-in host, not part of any outside API): the stand-ins report what happens in the world here.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Log {
    public static final List<String> LINES = new ArrayList<>();
    public static boolean quiet;

    private Log() {}

    public static synchronized void line(String category, String text) {
        String l = "[" + category + "] " + text;
        LINES.add(l);
        if (!quiet) System.out.println(l);
    }
}

package host;

import java.nio.file.Files;
import java.util.List;

/** One host per test JVM (the mod keeps static state, as in the game): started once, shared by the tests. */
final class HostFixture {
    private static Host host;

    private HostFixture() {}

    static synchronized Host host() throws Exception {
        if (host == null) {
            Log.quiet = true;
            host = new Host(false, Files.createTempDirectory("world"));
        }
        return host;
    }

    /** Runs the lines and returns what they logged. */
    static List<String> run(String... lines) throws Exception {
        Host h = host();
        int from = Log.LINES.size();
        for (String line : lines) h.exec(line);
        return List.copyOf(Log.LINES.subList(from, Log.LINES.size()));
    }

    static boolean logged(List<String> log, String part) {
        return log.stream().anyMatch(l -> l.contains(part));
    }
}

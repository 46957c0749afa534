package host;

import java.nio.file.Files;
import java.util.List;

import com.calnotia.aylelrpgspells.network.EquipSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;

/** One host per test class (each class runs in its own JVM, as the mod keeps static state): started once, shared by its tests. */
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

    /** Learns the spell at the level through the admin command and puts it on a bar slot as the spell book screen does (EquipSpellPacket). */
    static void learnAndEquip(String spellId, int level, int slot) throws Exception {
        run("/aylelrpgspells niveau Dev " + spellId + " " + level);
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(slot, spellId));
        host().player.m_36324_().m_38705_(20);
    }
}

package host;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calnotia.aylelrpgspells.network.EquipSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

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

    /** Removes every entity but the players, puts Dev back at the spawn point with full health. */
    static void clearField() throws Exception {
        Host h = host();
        for (Entity e : h.level.m_6249_(h.player, new AABB(-64, -64, -64, 64, 64, 64), e -> !(e instanceof Player))) {
            e.m_146870_();
        }
        h.player.m_6034_(0.5, 0.0, 0.5);
        h.player.m_21153_(20.0F);
    }

    /** Summons a zombie at x 0 z, turns Dev toward it and returns it. */
    static LivingEntity zombie(double x, double z) throws Exception {
        List<String> log = run("summon zombie " + x + " 0 " + z, "look " + x + " 1 " + z);
        Matcher m = Pattern.compile("zombie #(\\d+)").matcher(String.join("\n", log));
        if (!m.find()) throw new AssertionError(log.toString());
        return (LivingEntity) host().level.m_6815_(Integer.parseInt(m.group(1)));
    }
}

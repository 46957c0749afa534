/*
 * Writes hand-edited JSON config files before the host is first built, then checks how the mod
 * reads them and rewrites them. Edited values are kept, missing fields and files are filled in,
 * and an old default is replaced. A file with nothing to change keeps its exact text, and values
 * on the client stay as the server last sent them until a relog. The @BeforeAll must run before
 * the first host() call, because the files are read only once, at construction; @AfterAll deletes
 * them for the next class.
 */
package host;

import static host.HostFixture.host;
import static host.HostFixture.logged;
import static host.HostFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.world.InteractionHand;

/** Job 7: the JSON configs, edited by hand before this start (the mod reads them once, at construction). */
class CoreConfigTest {
    /**
     * This is a path relative to the working directory, the same folder the mod reads and writes.
     */
    private static final Path DIR = Path.of("config", "aylelrpgspells");

    @BeforeAll
    static void editConfigsThenStart() throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("spell_definitions.json"), "{\"fireball\": {\"cooldown_ticks\": 40}}");
        // An xp_curve_base of 100 stands for an old default, which the later test expects to read
        // back as 130. The exponent edit of 1.6 must survive, and a BASIQUE book is set to give no
        // XP.
        Files.writeString(DIR.resolve("spell_system.json"), "{\"xp_curve_base\": 100, \"xp_curve_exponent\": 1.6,"
                + " \"spell_bar\": {\"starting_slots\": 2}, \"transmutation_xp_by_rarity\": {\"BASIQUE\": 0}}");
        // With no drop-rates file present, the first test can check that the mod recreates it with
        // its rarity_drop_rules.mob section.
        Files.deleteIfExists(DIR.resolve("spell_drop_rates.json"));
        host();
    }

    /** The next class starts from the defaults again. */
    @AfterAll
    static void backToDefaults() throws Exception {
        for (String f : new String[] {"spell_definitions.json", "spell_system.json", "spell_drop_rates.json"}) Files.deleteIfExists(DIR.resolve(f));
    }

    private static JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(DIR.resolve(file))).getAsJsonObject();
    }

    private static PlayerSpellData spells() throws Exception {
        return host().player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    @Test
    void editedValuesAreReadAtStartAndMissingFieldsMerged() throws Exception {
        JsonObject fireball = read("spell_definitions.json").getAsJsonObject("fireball");
        assertEquals(40, fireball.get("cooldown_ticks").getAsInt());
        // Neither hunger_cost on fireball nor the torrent entry was written, so their presence
        // proves the defaults were merged in.
        assertTrue(fireball.has("hunger_cost") && read("spell_definitions.json").has("torrent"), "missing fields merged");
        assertTrue(read("spell_drop_rates.json").getAsJsonObject("rarity_drop_rules").has("mob"));

        // two bar slots from spell_bar.starting_slots: slot 2 casts on F, with the edited cooldown
        HostFixture.learnAndEquip("fireball", 1, 1);
        // Reads the slot count from the client-side copy, which must match the two slots set by
        // starting_slots.
        assertEquals(2, host().mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null).getSlotCount());
        List<String> log = run("key F", "tick 30");
        assertTrue(logged(log, "[spawn] aylelrpgspells:fireball_projectile"), log.toString());
        // The remaining cooldown must be 40 within 10 ticks, which allows for ticks that ran after
        // the cooldown was set.
        assertEquals(40, spells().getCooldownExpiry("fireball") - host().level.m_46467_(), 10);
    }

    @Test
    void anOldDefaultIsReplacedAndAHandEditKept() throws Exception {
        JsonObject system = read("spell_system.json");
        assertEquals(130, system.get("xp_curve_base").getAsDouble());
        assertEquals(1.6, system.get("xp_curve_exponent").getAsDouble());
        // The XP curve is the base times the level raised to the exponent, so level 2 needs 130 ×
        // 2^1.6, about 394 XP.
        assertEquals(130 * Math.pow(2, 1.6), SpellProgressionManager.getXpForNextLevel(2), 1e-9);
    }

    @Test
    void aFileWithNothingToMigrateIsLeftAsWritten() throws Exception {
        // The first call applies any migration. The file is then rewritten compactly, so if the
        // second call reformats or rewrites it at all, the text comparison fails.
        JsonConfigManager.createDefaultSpellStatsFile();
        String compact = read("spell_system.json").toString();
        Files.writeString(DIR.resolve("spell_system.json"), compact);
        JsonConfigManager.createDefaultSpellStatsFile();
        assertEquals(compact, Files.readString(DIR.resolve("spell_system.json")));
    }

    @Test
    void aKnownSpellsBookWorthNoXpStaysInTheHand() throws Exception {
        run("/aylelrpgspells niveau Dev fireball 1");
        List<String> log = run("give fireball_book", "use");
        // No chat line means the book gave no message, and the stack of one stays in the main
        // hand.
        assertFalse(logged(log, "[chat]"), log.toString());
        assertEquals(1, host().player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }

    @Test
    void theClientReadsTheServersValuesUntilItLogsOut() throws Exception {
        JsonObject defs = read("spell_definitions.json");
        int before = defs.getAsJsonObject("torrent").get("cooldown_ticks").getAsInt();
        defs.getAsJsonObject("torrent").addProperty("cooldown_ticks", before + 11);
        Files.writeString(DIR.resolve("spell_definitions.json"), defs.toString());
        // The server side rereads the changed file here, yet the registry still reports the old
        // value.
        JsonConfigManager.createDefaultSpellStatsFile();
        // the values the server sent at login still rule on the client
        assertEquals(before, SpellRegistry.get("torrent").getCooldownTicks());
        // A relog makes the server send SyncSpellConfigPacket again, and only after that does the
        // registry report the +11 cooldown.
        assertTrue(logged(run("relog"), "server -> client SyncSpellConfigPacket"));
        assertEquals(before + 11, SpellRegistry.get("torrent").getCooldownTicks());
    }
}

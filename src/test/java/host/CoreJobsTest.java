/*
 * Drives one shared host through the core player features. These are learning from books, dragging
 * a spell onto the bar, casting from bar keys, refusals, channelling, charges, XP and milestones,
 * the admin command with the archives ranking, and persistence across relog and respawn. Each test
 * sends text commands through run(...), checks the log lines they return, and reads the spell
 * capabilities both on the server player and on the client copy at host().mc.f_91074_. clearWorld
 * removes non-player entities and moves the player back after each test. State held on the player
 * is not reset, so tests clear cooldowns, set levels or re-equip before they rely on them.
 */
package host;

import static host.HostFixture.host;
import static host.HostFixture.logged;
import static host.HostFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.EquipSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.calnotia.aylelrpgspells.spell.book.SpellBookTierAndFusionRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Jobs 1-6 of the core: learn from a book, equip from the spell book screen, cast from the bar keys, progression, admin command, persistence. */
class CoreJobsTest {

    /**
     * Returns null when the player has no such capability, so a missing capability fails the test
     * with a NullPointerException.
     */
    private static PlayerSpellData spells(Player p) {
        return p.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    private static EquippedSpellsData bar(Player p) {
        return p.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
    }

    /**
     * This is the level value that the tests subtract from cooldown expiries to get the ticks
     * left.
     */
    private static long now() throws Exception {
        return host().level.m_46467_();
    }

    /** Mobs and projectiles of one test stay out of the next. */
    @AfterEach
    void clearWorld() throws Exception {
        ServerPlayer p = host().player;
        // Every entity the level returns for the box around the player is discarded, except
        // players.
        for (Entity e : host().level.m_6249_(p, new AABB(p.m_20183_()).m_82400_(2000), e -> !(e instanceof Player))) e.m_146870_();
        // Puts the player back on the spot the casting tests aim from, even after a test has moved
        // it 1000 blocks away.
        p.m_6034_(0.5, 0, 0.5);
    }

    @Test
    void learnsASpellFromItsBookAndTheClientKnowsIt() throws Exception {
        List<String> log = run("give frost_bolt_book", "use");
        // A log line is a translation key followed by its arguments in brackets; here the argument
        // is the spell's name key.
        assertTrue(logged(log, "spell.aylelrpgspells.book.learned[spell.aylelrpgspells.frost_bolt.name]"), log.toString());
        assertTrue(logged(log, "server -> client SyncLearnedSpellsPacket"));
        assertEquals(1, spells(host().player).getLevel("frost_bolt"));
        // The same level must also be on the client copy, which SyncLearnedSpellsPacket updates.
        assertEquals(1, spells(host().mc.f_91074_).getLevel("frost_bolt"));
        assertTrue(host().player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the book is spent");
    }

    @Test
    void aKnownSpellsBookIsWorthItsTierAndMergedBooksInXp() throws Exception {
        // The spell must already be known, so the books turn into XP instead of teaching the
        // spell; two books make the stack outlast one use.
        run("/aylelrpgspells niveau Dev wind_spiral 1", "give wind_spiral_book 2");
        // +3 made of 4 books: base x 4 x 1.3^2
        SpellBookTierAndFusionRules.setTierAndMergedBooks(host().player.m_21120_(InteractionHand.MAIN_HAND), 3, 4);
        long base = SpellProgressionManager.getTransmutationXp(((SpellBookItem) host().player.m_21120_(InteractionHand.MAIN_HAND).m_41720_()).getRarity());
        List<String> log = run("use");
        // This is the XP one +3 book merged from 4 gives. For example, a base of 50 gives round(50
        // × 4 × 1.69) = 338.
        long expected = Math.round(base * 4 * 1.69);
        assertTrue(logged(log, "book.consumed_xp[" + expected + ", spell.aylelrpgspells.wind_spiral.name]"), log.toString());
        assertEquals(1, host().player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "one book of the stack is spent");
        // The spell reaches level 2 only when that XP exceeds what level 1 needs to level up;
        // otherwise it stays at level 1.
        assertEquals(expected > SpellProgressionManager.getXpForNextLevel(1) ? 2 : 1, spells(host().player).getLevel("wind_spiral"),
                "the XP goes to the spell");
    }

    @Test
    void theLastWrappedSnowGrimoireNamesTheBookItGaveAndLeavesItInTheInventory() throws Exception {
        // Empties every main inventory slot, so the only spell book found afterwards is the one
        // the grimoire gave.
        for (int i = 0; i < host().player.m_150109_().f_35974_.size(); i++) host().player.m_150109_().f_35974_.set(i, net.minecraft.world.item.ItemStack.f_41583_);
        List<String> log = run("give wrapped_snow_grimoire", "use");
        SpellBookItem book = (SpellBookItem) host().player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof SpellBookItem)
                .findFirst().orElseThrow(() -> new AssertionError(log.toString())).m_41720_();
        // The expected line is left open after the name key, so any arguments that follow it still
        // match.
        assertTrue(logged(log, "wrapped_snow_grimoire.opened[spell.aylelrpgspells." + book.getSpellId() + ".name"), log.toString());
    }

    @Test
    void dragsALearnedSpellFromTheSpellBookOntoTheBar() throws Exception {
        run("/aylelrpgspells niveau Dev gust 1");
        // Slot 0 is emptied and the client resynced, so the drop on the bar lands in a slot the
        // client sees as free.
        bar(host().player).unequipSlot(0);
        CapabilityEventHandler.syncSpellsToClient(host().player);
        // Opens the spell book screen, drags from a list entry to the bar at the host's window
        // coordinates, then closes the screen.
        List<String> log = run("key C", "drag 511 78 585 529", "esc");
        assertTrue(logged(log, "client -> server EquipSpellPacket"), log.toString());
        String equipped = bar(host().player).getSpellInSlot(0);
        // The dragged entry may be any known spell, not just gust, so the check is only that the
        // equipped spell is known.
        assertTrue(spells(host().player).isKnown(equipped), String.valueOf(equipped));
        assertEquals(equipped, bar(host().mc.f_91074_).getSpellInSlot(0), "synced back to the client");
        assertTrue(logged(run("screen"), "textures/spells/" + equipped + ".png"), "the HUD bar shows it");
    }

    @Test
    void theBarKeyCastsAFireballThatHitsAMob() throws Exception {
        HostFixture.learnAndEquip("fireball", 1, 0);
        spells(host().player).clearCooldowns();
        List<String> log = run("summon zombie 0 0 8", "look 0 1 8", "key R", "tick 15");
        assertTrue(logged(log, "client -> server CastSpellPacket"));
        // The fireball takes 20 ticks to cast, so after 15 ticks nothing from the mod has spawned
        // yet.
        assertFalse(logged(log, "[spawn] aylelrpgspells"), "still in its 20-tick cast time");
        log = run("tick 25");
        assertTrue(logged(log, "[spawn] aylelrpgspells:fireball_projectile"), log.toString());
        assertTrue(logged(log, "entity.minecraft.zombie took"), log.toString());
        // The player starts at 18 rather than a full bar because the cast took its hunger cost.
        assertEquals(18, host().player.m_36324_().m_38702_(), "hunger cost without the companion mod");
        // The fireball cooldown is 200 ticks within a 40-tick margin, which covers the ticks run
        // since the cast.
        assertEquals(200, spells(host().player).getCooldownExpiry("fireball") - now(), 40);
        // On cooldown: the press is swallowed, nothing starts
        log = run("key R", "tick 25");
        // A press during cooldown is refused before any cast state is sent to the client.
        assertFalse(logged(log, "SpellCastStatePacket"), log.toString());
        assertFalse(logged(log, "[spawn]"));
    }

    @Test
    void aCastIsRefusedOrCancelledWithTheCodesAnswerAndCostsNothing() throws Exception {
        HostFixture.learnAndEquip("big_fireball", 1, 0);
        ServerPlayer p = host().player;
        spells(p).clearCooldowns();

        // A silence effect lasting 40 ticks must make the press answer with the silenced message.
        p.m_7292_(new MobEffectInstance(ModMobEffects.SILENCED.get(), 40, 0));
        assertTrue(logged(run("key R"), "message.aylelrpgspells.cast.silenced"));
        p.m_21195_(ModMobEffects.SILENCED.get());

        // A food level of 1 is too low for big_fireball's hunger cost, so the press answers with
        // no_hunger.
        p.m_36324_().m_38705_(1);
        assertTrue(logged(run("key R"), "message.aylelrpgspells.cast.no_hunger[spell.aylelrpgspells.big_fireball.name]"));

        // Stunned during the 40-tick cast time: cancelled at the end, nothing paid, no cooldown
        p.m_36324_().m_38705_(20);
        run("key R");
        // The 60-tick stun still holds when the 40-tick cast time ends, so the cast is cancelled
        // and neither hunger nor cooldown is taken.
        p.m_7292_(new MobEffectInstance(ModMobEffects.STUN.get(), 60, 0));
        List<String> log = run("tick 50");
        assertFalse(logged(log, "[spawn]"), log.toString());
        assertEquals(20, p.m_36324_().m_38702_());
        assertEquals(0, spells(p).getCooldownExpiry("big_fireball"));
        p.m_21195_(ModMobEffects.STUN.get());

        // An empty slot: no answer
        bar(p).unequipSlot(0);
        log = run("key R", "tick 30");
        // An empty slot must produce no server -> client packet of any kind.
        assertFalse(logged(log, "server -> client"), log.toString());
    }

    @Test
    void aHeldChannelledSpellHitsEachIntervalUntilReleased() throws Exception {
        HostFixture.learnAndEquip("torrent", 1, 0);
        spells(host().player).clearCooldowns();
        // Holding the key keeps the torrent going, so within 20 ticks the zombie must take at
        // least two hits.
        List<String> log = run("summon zombie 0 0 -6", "look 0 1 -6", "key R hold", "tick 20");
        assertTrue(log.stream().filter(l -> l.contains("entity.minecraft.zombie took")).count() >= 2, log.toString());
        assertTrue(host().player.m_36324_().m_38702_() < 20, "hunger drained while channelling");
        // Two ticks after the release let the stop reach the server, and the next 20 ticks must
        // show no damage.
        run("key R release", "tick 2");
        log = run("tick 20");
        assertFalse(logged(log, "took"), log.toString());
        assertTrue(spells(host().player).getCooldownExpiry("torrent") > now(), "the cooldown runs after the release");
    }

    @Test
    void aMultiChargeSpellStartsWithItsInitialChargesAndRefillsOnePerCooldown() throws Exception {
        run("give arcane_coprin_book", "use");
        ISpellDefinition coprin = SpellRegistry.get("arcane_coprin");
        PlayerSpellData data = spells(host().player);
        // Right after the spell is learned from its book, level 1 has one charge available.
        assertEquals(1, ISpellDefinition.chargesAvailable(coprin, 1, data.getCooldownExpiry("arcane_coprin"), now()));
        // The spell is equipped by sending the packet the screen would send, without a drag.
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, "arcane_coprin"));
        List<String> log = run("look 0 0 6", "key R", "tick 20");
        assertTrue(logged(log, "[spawn] aylelrpgspells:arcane_coprin"), log.toString());
        assertEquals(0, ISpellDefinition.chargesAvailable(coprin, 1, data.getCooldownExpiry("arcane_coprin"), now()));
        assertFalse(logged(run("key R", "tick 20"), "[spawn]"));
        // Waiting one full cooldown refills exactly one charge.
        run("tick " + coprin.getCooldownTicks());
        assertEquals(1, ISpellDefinition.chargesAvailable(coprin, 1, data.getCooldownExpiry("arcane_coprin"), now()));
    }

    @Test
    void castsGiveXpScaledByDistanceAndALevelUpUnlocksItsMilestoneAndIsRanked() throws Exception {
        HostFixture.learnAndEquip("fireball", 9, 0);
        ServerPlayer p = host().player;
        PlayerSpellData data = spells(p);
        data.clearCooldowns();
        // 1000 blocks from spawn: x1.5 on the 10 XP a fireball cast gives (1 per second of cooldown)
        p.m_6034_(1000.5, 0, 0.5);
        run("look 1000 1 20", "key R", "tick 30");
        // The fireball's 10 XP is multiplied by 1.5 at this distance, which gives 15.
        assertEquals(15.0, data.getXp("fireball"), 1e-6);

        p.m_6034_(0.5, 0, 0.5);
        // The spell is left 5 XP short of level 10, so a 10-XP cast at spawn crosses the
        // threshold.
        data.setProgress("fireball", 9, SpellProgressionManager.getXpForNextLevel(9) - 5);
        data.clearCooldowns();
        List<String> log = run("summon zombie 0 0 8", "look 0 1 8", "key R", "tick 30");
        assertEquals(10, data.getLevel("fireball"));
        assertTrue(logged(log, "message.aylelrpgspells.spell_level_up[spell.aylelrpgspells.fireball.name, 10]"), log.toString());
        assertTrue(logged(log, "message.aylelrpgspells.spell_milestone[spell.aylelrpgspells.fireball.name"), log.toString());
        // The level-up is written into the ranking, and the first fireball page must list Dev at
        // level 10.
        assertTrue(SpellRankingData.get(host().server).getPage("fireball", 0, 0).entries().stream()
                .anyMatch(e -> e.playerName().equals("Dev") && e.level() == 10));
        // level 10 fireball: the burn milestone sets the mob on fire
        data.clearCooldowns();
        // After 80 ticks the projectile has hit and the burn from the milestone shows on the
        // zombie.
        log = run("key R", "tick 80");
        assertTrue(logged(log, "entity.minecraft.zombie took 1.0 onFire"), log.toString());
    }

    @Test
    void theAdminCommandSetsALevelAndRemovesAPlayerFromTheArchives() throws Exception {
        // Removes any archive entry left by earlier tests; the result of this first call is not
        // checked.
        run("/aylelrpgspells archives retirer Dev");
        List<String> log = run("/aylelrpgspells niveau Dev staccato 5");
        assertTrue(logged(log, "command.aylelrpgspells.level.set[Dev, spell.aylelrpgspells.staccato.name, 5]"), log.toString());
        assertEquals(5, spells(host().player).getLevel("staccato"));
        assertEquals(5, spells(host().mc.f_91074_).getLevel("staccato"));
        // An unknown spell id gets the unknown_spell answer and is never added to the known
        // spells.
        assertTrue(logged(run("/aylelrpgspells niveau Dev no_such_spell 5"), "command.aylelrpgspells.level.unknown_spell[no_such_spell]"));
        assertFalse(spells(host().player).isKnown("no_such_spell"));

        // The admin level is not ranked (the archives record learning from a book, level-ups and logins)
        assertTrue(logged(run("/aylelrpgspells archives retirer Dev"), "command.aylelrpgspells.archives.not_found[Dev]"));
        // Learning from a book is what makes the archives record Dev, so the next removal
        // succeeds.
        run("give lightning_book", "use");
        assertTrue(logged(run("/aylelrpgspells archives retirer Dev"), "command.aylelrpgspells.archives.removed[Dev]"));
        // Once Dev is removed, the general page is empty, because Dev is the only player in these
        // archives.
        assertTrue(SpellRankingData.get(host().server).getPage(SpellRankingData.KEY_GENERAL, 0, 0).entries().isEmpty());
    }

    @Test
    void aPressAfterASustainedEffectEndedStartsItsCooldownWithoutCasting() throws Exception {
        HostFixture.learnAndEquip("deluge", 1, 0);
        // EFFECT_ACTIVE marks a sustained effect as still running, in place of a real expiry time.
        spells(host().player).setCooldownExpiry("deluge", PlayerSpellData.EFFECT_ACTIVE);
        List<String> log = run("key R", "tick 5");
        assertFalse(logged(log, "SpellCastStatePacket"), log.toString());
        // The press turns the marker into a full cooldown with no cast, and 5 ticks have run
        // since. For example, a 600-tick cooldown leaves exactly 595.
        assertEquals(SpellRegistry.get("deluge").getCooldownTicks() - 5, spells(host().player).getCooldownExpiry("deluge") - now());
    }

    @Test
    void learnedSpellsLevelsAndTheBarSurviveRelogAndRespawn() throws Exception {
        HostFixture.learnAndEquip("symphonic_wave", 6, 0);
        spells(host().player).setProgress("symphonic_wave", 6, 42.5);
        spells(host().player).setCooldownExpiry("symphonic_wave", now() + 5000);
        run("/aylelrpgspells niveau Dev machitexch_turret 1");
        run("/aylelrpgspells niveau Dev death_skulls 1");
        // An effect still active at logout is what the relog has to turn into a cooldown.
        spells(host().player).setCooldownExpiry("death_skulls", PlayerSpellData.EFFECT_ACTIVE);

        run("relog");
        for (Player p : new Player[] {host().player, host().mc.f_91074_}) {
            assertEquals(6, spells(p).getLevel("symphonic_wave"));
            assertEquals(42.5, spells(p).getXp("symphonic_wave"), 1e-9);
            assertEquals("symphonic_wave", bar(p).getSpellInSlot(0));
        }
        assertTrue(spells(host().player).getCooldownExpiry("symphonic_wave") > now(), "a relog keeps cooldowns");
        // The full cooldown length is measured right after the relog, so the cooldown must start
        // at the login tick.
        assertEquals(SpellRegistry.get("death_skulls").getCooldownTicks(), spells(host().player).getCooldownExpiry("death_skulls") - now(),
                "an effect left active at logout becomes a running cooldown");

        run("respawn");
        for (Player p : new Player[] {host().player, host().mc.f_91074_}) {
            assertEquals(6, spells(p).getLevel("symphonic_wave"));
            assertEquals(42.5, spells(p).getXp("symphonic_wave"), 1e-9);
            assertEquals("symphonic_wave", bar(p).getSpellInSlot(0));
        }
        assertTrue(host().player.m_6084_());
        // Respawning keeps levels, XP and the bar but resets every cooldown to 0.
        assertEquals(0, spells(host().player).getCooldownExpiry("symphonic_wave"), "death clears cooldowns");
        ISpellDefinition turret = SpellRegistry.get("machitexch_turret");
        // With its cooldown cleared, the turret's available charges must equal its starting
        // charges at level 1.
        assertEquals(turret.getInitialCharges(1),
                ISpellDefinition.chargesAvailable(turret, 1, spells(host().player).getCooldownExpiry("machitexch_turret"), now()),
                "a multi-charge spell is back to its starting charges");
    }
}

/*
 * Casts warrior, archer, bard, thief and assassin spells through HostFixture and checks their
 * damage, packets, screens and side effects on zombies and on other joined players. Each test
 * starts from HostFixture.clearField, and the cast helper learns and equips a spell, then runs key
 * R followed by the lines it is given and returns the log they produced. The shockwave and rain
 * tests add a player at 1 health with a spell effect of their own still running, so that the
 * effect's owner dies mid-tick; the tests then check that the owner is dead, and the shockwave
 * test also checks that no error line was logged. Joined players are removed at the end of their
 * test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.client.gui.PoisonFoodChoiceScreen;
import com.calnotia.aylelrpgspells.entity.DoubleArrowProjectile;
import com.calnotia.aylelrpgspells.handler.ArcherSpellManager;
import com.calnotia.aylelrpgspells.handler.InvisibilityStateManager;
import com.calnotia.aylelrpgspells.handler.WarriorSpellManager;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Warrior, archer, bard, thief and assassin spells cast from the bar key (R = slot 1) on summoned zombies. */
class MartialRogueSpellsTest {

    @BeforeEach
    void clearField() throws Exception {
        HostFixture.clearField();
    }

    private static LivingEntity zombie(double x, double z) throws Exception {
        return HostFixture.zombie(x, z);
    }

    /**
     * Builds the script with key R first, then the given lines; e.g. cast("taunt", "tick 20") runs
     * key R and then tick 20.
     */
    private static List<String> cast(String spellId, String... after) throws Exception {
        HostFixture.learnAndEquip(spellId, 1, 0);
        String[] lines = new String[after.length + 1];
        lines[0] = "key R";
        System.arraycopy(after, 0, lines, 1, after.length);
        return HostFixture.run(lines);
    }

    @Test
    void warriorShockwaveRunsItsGroundWaveOnTheClientAndExecuteNeedsALowTarget() throws Exception {
        HostFixture.run("give minecraft:iron_sword");
        LivingEntity target = zombie(0.5, 4);
        // Carol stands in the wave's path with a slow wave of her own running: her death ends it mid-tick.
        HostFixture.run("join Carol 1.5 0 4");
        ServerPlayer carol = HostFixture.host().server.m_6846_().m_11255_("Carol");
        // Leaves the joined player at 1 health with food 0, so the cast hits kill them while their
        // own shockwave is still running.
        carol.m_21153_(1.0F);
        carol.m_36324_().m_38705_(0);
        WarriorSpellManager.startShockwave(carol, SpellRegistry.get("warrior_shockwave"), 1, 30, 1, 0.2, false, 0);
        List<String> log = cast("warrior_shockwave", "tick 30", "screen");
        assertTrue(HostFixture.logged(log, "ShockwaveGroundPacket"), log.toString());
        // Zombies here start at 20 health, so any lower value shows the wave reached the target.
        assertTrue(target.m_21223_() < 20.0F, log.toString());
        assertFalse(HostFixture.logged(log, "[error]"), log.toString());
        assertFalse(carol.m_6084_(), log.toString());
        carol.m_146870_();

        LivingEntity fresh = zombie(0.5, 3);
        // Against a zombie at full health, execute is refused with the threshold message.
        log = cast("warrior_execute", "tick 10");
        assertTrue(HostFixture.logged(log, "cast.execute_threshold"), log.toString());
        // Dropping health to 4 brings the target under the threshold, so the second press kills
        // it.
        fresh.m_21153_(4.0F);
        log = HostFixture.run("key R", "tick 10");
        assertFalse(fresh.m_6084_(), log.toString());
    }

    @Test
    void tauntTurnsTheZombieOnTheCasterAndUnleashedBuildsRage() throws Exception {
        HostFixture.run("give minecraft:iron_sword");
        Mob mob = (Mob) zombie(0.5, 3);
        cast("taunt", "tick 20");
        assertSame(HostFixture.host().player, mob.m_5448_());
        // The status line for the zombie must name it and end with the player it targets.
        String zombieLine = "#" + mob.m_19879_() + " minecraft:zombie", target = ", targets #" + HostFixture.host().player.m_19879_() + " Dev";
        assertTrue(HostFixture.run("status").stream().anyMatch(l -> l.contains(zombieLine) && l.endsWith(target)));

        List<String> log = cast("warrior_unleashed", "tick 20", "screen");
        assertTrue(HostFixture.logged(log, "WarriorRagePacket"), log.toString());
        assertTrue(mob.m_21223_() < 20.0F, log.toString());
    }

    @Test
    void doubleArrowCurvesBothArrowsOntoAStillZombieAheadAndArrowRainFalls() throws Exception {
        HostFixture.run("give minecraft:bow");
        LivingEntity ahead = zombie(0.5, 6);
        List<String> log = cast("double_arrow");
        Host h = HostFixture.host();
        java.util.Map<Integer, LivingEntity> locks = new java.util.HashMap<>();
        int hits = 0;
        // Ticks one at a time for 40 ticks, counting zombie damage lines and recording each
        // arrow's locked target by id, so both arrows are seen even after one lands and is gone.
        for (int t = 0; t < 40; t++) {
            for (String line : HostFixture.run("tick 1")) if (line.startsWith("[damage] entity.minecraft.zombie")) hits++;
            for (Entity e : h.level.m_6249_(h.player, new AABB(-16, -4, -16, 16, 8, 16), e -> e instanceof DoubleArrowProjectile)) {
                locks.put(e.m_19879_(), ((DoubleArrowProjectile) e).getLockedTarget());
            }
        }
        assertEquals(2, locks.size(), locks.toString());
        for (LivingEntity lock : locks.values()) assertSame(ahead, lock);
        assertEquals(2, hits, "both arrows land");

        LivingEntity under = zombie(0.5, 6);
        // Carol stands under the rain too, with a rain of her own pending far away: her death ends it mid-tick.
        HostFixture.run("join Carol 1.5 0 6");
        ServerPlayer carol = h.server.m_6846_().m_11255_("Carol");
        carol.m_21153_(1.0F);
        carol.m_36324_().m_38705_(0);
        // The joined player's own rain is aimed at a spot far away, so it is still pending when
        // the cast rain hits and kills its owner.
        ArcherSpellManager.startRain(carol, SpellRegistry.get("arrow_rain"), 1, new Vec3(30, 0, 30), 2, 3, 40, 10, 0, 0);
        log = cast("arrow_rain", "tick 60", "screen");
        assertTrue(HostFixture.logged(log, "ArrowRainPacket"), log.toString());
        assertTrue(under.m_21223_() < 20.0F, log.toString());
        assertFalse(carol.m_6084_(), log.toString());
        carol.m_146870_();
    }

    @Test
    void bardWaveHitsAndMusicalTunnelCarriesThroughAWallOnly() throws Exception {
        LivingEntity target = zombie(0.5, 5);
        List<String> log = cast("symphonic_wave", "tick 40", "screen");
        assertTrue(HostFixture.logged(log, "BardSpellEffectPacket"), log.toString());
        assertTrue(target.m_21223_() < 20.0F, log.toString());

        // Facing open ground, the tunnel finds no wall to carry through and refuses with no_exit.
        HostFixture.run("look 0.5 0 2");
        log = cast("musical_tunnel", "tick 20");
        assertTrue(HostFixture.logged(log, "musical_tunnel.no_exit"), log.toString());

        Host h = HostFixture.host();
        h.player.m_6034_(0.5, 0.0, 1.2);
        // Builds a two-block stone wall at z 2, looks through it from z 1.2, and casts; the player
        // must end past z 3, and the wall is removed afterwards.
        log = HostFixture.run("place stone 0 0 2 0 1 2", "look 0.5 1.2 3", "key R", "tick 40", "screen", "place air 0 0 2 0 1 2");
        assertTrue(HostFixture.logged(log, "BardSpellEffectPacket"), log.toString());
        assertTrue(h.player.m_20189_() > 3.0, h.player.m_20189_() + " " + log);
    }

    @Test
    void steelWebNeedsTwoPlantedDaggersFromTheFan() throws Exception {
        HostFixture.run("give minecraft:iron_sword");
        LivingEntity target = zombie(0.5, 5);
        // Without daggers planted by the fan, steel_web is refused.
        List<String> log = cast("steel_web", "tick 5");
        assertTrue(HostFixture.logged(log, "steel_web.no_daggers"), log.toString());

        cast("dagger_fan", "tick 30");
        float afterFan = target.m_21223_();
        assertTrue(afterFan < 20.0F);
        // Casts steel_web once the fan's daggers are planted, then presses R again after the
        // screen, and the target must lose more health than after the fan.
        log = cast("steel_web", "tick 45", "screen", "key R", "tick 20");
        assertTrue(target.m_21223_() < afterFan, log.toString());
    }

    @Test
    void poisoningAPlayerOpensTheFoodChoiceAndTheChosenBreadPoisonsWhoEatsIt() throws Exception {
        HostFixture.run("join Alice 0.5 0 2.5", "give bread 3 Alice", "look 0.5 1.5 2.5");
        poisonTheShownBread();
        List<String> log = HostFixture.run("use Alice", "tick 40");
        ServerPlayer alice = HostFixture.host().server.m_6846_().m_11255_("Alice");
        assertTrue(alice.m_21023_(MobEffects.f_19614_), log.toString());
        alice.m_146870_();
    }

    @Test
    void poisoningAChestPoisonsTheBreadThatBobTakesOutAndEats() throws Exception {
        HostFixture.run("place chest 0 0 -3", "put 0 0 -3 bread 3", "look 0.5 0.5 -2.5");
        poisonTheShownBread();
        List<String> log = HostFixture.run("join Bob 1.5 0 -4.5", "open 0 0 -3 Bob", "take 0 Bob", "close Bob", "use Bob", "tick 40",
                "place air 0 0 -3");
        ServerPlayer bob = HostFixture.host().server.m_6846_().m_11255_("Bob");
        assertTrue(bob.m_21023_(MobEffects.f_19614_), log.toString());
        bob.m_146870_();
    }

    /** Casts poisoning at what Dev looks at, then clicks the bread the food-choice screen shows. */
    private static void poisonTheShownBread() throws Exception {
        HostFixture.run("tick 600"); // the other poisoning test's cast cools down 600 ticks
        List<String> log = cast("poisoning", "tick 25", "screen");
        assertTrue(HostFixture.host().mc.f_91080_ instanceof PoisonFoodChoiceScreen, log.toString());
        // Takes the first drawn item's position from the log, matched as "(x,y)", and clicks 8
        // pixels right and down to land inside the item.
        String entry = log.stream().filter(l -> l.startsWith("[draw] item")).findFirst().orElse("");
        Matcher m = Pattern.compile("\\((\\d+),(\\d+)\\)").matcher(entry);
        assertTrue(m.find(), log.toString());
        log = HostFixture.run("click " + (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 8), "tick 2");
        // The click must send the choice to the server and add a poison dose to the bread.
        assertTrue(HostFixture.logged(log, "client -> server PoisonFoodChoicePacket"), log.toString());
        assertTrue(HostFixture.logged(log, "poisoning.dose_added"), log.toString());
    }

    @Test
    void disguiseWithoutTheCompanionModIsRefused() throws Exception {
        List<String> log = cast("disguise", "tick 5");
        assertTrue(HostFixture.logged(log, "cast.disguise_needs_leveling"), log.toString());
    }

    @Test
    void shadowCloakDrainsFoodAndBreaksWhenTheCasterStrikes() throws Exception {
        Host h = HostFixture.host();
        HostFixture.run("give minecraft:iron_sword");
        zombie(0.5, 5);
        List<String> log = cast("shadow_cloak", "tick 25", "screen");
        assertTrue(InvisibilityStateManager.isInvisible(h.player.m_20148_()), log.toString());
        int food = h.player.m_36324_().m_38702_();
        // Over 410 more ticks of invisibility exactly one food point is drained.
        HostFixture.run("tick 410");
        assertEquals(food - 1, h.player.m_36324_().m_38702_());
        // Striking with thread_blade breaks the cloak, logging the attacked reason.
        log = cast("thread_blade", "tick 20");
        assertTrue(HostFixture.logged(log, "shadow_cloak.break.attacked"), log.toString());
        assertFalse(InvisibilityStateManager.isInvisible(h.player.m_20148_()));
    }

    @Test
    void lacerationStaccatoAndShadowRushLandEveryBlowThoughTheyFollowWithinTheHurtCooldown() throws Exception {
        zombie(0.5, 3);
        List<String> log = cast("laceration", "tick 60");
        // Six hits of 1.8 within 60 ticks show that each blow landed although they follow inside
        // the target's hurt cooldown.
        assertEquals(6, log.stream().filter(l -> l.contains("[damage] entity.minecraft.zombie took 1.8")).count(), log.toString());
        // Clears the field between spells so each damage count only sees the fresh zombie.
        clearField();
        zombie(0.5, 4);
        log = cast("staccato", "tick 60");
        assertEquals(3, log.stream().filter(l -> l.contains("[damage] entity.minecraft.zombie took 2.3")).count(), log.toString());
        clearField();
        // Two summoned strikers, one strike interval apart.
        zombie(0.5, 4);
        log = cast("shadow_rush", "tick 60");
        assertEquals(2, log.stream().filter(l -> l.contains("[damage] entity.minecraft.zombie took 5.0")).count(), log.toString());
    }
}

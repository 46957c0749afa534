/*
 * Drives the shared HostFixture host with scripted command lines ("look", "key R", "tick N",
 * "screen") and checks the log lines it returns and the health and position of entities. Each test
 * starts on a cleared field, places zombies, learns a spell into slot 0 at a given level and
 * presses R. Zombies begin at 20 health, so a value below 20 means a hit landed.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.entity.SoulRipEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Adventurer, necromancer, paladin and knight spells cast from the bar key (R = slot 1) on summoned zombies. */
class AdventurerNecroPaladinKnightTest {

    /**
     * Clearing before each test keeps entities from an earlier test out of this one's spawn and
     * damage counts.
     */
    @BeforeEach
    void clearField() throws Exception {
        HostFixture.clearField();
    }

    private static LivingEntity zombie(double x, double z) throws Exception {
        return HostFixture.zombie(x, z);
    }

    /**
     * Learns the spell into slot 0, then puts "key R" ahead of the given lines so the cast happens
     * before any ticks; for example, cast("x", 1, "tick 40") runs ["key R", "tick 40"].
     */
    private static List<String> cast(String spellId, int level, String... after) throws Exception {
        HostFixture.learnAndEquip(spellId, level, 0);
        String[] lines = new String[after.length + 1];
        lines[0] = "key R";
        System.arraycopy(after, 0, lines, 1, after.length);
        return HostFixture.run(lines);
    }

    /**
     * Counts matching log lines, for checks where the number of spawns or hits matters and not
     * just whether one appeared.
     */
    private static long count(List<String> log, String part) {
        return log.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void machitexchTurretIsPlantedAndItsBoltsHitTheZombie() throws Exception {
        LivingEntity target = zombie(0.5, 5);
        List<String> log = cast("machitexch_turret", 1, "tick 120", "screen");
        // The trailing " #" keeps this check from matching the machitexch_turret_bolt spawn line,
        // which shares the prefix.
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:machitexch_turret #"), log.toString());
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:machitexch_turret_bolt"), log.toString());
        assertTrue(target.m_21223_() < 20.0F, log.toString());
    }

    @Test
    void runicTrapWaitsArmedUntilAZombieStepsOnIt() throws Exception {
        // Aims at the point 5 blocks ahead before casting, so the trap is placed away from the
        // caster.
        HostFixture.run("look 0.5 0 5");
        List<String> log = cast("runic_trap", 1, "tick 40");
        assertEquals(1, count(log, "[spawn] aylelrpgspells:runic_trap"), log.toString());
        assertFalse(HostFixture.logged(log, "[damage]"), log.toString());
        // Finds the trap by its simple class name inside a box around the origin; get(0) throws if
        // no trap was spawned.
        Entity trap = HostFixture.host().level.m_6249_(null, new AABB(-8, -2, -8, 8, 4, 12),
                e -> e.getClass().getSimpleName().equals("RunicTrapEntity")).get(0);
        // The zombie is placed at the trap's own x and z so that it stands on the trap.
        LivingEntity victim = zombie(trap.m_20185_(), trap.m_20189_());
        log = HostFixture.run("tick 10", "screen");
        assertTrue(victim.m_21223_() < 20.0F, log.toString());
        assertTrue(HostFixture.logged(log, "+aylelrpgspells:imprisoned"), log.toString());
    }

    @Test
    void deathSkullsCircleTheCasterAndEachRecastLaunchesOneThatBurstsOnTheZombie() throws Exception {
        LivingEntity target = zombie(0.5, 5);
        List<String> log = cast("death_skulls", 1, "tick 30");
        // The space after death_skull stops the count from also matching longer ids that begin
        // with death_skull.
        assertEquals(3, count(log, "[spawn] aylelrpgspells:death_skull "), log.toString());
        assertFalse(HostFixture.logged(log, "[damage]"), log.toString());
        log = HostFixture.run("key R", "tick 20", "screen");
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:soul_explosion"), log.toString());
        assertTrue(target.m_21223_() < 20.0F, log.toString());
    }

    @Test
    void soulRipFillsThePoolAndAFullPoolSummonsAChainedSoulThatFights() throws Exception {
        Host h = HostFixture.host();
        zombie(0.5, 5);
        // Starts the caster with 9 souls so that this single cast reaches a full pool, as the
        // chained_soul spawn and the reset to 0 below show.
        SoulRipEntity.addSouls(h.player, 9);
        List<String> log = cast("soul_rip", 1, "tick 80", "screen");
        assertTrue(HostFixture.logged(log, "SyncSpellSlotCounterPacket"), log.toString());
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:chained_soul"), log.toString());
        assertEquals(0, SoulRipEntity.getSouls(h.player));
        // The soul joins the fight on the caster's next hit.
        log = HostFixture.run("tick 200", "key R", "tick 100");
        assertTrue(HostFixture.logged(log, "from entity.aylelrpgspells.chained_soul"), log.toString());
    }

    @Test
    void holyHammerZoneWidensAtLevel20AndItsWaveHealsTheCasterInside() throws Exception {
        Host h = HostFixture.host();
        // Facing +z, the hammer lands 3.2 to 3.4 blocks ahead: the caster and a zombie 3 blocks to its side
        // are outside the 2.5 base zone but inside the 3.5 wide one.
        LivingEntity near = zombie(0.5, 4.5);
        LivingEntity side = zombie(3.5, 3.7);
        HostFixture.learnAndEquip("holy_hammer", 1, 0);
        HostFixture.run("look 0.5 1 4.5");
        // Food under 18 so no natural regeneration blurs the heal.
        h.player.m_36324_().m_38705_(10);
        // Health starts at 10 so the level-20 cast below can show a heal above 10, while the
        // level-1 cast must leave it at exactly 10.
        h.player.m_21153_(10.0F);
        List<String> log = HostFixture.run("key R", "tick 40", "screen");
        assertTrue(near.m_21223_() < 20.0F, log.toString());
        assertEquals(20.0F, side.m_21223_(), log.toString());
        assertEquals(10.0F, h.player.m_21223_(), log.toString());

        // Lets 500 ticks pass after the first cast before the spell is relearned at level 20 and
        // cast again.
        HostFixture.run("tick 500");
        HostFixture.learnAndEquip("holy_hammer", 20, 0);
        h.player.m_36324_().m_38705_(10);
        log = HostFixture.run("key R", "tick 40");
        assertTrue(side.m_21223_() < 20.0F, log.toString());
        assertTrue(h.player.m_21223_() > 10.0F, log.toString());
    }

    @Test
    void sacredLightHealsTheHurtCasterAndHealsHalfAgainMoreUnderThirtyPercentFromLevel20() throws Exception {
        Host h = HostFixture.host();
        HostFixture.run("look 0.5 1 20");
        HostFixture.learnAndEquip("sacred_light", 1, 0);
        h.player.m_36324_().m_38705_(10);
        h.player.m_21153_(4.0F);
        List<String> log = HostFixture.run("key R", "tick 30", "screen");
        // At level 1 the heal is 10, so health goes from 4 to 14.
        assertEquals(14.0F, h.player.m_21223_(), 0.01F, log.toString());
        assertTrue(HostFixture.logged(log, "PaladinSpellEffectPacket"), log.toString());

        HostFixture.run("tick 130");
        HostFixture.learnAndEquip("sacred_light", 20, 0);
        h.player.m_36324_().m_38705_(10);
        // 2 out of 20 is 10 % health, under the 30 % threshold that adds the extra half.
        h.player.m_21153_(2.0F);
        log = HostFixture.run("key R", "tick 30");
        // Level 20 heals 10 + 19 x 0.1 = 11.9, times 1.5 under 30 % health.
        assertEquals(2.0F + 17.85F, h.player.m_21223_(), 0.01F, log.toString());
    }

    @Test
    void consecrationPulsesOnTheZombieAndItsGroundEffectDraws() throws Exception {
        LivingEntity target = zombie(0.5, 1.5);
        List<String> log = cast("consecration", 1, "tick 30", "screen");
        assertTrue(HostFixture.logged(log, "PaladinSpellEffectPacket"), log.toString());
        assertTrue(target.m_21223_() < 20.0F, log.toString());
    }

    @Test
    void knightLanceChargeHeldThenReleasedDashesIntoTheZombie() throws Exception {
        Host h = HostFixture.host();
        LivingEntity target = zombie(0.5, 6);
        HostFixture.learnAndEquip("knight_lance_charge", 1, 0);
        List<String> log = HostFixture.run("key R hold", "tick 30", "screen");
        assertTrue(HostFixture.logged(log, "KnightSpellEffectPacket"), log.toString());
        // While R is held, the player stays at the start z of 0.5.
        assertEquals(0.5, h.player.m_20189_(), 0.01, log.toString());
        log = HostFixture.run("key R release", "tick 20", "screen");
        // After release, the dash has carried the player more than 3 blocks forward toward the
        // zombie at z = 6.
        assertTrue(h.player.m_20189_() > 3.0, log.toString());
        assertTrue(target.m_21223_() < 20.0F, log.toString());
    }

    @Test
    void knightLanceAndWhipFlurryLandEveryHitThoughTheyFollowWithinTheHurtCooldown() throws Exception {
        // Lance hits at ticks 7, 14 and 22; whip strikes 7 ticks apart.
        zombie(0.5, 4);
        List<String> log = cast("knight_lance", 1, "tick 60");
        assertEquals(3, count(log, "[damage] entity.minecraft.zombie took 3.5"), log.toString());
        // Called here as well, because this test casts two spells and each needs its own zombie
        // and its own damage count.
        clearField();
        zombie(0.5, 3);
        log = cast("whip_flurry", 1, "tick 40");
        assertEquals(3, count(log, "[damage] entity.minecraft.zombie took 2.6"), log.toString());
    }
}

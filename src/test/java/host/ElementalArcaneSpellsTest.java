/*
 * Summons zombies a few blocks south of Dev, teaches and equips one spell in bar slot 0 through
 * HostFixture, aims at the target and presses the bar key R. It then ticks the server and checks
 * the lines the host logged: spawns, damage, effects gained or lost, and packets between server
 * and client. Most tests go through cast, which puts the aim and the key press ahead of the ticks
 * it is given. Where exact numbers matter, count tallies matching lines. After each test,
 * clearZombies removes the zombies and moves Dev back so the next test starts on an empty field.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.entity.ConductedSnowballProjectile;
import com.calnotia.aylelrpgspells.entity.FrostFloeEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

/** Frost/snow, earth, air/lightning and arcane spells, cast from the bar key R on summoned zombies. */
class ElementalArcaneSpellsTest {

    /**
     * Runs after each test, and the missiles test also calls it between its two halves; the
     * closing one-tick step lets the removals and the move take effect before the next commands.
     */
    @AfterEach
    void clearZombies() throws Exception {
        for (Entity e : HostFixture.host().level.entityList()) if (e instanceof Zombie) e.m_146870_();
        HostFixture.host().player.m_6034_(0.5, 0.0, 0.5);
        HostFixture.run("tick 1");
    }

    /**
     * Learns the spell at the given level into bar slot 0, then runs the aim, the key press and
     * the extra lines as one batch, so the returned log covers the cast and all that follows it;
     * cast("frost_bolt", 1, "tick 40", "screen") runs look 0 1 8, key R, tick 40, screen.
     */
    private static List<String> cast(String spell, int level, String... after) throws Exception {
        HostFixture.learnAndEquip(spell, level, 0);
        String[] lines = new String[after.length + 2];
        // Aims at x 0, z 8, one block up, where most tests summon their zombie; the frost path and
        // time stasis zombies stand nearer on the same line.
        lines[0] = "look 0 1 8";
        lines[1] = "key R";
        System.arraycopy(after, 0, lines, 2, after.length);
        return HostFixture.run(lines);
    }

    /**
     * Counts the log lines that contain the part, for checks that need exact numbers where
     * HostFixture.logged only says whether any line matched.
     */
    private static long count(List<String> log, String part) {
        return log.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void frostBoltFliesHitsSlowsAndItsEffectsRunOnTheClient() throws Exception {
        HostFixture.run("summon zombie 0 0 8");
        List<String> log = cast("frost_bolt", 1, "tick 40", "screen");
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:frost_bolt"));
        assertTrue(HostFixture.logged(log, "[damage] entity.minecraft.zombie took"));
        // A leading plus marks an effect being gained; the stasis test looks for the minus form
        // when stun ends.
        assertTrue(HostFixture.logged(log, "+minecraft:slowness"));
        assertTrue(HostFixture.logged(log, "server -> client FrostSpellEffectPacket"));
    }

    @Test
    void frostPathWaveRootsNearbyFoesAndItsFloeBreaksAfterTheGlide() throws Exception {
        HostFixture.run("summon zombie 0 0 3");
        List<String> log = cast("frost_path", 1, "tick 25");
        assertTrue(HostFixture.logged(log, "+aylelrpgspells:imprisoned"));
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:frost_floe"));
        // The glide packet drives the client's player along the cast heading (south, +z).
        assertTrue(HostFixture.host().mc.f_91074_.m_20184_().f_82481_ > 0.1);
        HostFixture.run("tick 30");
        assertTrue(HostFixture.host().level.entityList().stream().noneMatch(e -> e instanceof FrostFloeEntity));
        // The client moved Dev and reported the place: the glide carried him about 8 blocks, from z 0.5.
        assertEquals(8.5, HostFixture.host().player.m_20189_(), 0.5);
    }

    @Test
    void conductedSnowballsLaunchOnTheirBeatAndHit() throws Exception {
        HostFixture.run("summon zombie 0 0 8");
        List<String> log = cast("snowball_conductor", 1, "tick 100");
        // Three spawns and three damage lines mean each conducted snowball launched and hit the
        // one zombie, and after 100 ticks none may be left in the world.
        assertEquals(3, count(log, "[spawn] aylelrpgspells:conducted_snowball"));
        assertEquals(3, count(log, "[damage] entity.minecraft.zombie"));
        assertTrue(HostFixture.host().level.entityList().stream().noneMatch(e -> e instanceof ConductedSnowballProjectile));
    }

    @Test
    void rollingSnowballOrbitsThenRunsDownItsTargetOnTheSecondPress() throws Exception {
        HostFixture.run("summon zombie 0 0 8");
        List<String> log = cast("rolling_snowball", 1, "tick 40");
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:rolling_snowball"));
        // Forty ticks after the first press the ball exists but has dealt no damage; the second
        // press sends it at the zombie, which must take exactly one hit.
        assertFalse(HostFixture.logged(log, "[damage]"));
        log = HostFixture.run("key R", "tick 40");
        assertEquals(1, count(log, "[damage] entity.minecraft.zombie"));
    }

    @Test
    void earthRiftAtTheWallMilestoneHitsAndRaisesWallsThatCrumble() throws Exception {
        HostFixture.run("summon zombie 0 0 5");
        // Level 20 is the wall milestone named in the test; at least eight wall entities are
        // expected, and 400 ticks later none of the earth wall type may remain.
        List<String> log = cast("earth_rift", 20, "tick 20");
        assertTrue(HostFixture.logged(log, "server -> client ElementalSpellEffectPacket"));
        assertTrue(HostFixture.logged(log, "[damage] entity.minecraft.zombie"));
        assertTrue(count(log, "[spawn] aylelrpgspells:earth_wall") >= 8);
        HostFixture.run("tick 400");
        assertTrue(HostFixture.host().level.entityList().stream()
                .noneMatch(e -> e.m_6095_() == com.calnotia.aylelrpgspells.entity.ModEntities.EARTH_WALL.get()));
    }

    @Test
    void chainLightningJumpsToASecondFoe() throws Exception {
        // The second zombie stands about 2.2 blocks from the first (dx 2, dz 1); the check passes
        // only if every zombie ends below its maximum health, so the jump must have reached it.
        HostFixture.run("summon zombie 0 0 8", "summon zombie 2 0 9");
        List<String> log = cast("chain_lightning", 1, "tick 40", "screen");
        assertTrue(HostFixture.logged(log, "server -> client ElementalSpellEffectPacket"));
        assertTrue(HostFixture.host().level.entityList().stream().filter(e -> e instanceof Zombie)
                .allMatch(z -> ((LivingEntity) z).m_21223_() < ((LivingEntity) z).m_21233_()));
    }

    @Test
    void targetedSpellWithoutAFoeIsRefusedAndCostsNothing() throws Exception {
        // No zombie is summoned, so the lightning cast finds no target; food holds the hunger
        // value from before the press.
        HostFixture.learnAndEquip("lightning", 1, 0);
        int food = HostFixture.host().player.m_36324_().m_38702_();
        List<String> log = HostFixture.run("look 0 1 8", "key R", "tick 20");
        assertTrue(HostFixture.logged(log, "[actionbar] to Dev: message.aylelrpgspells.cast.no_target[spell.aylelrpgspells.lightning.name]"));
        // No SpellCastStatePacket means the cast never started, and the unchanged hunger shows
        // nothing was charged.
        assertFalse(HostFixture.logged(log, "SpellCastStatePacket"));
        assertEquals(food, HostFixture.host().player.m_36324_().m_38702_());
    }

    @Test
    void timeStasisFreezesThenReleasesAShareOfTheDamageTakenMeanwhile() throws Exception {
        HostFixture.run("summon zombie 0 0 4");
        List<String> log = cast("time_stasis", 1, "tick 25");
        assertTrue(HostFixture.logged(log, "+aylelrpgspells:stun"));
        LivingEntity zombie = (LivingEntity) HostFixture.host().level.entityList().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        zombie.m_6469_(zombie.m_269291_().m_269264_(), 10.0F);
        log = HostFixture.run("tick 60", "screen");
        assertTrue(HostFixture.logged(log, "-aylelrpgspells:stun"));
        // 40 % of the 10 banked comes back when the stasis breaks.
        assertTrue(HostFixture.logged(log, "took 4.0"));
    }

    @Test
    void arcaneMissilesAndSingularityLandEveryScheduledHitThoughTheyFollowWithinTheHurtCooldown() throws Exception {
        // Missiles 8 ticks apart (channel 50): all 5 land.
        HostFixture.run("summon zombie 0 0 8");
        List<String> log = cast("arcane_missiles", 1, "tick 100");
        assertEquals(5, count(log, "[damage] entity.minecraft.zombie took 1.8"), log.toString());
        clearZombies();
        // Hold 60, 6 tick hits 10 ticks apart: the one due at age 60 lands, then the slam at full strength.
        HostFixture.run("summon zombie 0 0 8");
        // Only damage lines are kept, so index 6 is the seventh and last one: six ticks of 1.0,
        // then the 8.0 slam.
        log = cast("singularity", 1, "tick 100").stream().filter(l -> l.startsWith("[damage]")).toList();
        assertEquals(7, log.size(), log.toString());
        assertEquals(6, count(log, "took 1.0"), log.toString());
        assertTrue(log.get(6).contains("took 8.0"), log.toString());
    }
}

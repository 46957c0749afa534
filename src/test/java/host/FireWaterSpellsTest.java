/*
 * Covers the fire and water spells. Each test teaches a spell through HostFixture, summons zombies
 * with zombie, aims, presses the bar key R and ticks the server. It then checks the log, the
 * zombies' health and position, the managers' state and, through drawnBatches, whether client
 * renderers drew anything. spells reads Dev's spell data for cooldown checks. clearWorld undoes
 * what a test leaves behind: a held key, summoned entities, Dev's position, cooldowns and hunger.
 * Several checks compare health against 20, the zombies' full health at summoning.
 */
package host;

import static host.HostFixture.host;
import static host.HostFixture.logged;
import static host.HostFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.ChanneledSpellManager;
import com.calnotia.aylelrpgspells.handler.DelugeRainManager;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Job 5, fire and water families: each cast from the bar key, its entity or manager at work on zombies, its client effects drawn. */
class FireWaterSpellsTest {

    /**
     * Returns Dev's spell data from the server player's capability, or null when the capability is
     * absent.
     */
    private static PlayerSpellData spells() throws Exception {
        return host().player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    private static LivingEntity zombie(String at) throws Exception {
        // Takes the zombie's spawn line and parses the number after the hash up to the next space,
        // for example 42 from a line starting [spawn] minecraft:zombie #42 followed by a space,
        // then fetches that entity from the server level; orElseThrow fails the test when no spawn
        // was logged.
        String line = run("summon zombie " + at).stream().filter(l -> l.startsWith("[spawn] minecraft:zombie #")).findFirst().orElseThrow();
        return (LivingEntity) host().level.m_6815_(Integer.parseInt(line.split("#")[1].split(" ")[0]));
    }

    /** Render batches the mod's renderers and world effects ended while drawing one frame. */
    private static int drawnBatches() throws Exception {
        // Reads the ended-batch counter before and after a single frame, so the difference counts
        // only that frame; a positive result is how the tests detect that a renderer ran.
        int before = host().mc.m_91269_().m_110104_().batchesEnded;
        host().frame(false);
        return host().mc.m_91269_().m_110104_().batchesEnded - before;
    }

    @AfterEach
    void clearWorld() throws Exception {
        ServerPlayer p = host().player;
        // Releases R first so a held channel such as the torrent does not run on into the next
        // test.
        run("key R release");
        // Removes each non-player entity within 200 blocks of Dev's block, which also reaches
        // entities that travelled beyond HostFixture.clearField's fixed 64-block box around the
        // origin.
        for (Entity e : host().level.m_6249_(p, new AABB(p.m_20183_()).m_82400_(200), e -> !(e instanceof Player))) e.m_146870_();
        p.m_6034_(0.5, 0, 0.5);
        // Cooldowns are cleared and hunger refilled to 20 because the deluge test drains hunger
        // and spells leave cooldowns that would block the next cast.
        spells().clearCooldowns();
        p.m_36324_().m_38705_(20);
    }

    @Test
    void bigFireballHitsItsTargetSplashesHalfInsideItsSphereAndBurnsBoth() throws Exception {
        HostFixture.learnAndEquip("big_fireball", 10, 0);
        // near stands 1.5 blocks from the target, inside the splash sphere; outside is at dx 2.5,
        // dz 2.5, about 3.5 blocks away, inside the splash box but beyond the sphere.
        LivingEntity target = zombie("0 0 8"), near = zombie("1.5 0 8"), outside = zombie("2.5 0 10.5");
        // The expected direct damage comes from the registry, so the test follows the spell's own
        // numbers; the splash is checked at half of it.
        double direct = SpellRegistry.get("big_fireball").getStandaloneDamage(10);
        // 39 ticks is one short of the 2-second cast at 20 ticks a second, so no fireball may
        // exist yet; 12 more ticks let it launch and reach the zombie 8 blocks away.
        List<String> log = run("look 0 1 8", "key R", "tick 39");
        assertFalse(logged(log, "[spawn] aylelrpgspells:fireball_projectile"), "2 s of cast time");
        log = run("tick 12", "screen");
        assertTrue(logged(log, "[spawn] aylelrpgspells:fireball_projectile"), log.toString());
        // Locale.ROOT keeps the decimal separator a dot whatever the machine's locale, so the text
        // matches the log.
        assertTrue(logged(log, String.format(Locale.ROOT, "took %.1f indirectMagic from Dev", direct)), log.toString());
        assertTrue(logged(log, String.format(Locale.ROOT, "took %.1f indirectMagic from Dev", direct / 2)), "50 % splash: " + log);
        assertTrue(logged(log, "server -> client SpellImpactPacket"));
        run("tick 30");
        // Losing at least half a point beyond the hit within 30 ticks shows that burning took
        // hold.
        assertTrue(target.m_21223_() < 20 - direct - 0.5, "the burn milestone sets the target on fire");
        assertTrue(near.m_21223_() < 20 - direct / 2 - 0.5, "and the splashed one");
        assertEquals(20.0F, outside.m_21223_(), "inside the splash box but out of its sphere");
    }

    @Test
    void delugeRainsOnEveryMobAroundTheCasterUntilTheHungerRunsOutThenCoolsDown() throws Exception {
        HostFixture.learnAndEquip("deluge", 1, 0);
        ServerPlayer p = host().player;
        // behind stands about 7.8 blocks away on the far side of Dev, so its hit shows the rain
        // strikes all around and not just ahead.
        LivingEntity front = zombie("0 0 8"), behind = zombie("-6 0 -5");
        // With hunger at 2 the rain runs out of food within the test; the no_hunger message
        // appears during the last 60 ticks.
        p.m_36324_().m_38705_(2);
        List<String> log = run("look 0 1 8", "key R", "tick 61");
        assertTrue(logged(log, "server -> client DelugeRainStatePacket"), log.toString());
        assertTrue(DelugeRainManager.isRaining(p.m_20148_()));
        run("tick 40", "screen");
        assertTrue(front.m_21223_() < 20 && behind.m_21223_() < 20, "each pulse strikes every mob in the radius");
        assertTrue(host().mc.f_91073_.m_46722_(1.0F) > 0, "the client makes it rain around the caster");
        log = run("tick 60");
        assertTrue(logged(log, "message.aylelrpgspells.cast.no_hunger[spell.aylelrpgspells.deluge.name]"), log.toString());
        assertFalse(DelugeRainManager.isRaining(p.m_20148_()));
        // Expiry minus the current game time should be about 3600 ticks, with 60 ticks of slack
        // for when in the last window the rain stopped.
        assertEquals(3600, spells().getCooldownExpiry("deluge") - host().level.m_46467_(), 60, "the cooldown starts when the rain stops");
        float health = front.m_21223_();
        run("tick 40");
        // Unchanged health over 40 more ticks shows no pulse lands after the rain has ended.
        assertEquals(health, front.m_21223_());
    }

    @Test
    void waterBubbleLiftsAndDrownsItsPrisonerInStrikesThenBurstsOnTheOthers() throws Exception {
        HostFixture.learnAndEquip("water_bubble", 10, 0);
        LivingEntity prisoner = zombie("0 0 8"), bystander = zombie("1.2 0 8");
        run("look 0 1 8", "key R", "tick 60", "screen");
        assertTrue(prisoner.m_21023_(ModMobEffects.IMPRISONED.get()));
        // A height above 0.9 shows the bubble lifted the prisoner off the ground at y 0; once
        // released it must fall back below 0.1 within 20 ticks.
        assertTrue(prisoner.m_20186_() > 0.9, "held one block up: " + prisoner.m_20186_());
        List<String> log = run("tick 40");
        assertFalse(prisoner.m_21023_(ModMobEffects.IMPRISONED.get()), "released at the end");
        // the spell's damage spread over 40 ticks / 10 = 4 drowning strikes, the first on impact
        assertEquals(20 - WaterBubbleSpellDefinition.INSTANCE.getStandaloneDamage(10), prisoner.m_21223_(), 0.01);
        assertTrue(bystander.m_21223_() < 20, "the level-10 burst hits the mob beside it: " + log);
        run("tick 20");
        assertTrue(prisoner.m_20186_() < 0.1, "falls back once released");
    }

    @Test
    void tsunamiWaveSweepsOnlyTheMobsInsideItsArcAhead() throws Exception {
        HostFixture.learnAndEquip("tsunami", 1, 0);
        // Angles from Dev at x 0.5, z 0.5 facing +z: ahead is dx 1.5, dz 6.5, about 13 degrees;
        // aside is dx 6, dz 2.8, about 65 degrees, past the 50 degrees each side of a 100-degree
        // arc; behind is at z -5.
        LivingEntity ahead = zombie("2 0 7"), aside = zombie("6.5 0 3.3"), behind = zombie("0 0 -5");
        List<String> log = run("look 0 1 8", "key R", "tick 52");
        assertTrue(logged(log, "[spawn] aylelrpgspells:tsunami_wave"), log.toString());
        assertTrue(drawnBatches() > 0, "TsunamiWaveRenderer draws the wave");
        run("tick 60");
        // ahead must be dead after 60 more ticks, not merely hurt.
        assertFalse(ahead.m_6084_(), "13 degrees off its axis");
        assertEquals(20.0F, aside.m_21223_(), "65 degrees off, out of its 100-degree arc");
        assertEquals(20.0F, behind.m_21223_());
    }

    @Test
    void torrentStopsByItselfAfterItsGraceWithoutATargetAndItsJetIsDrawn() throws Exception {
        HostFixture.learnAndEquip("torrent", 1, 0);
        java.util.UUID id = host().player.m_20148_();
        zombie("0 0 6");
        // key R hold keeps the key down so the torrent channels; within ten ticks the zombie 6
        // blocks ahead has been hit.
        List<String> log = run("look 0 1 6", "key R hold", "tick 10");
        assertTrue(logged(log, "entity.minecraft.zombie took"), log.toString());
        assertTrue(drawnBatches() > 0, "WaterTorrentJetRenderer draws the jet");
        // Facing -z loses the target: 30 ticks on, still inside the 40-tick grace, the channel
        // runs; after 15 more, 45 in all, it has stopped and the cooldown has begun.
        run("look 0 1 -6", "tick 30");
        assertTrue(ChanneledSpellManager.isChanneling(id), "2 s of grace to find a target again");
        run("tick 15");
        assertFalse(ChanneledSpellManager.isChanneling(id));
        assertTrue(spells().getCooldownExpiry("torrent") > host().level.m_46467_());
    }

    @Test
    void waterGeyserThrowsItsTargetUpAndWaterSpoutHoldsItInAWaterBall() throws Exception {
        HostFixture.learnAndEquip("water_geyser", 1, 0);
        LivingEntity thrown = zombie("0 0 8");
        run("look 0 1 8", "key R", "tick 21");
        assertTrue(drawnBatches() > 0, "the geyser column is drawn");
        double top = 0;
        // Samples the zombie's height every tick for 20 ticks and keeps the peak, because a single
        // reading could miss the top of the arc.
        for (int i = 0; i < 20; i++) {
            run("tick 1");
            top = Math.max(top, thrown.m_20186_());
        }
        assertTrue(top > 4 && top < 6, "launched about 5 blocks: " + top);
        // The drop from the peak must cost exactly 2.0 of fall damage within 40 ticks.
        assertTrue(logged(run("tick 40"), "entity.minecraft.zombie took 2.0 fall"));
        // Removed so the water spout half starts with a fresh zombie at the same spot.
        thrown.m_146870_();

        HostFixture.learnAndEquip("water_spout", 1, 0);
        LivingEntity held = zombie("0 0 8");
        float before = held.m_21223_();
        run("look 0 1 8", "key R", "tick 38");
        assertTrue(held.m_21223_() < before, "the jet hits");
        // Held at 0.6 while the ball lasts; 30 ticks later the ball has burst and the zombie is
        // back down.
        assertEquals(0.6, held.m_20186_(), 0.01, "spinning in the ball");
        assertTrue(drawnBatches() > 0, "the ball is drawn");
        run("tick 30");
        assertTrue(held.m_20186_() < 0.1, "dropped when the ball bursts");
    }
}

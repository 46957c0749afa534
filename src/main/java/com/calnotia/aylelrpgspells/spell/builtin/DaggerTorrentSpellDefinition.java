/*
 * Launches a volley when the cast completes. Foes in range and in sight are sorted nearest first,
 * each gets one homing dagger, and any remaining daggers fly untargeted in a ring around the
 * player. Shadow invisibility is then scheduled for after the daggers' flight, and the speed
 * milestone adds a speed bonus. Pressing the spell again while its effect is active marks the
 * player in the static SHADOW_EXIT set only for the duration of the base call, and
 * extraRecallFactor reads that mark to raise recall damage. With the fury milestone, onLaunchHit
 * adds a stack on each outbound hit.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.InvisibilityStateManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Torrent de dagues (Voleur, la nuée) : une nuée de dagues (10 par défaut), chacune
 * chassant un ennemi différent en vue, du plus proche au plus loin ; les dagues sans
 * cible rayonnent autour du joueur. Après le vol, le voleur passe en invisibilité
 * d'ombre. Palier 10 (furie) : chaque dague qui touche à l'aller ajoute une charge de
 * bonus de dégâts. Palier 20 : bonus de vitesse.
 */
public class DaggerTorrentSpellDefinition extends ThiefSpellDefinition {

    public static final DaggerTorrentSpellDefinition INSTANCE = new DaggerTorrentSpellDefinition();
    public static final String ID = "dagger_torrent";
    public static final String SHADOW_ID = "dagger_torrent_shadow";
    public static final String MILESTONE_SPEED = "speed";
    public static final String MILESTONE_FURY = "torrent_fury";

    /** Joueurs qui rappellent leurs dagues depuis l'invisibilité d'ombre : bonus de dégâts au retour. */
    private static final Set<UUID> SHADOW_EXIT = new HashSet<>();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.DAGGER_TORRENT_BOOK.get();
    }

    @Override
    protected int defaultCost() {
        return 40;
    }

    @Override
    protected int defaultCooldownTicks() {
        return 800; // 40 s
    }

    @Override
    public int getCastDurationTicks() {
        return 10;
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_thief_torrent";
    }

    @Override
    public double getDefaultBaseDamage() {
        return 7.59;
    }

    @Override
    public double getDefaultRatioPercent() {
        return 63.25;
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 5.06;
    }

    @Override
    public List<Map<String, Double>> getLegacyDefaultValueSets() {
        return List.of(
                Map.of("base_damage", 6.0, "ratio_percent", 50.0, "standalone_base_damage", 4.0),
                Map.of("base_damage", 6.9, "ratio_percent", 57.5, "standalone_base_damage", 4.6),
                Map.of("speed_bonus_percent", 10.0, "speed_duration_ticks", 60.0),
                Map.of("invisibility_ticks", 200.0)
        );
    }

    @Override
    public double getDefaultProjectileRange() {
        return 10.0;
    }

    @Override
    protected String milestone10() {
        return MILESTONE_FURY;
    }

    @Override
    protected String milestone20() {
        return MILESTONE_SPEED;
    }

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        entry.addProperty("daggers", 10);
        // Value in ticks; getInvisibilityTicks raises anything below 20 to 20.
        entry.addProperty("invisibility_ticks", 100); // 5 s
        entry.addProperty("shadow_exit_bonus_percent", 50.0);
        entry.addProperty("speed_bonus_percent", 20.0);
        entry.addProperty("speed_duration_ticks", 100);

        // Text-only entry written beside the fury keys; nothing in this class reads it.
        entry.addProperty("_comment_fury", "Palier 10 : chaque dague qui touche a l'aller donne +fury_percent_per_hit % de degats sur tous les coups du Voleur, fury_max_stacks fois au plus, pendant fury_duration_ticks.");
        entry.addProperty("fury_percent_per_hit", 2.0);
        entry.addProperty("fury_max_stacks", 10);
        entry.addProperty("fury_duration_ticks", 200);
    }

    public int getDaggers() {
        // Clamped to 1..16, and unlike the fan spell the count does not depend on spell level.
        return Math.max(1, Math.min(16, cfgInt("daggers", 10)));
    }

    public int getInvisibilityTicks() {
        return Math.max(20, cfgInt("invisibility_ticks", 100));
    }

    public double getShadowBonus() {
        return Math.max(0.0, cfg("shadow_exit_bonus_percent", 50.0));
    }

    public double getSpeedBonus() {
        return Math.max(0.0, cfg("speed_bonus_percent", 20.0));
    }

    public int getSpeedTicks() {
        return Math.max(1, cfgInt("speed_duration_ticks", 100));
    }

    public double getFuryPercentPerHit() {
        return Math.max(0.0, cfg("fury_percent_per_hit", 2.0));
    }

    public int getFuryMaxStacks() {
        return Math.max(1, cfgInt("fury_max_stacks", 10));
    }

    public int getFuryTicks() {
        return Math.max(20, cfgInt("fury_duration_ticks", 200));
    }

    @Override
    public void onLaunchHit(ServerPlayer owner, LivingEntity target, int spellLevel) {
        // Only the stack cap and the duration are passed here; addTorrentFury receives no per-hit
        // percent.
        if (hasMilestone(MILESTONE_FURY, spellLevel)) {
            ThiefSpellManager.addTorrentFury(owner, getFuryMaxStacks(), getFuryTicks());
        }
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_FURY.equals(effectId)) {
            // The arguments are the per-hit percent, the total at full stacks and the duration in
            // seconds; with the defaults these are 2, 2 x 10 = 20 and 200 / 20 = 10.
            return Component.m_237110_("spell.aylelrpgspells.dagger_torrent.milestone.torrent_fury",
                    fmt(getFuryPercentPerHit()),
                    fmt(getFuryPercentPerHit() * getFuryMaxStacks()),
                    fmt(getFuryTicks() / 20.0));
        }
        if (MILESTONE_SPEED.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.dagger_torrent.milestone.speed",
                    fmt(getSpeedBonus()),
                    fmt(getSpeedTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Order is dagger count, range, invisibility in seconds (100 ticks gives 5), then the
        // shadow exit bonus percent.
        return new Object[]{getDaggers(), fmt(getProjectileRange(spellLevel)),
                fmt(getInvisibilityTicks() / 20.0), fmt(getShadowBonus())};
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        double range = getProjectileRange(spellLevel);
        int n = getDaggers();
        // Every dagger starts 0.5 below the point returned by m_146892_.
        Vec3 start = player.m_146892_().m_82520_(0.0, -0.5, 0.0);
        List<LivingEntity> foes = new ArrayList<>();
        AABB zone = player.m_20191_().m_82400_(range);
        // The box is only a prefilter. The squared distance check against range squared is
        // measured from the player and makes the zone a sphere, and foes out of sight are excluded
        // before sorting.
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, zone)) {
            if (ThiefSpellManager.isFoe(player, e)
                    && e.m_20280_(player) <= range * range
                    && player.m_142582_(e)) {
                foes.add(e);
            }
        }
        // Une dague par ennemi, du plus proche au plus loin.
        foes.sort((first, second) -> Double.compare(first.m_20280_(player), second.m_20280_(player)));
        // Les chasseurs d'abord, dans l'ordre de proximité.
        int aimed = Math.min(n, foes.size());
        // aimed is the smaller of dagger count and foe count: with 10 daggers and 3 foes, the 3
        // nearest get one dagger each and 7 remain for the ring; with 15 foes, only the 10 nearest
        // are aimed at.
        for (int i = 0; i < aimed; i++) {
            LivingEntity foe = foes.get(i);
            // The direction points from start to the foe's box centre. The reach is range + 2.0
            // because the foe was picked by its distance to the player, not to start, so its
            // centre can lie slightly beyond range.
            launchDagger(player, spellLevel, start,
                    foe.m_20191_().m_82399_().m_82546_(start), foe, range + 2.0);
        }
        // Les dagues sans cible rayonnent en cercle autour du joueur, légèrement vers le bas.
        for (int i = aimed; i < n; i++) {
            // Ring slots keep a full 360 / n degree spacing, offset by the yaw converted to
            // radians. Untargeted daggers use indices from aimed onwards, so with 10 daggers and 3
            // aimed they take slots 3 to 9 at 36 degree steps.
            double a = 2.0 * Math.PI * i / n + player.m_146908_() * Math.PI / 180.0;
            // The -0.05 vertical part tilts each untargeted dagger slightly downward.
            launchDagger(player, spellLevel, start, new Vec3(-Math.sin(a), -0.05, Math.cos(a)),
                    null, range);
        }
        playThrowSound(player, 0.8f);
        // Invisibility is scheduled after the ticks a dagger needs to cover range, plus two. For
        // example, if getDaggerSpeed gave 2.0, range 10 would give ceil(5) + 2 = 7 ticks.
        ThiefSpellManager.scheduleShadow(player,
                (int) Math.ceil(range / getDaggerSpeed()) + 2, getInvisibilityTicks());
        // Palier 20 : bonus de vitesse.
        if (hasMilestone(MILESTONE_SPEED, spellLevel)) {
            // The configured percent is passed as a fraction, so 20 becomes 0.2.
            ThiefSpellManager.grantSpeed(player, getSpeedBonus() / 100.0, getSpeedTicks());
        }
        ThiefSpellManager.endIfDone(player, ID);
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // The shadow bonus applies only when the press comes while the player is invisible.
        boolean shadow = InvisibilityStateManager.isInvisible(player.m_20148_());
        if (shadow) {
            // The mark is set before the base class call, so extraRecallFactor sees it if that
            // call reaches it.
            SHADOW_EXIT.add(player.m_20148_());
            // Sortie de l'ombre : son et effet visuel pour les joueurs proches.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    ModSounds.THIEF_SHADOW_BURST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            // Players within 48 blocks in the same dimension receive the effect packet.
            PacketDistributor.TargetPoint tp = new PacketDistributor.TargetPoint(
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 48.0,
                    player.m_9236_().m_46472_());
            ModNetwork.CHANNEL.send(
                    PacketDistributor.NEAR.with(() -> tp),
                    new SpellCastEffectPacket(ID,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_()));
        }
        try {
            super.onPressWhileEffectActive(player, spellLevel);
        } finally {
            // Removal in finally clears the mark even if the base call throws, so a later press
            // outside the shadow never keeps the bonus.
            SHADOW_EXIT.remove(player.m_20148_());
        }
    }

    // ── Particules de lancement : poussière de mana bleue et violette ───────────────
    private static final DustParticleOptions MANA = new DustParticleOptions(
            new Vector3f(0.42f, 0.86f, 1.0f), 1.4f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(
            new Vector3f(0.62f, 0.46f, 1.0f), 1.2f);

    /** Anneau de poussière bleue/violette et éclats aléatoires au point de lancement. */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // 48 ring particles alternate blue and violet by even and odd index, moving outward at
        // 0.45 with a vertical speed between -0.075 and 0.175.
        for (int i = 0; i < 48; i++) {
            double a = 2.0 * Math.PI * i / 48.0;
            double up = (level.f_46441_.m_188500_() - 0.3) * 0.25;
            level.m_7106_(i % 2 == 0 ? MANA : VIOLET, x, y, z,
                    Math.cos(a) * 0.45, up, Math.sin(a) * 0.45);
        }
        // Twelve scattered particles get a horizontal speed in [-0.6, 0.6) and an upward speed in
        // [0, 0.6).
        for (int i = 0; i < 12; i++) {
            level.m_7106_(ParticleTypes.f_123797_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    level.f_46441_.m_188500_() * 0.6,
                    (level.f_46441_.m_188500_() - 0.5) * 1.2);
        }
        // One motionless particle marks the launch point itself.
        level.m_7106_(ParticleTypes.f_123747_, x, y, z, 0.0, 0.0, 0.0);
    }

    @Override
    protected double extraRecallFactor(ServerPlayer owner) {
        // Recall damage is multiplied by 1 + bonus / 100 only while the owner is marked, so the
        // default 50 gives 1.5; otherwise the factor stays 1.0.
        return SHADOW_EXIT.contains(owner.m_20148_()) ? 1.0 + getShadowBonus() / 100.0 : 1.0;
    }

    private DaggerTorrentSpellDefinition() {
    }
}

/*
 * Opens a bard tunnel along a path that MusicalTunnelPathFinder computes from the caster.
 * getCastBlockedMessage runs the search first and either returns the failure message or stores the
 * path for that player in PLANNED. onCastComplete then takes that stored path, or searches again
 * if none is stored, and passes it to BardSpellManager.openTunnel with a duration that depends on
 * the spell level. The config getters read the JSON entry and clamp each value into a fixed range,
 * and the milestones at levels 10 and 20 lengthen the opening and grant a shield at the exit.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.BardSpellManager;
import com.calnotia.aylelrpgspells.handler.MusicalTunnelPathFinder;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * - longer (10) : le Tunnel reste ouvert plus longtemps.
 * - exit_shield (20) : bouclier a la sortie du Tunnel.
 */
public class MusicalTunnelSpellDefinition extends BardSpellDefinition {

    /**
     * Single shared instance; the constructor is private, so no other copy can be built.
     */
    public static final MusicalTunnelSpellDefinition INSTANCE = new MusicalTunnelSpellDefinition();
    public static final String ID = "musical_tunnel";

    /**
     * These ids must equal the values written in getDefaultMilestones, because hasMilestone and
     * getMilestoneDescription look them up by string.
     */
    public static final String MILESTONE_LONGER = "longer";
    public static final String MILESTONE_EXIT_SHIELD = "exit_shield";

    // Le champ `passengers` du JSON.
    public static final String PASSENGERS_EVERYONE = "everyone";
    /**
     * getPassengers returns trimmed lower-case text, so a config value such as " Allies " comes
     * back as this constant.
     */
    public static final String PASSENGERS_ALLIES = "allies";
    public static final String PASSENGERS_CASTER = "caster";

    /**
     * Valeurs par defaut. aim_range = portee de la visee, max = longueur maxi
     * du tunnel, open_ticks = duree d'ouverture de base, longer_ticks = duree
     * avec le palier longer.
     */
    private static final double DEFAULT_AIM_RANGE = 24.0;
    /**
     * getMaxBlocks clamps this to 2..1024, so the default 256 sits well inside the range.
     */
    private static final int DEFAULT_MAX_BLOCKS = 256;
    /**
     * Durations are in ticks; the display code divides them by 20.0, which turns 120 into 6
     * seconds and 200 into 10 seconds.
     */
    private static final int DEFAULT_OPEN_TICKS = 120;
    private static final int DEFAULT_LONGER_TICKS = 200;

    /**
     * Le chemin trouve par {@code getCastBlockedMessage} est memorise ici pour
     * que {@code onCastComplete} ouvre ce chemin-la.
     */
    private static final Map<UUID, MusicalTunnelPathFinder.Path> PLANNED = new HashMap<>();

    private MusicalTunnelSpellDefinition() {}

    // --- Livre & defauts ---

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.MUSICAL_TUNNEL_BOOK.get();
    }

    @Override
    protected int defaultCost() {
        return 30;
    }

    @Override
    protected int defaultCooldownTicks() {
        return 600; // 30 s
    }

    @Override
    public int getCastDurationTicks() {
        return 10; // 0,5 s
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_bard_flute";
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here are the same keys the getters below read, each with the same
        // fallback value.
        entry.addProperty("aim_range_blocks", DEFAULT_AIM_RANGE);
        entry.addProperty("max_tunnel_blocks", DEFAULT_MAX_BLOCKS);
        entry.addProperty("open_duration_ticks", DEFAULT_OPEN_TICKS);
        entry.addProperty("longer_duration_ticks", DEFAULT_LONGER_TICKS);
        entry.addProperty("_comment_passengers",
                "everyone = toutes les cr\u00e9atures (d\u00e9faut), allies = le Barde, "
                        + "son groupe et leurs compagnons, caster = le Barde seul. "
                        + "Jamais un boss.");
        entry.addProperty("passengers", PASSENGERS_EVERYONE);
        entry.addProperty("_comment_blocked_dimensions",
                "Dimensions o\u00f9 le Tunnel est refus\u00e9, ex. [\"minecraft:the_end\"].");
        entry.add("blocked_dimensions", new JsonArray());
        // The values 10.0, 10.0 and 100 repeat the fallbacks in exitShieldAmount and
        // getExitShieldDurationTicks, so both places must change together.
        addShieldDefaults(entry, MILESTONE_EXIT_SHIELD, 10.0, 10.0, 100);
    }

    // --- Config ---

    /** Portee de visee, en blocs. */
    public double getAimRange() {
        // The configured range is clamped to 1..64 blocks; for example, 100 becomes 64 and 0.5
        // becomes 1.
        return Math.max(1.0, Math.min(64.0, cfg("aim_range_blocks", DEFAULT_AIM_RANGE)));
    }

    public int getMaxBlocks() {
        // The configured length is clamped to 2..1024 blocks; for example, 5000 becomes 1024 and 0
        // becomes 2.
        return Math.max(2, Math.min(1024, cfgInt("max_tunnel_blocks", DEFAULT_MAX_BLOCKS)));
    }

    public int getOpenTicks(int spellLevel) {
        // Once the spell level reaches the longer milestone, the longer key replaces the base key.
        // Either value is floored at 20 ticks, so a config of 5 still opens the tunnel for 20
        // ticks.
        return hasMilestone(MILESTONE_LONGER, spellLevel)
                ? Math.max(20, cfgInt("longer_duration_ticks", DEFAULT_LONGER_TICKS))
                : Math.max(20, cfgInt("open_duration_ticks", DEFAULT_OPEN_TICKS));
    }

    /** Qui peut traverser le Tunnel, en minuscules. */
    public String getPassengers() {
        String mode = JsonConfigManager.getSpellString(ID, "passengers", PASSENGERS_EVERYONE);
        // A missing value falls back to everyone, and any other text is only trimmed and
        // lower-cased, not checked against the three constants.
        return mode == null ? PASSENGERS_EVERYONE : mode.trim().toLowerCase(Locale.ROOT);
    }

    /** Dimensions refusees, identifiants de ressource en json. */
    public List<String> getBlockedDimensions() {
        return JsonConfigManager.getSpellStringList(ID, "blocked_dimensions");
    }

    /** Bouclier de sortie : base + ratio% de la mana max du Barde. */
    public double exitShieldAmount(Player bard, int spellLevel) {
        // The fallbacks are a base of 10 plus 10 percent, matching the defaults written by
        // addSpecificConfigDefaults.
        return shieldAmount(bard, spellLevel, MILESTONE_EXIT_SHIELD, 10.0, 10.0);
    }

    public int getExitShieldDurationTicks() {
        // The duration is floored at 1 tick; without a config value it is 100.
        return Math.max(1, cfgInt("exit_shield_duration_ticks", 100));
    }

    /** Donne le bouclier de sortie a la cible. */
    public void giveExitShield(ServerPlayer bard, LivingEntity target, int spellLevel) {
        // The amount is computed at the time of the call, so it reflects the bard's level and max
        // mana at the tunnel exit.
        giveShield(bard, target, exitShieldAmount(bard, spellLevel),
                getExitShieldDurationTicks(), false, 0, 0);
    }

    // --- Paliers ---

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // The keys are spell levels written as strings, and the values are the milestone ids
        // above.
        milestones.addProperty("10", MILESTONE_LONGER);
        milestones.addProperty("20", MILESTONE_EXIT_SHIELD);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONGER.equals(effectId)) {
            // This uses the same floor of 20 as getOpenTicks, so the text matches the real
            // duration; the default of 200 ticks shows as 10 seconds.
            return Component.m_237110_("spell.aylelrpgspells.musical_tunnel.milestone.longer",
                    fmt(Math.max(20, cfgInt("longer_duration_ticks", DEFAULT_LONGER_TICKS)) / 20.0));
        }
        if (MILESTONE_EXIT_SHIELD.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.musical_tunnel.milestone.exit_shield",
                    fmt(cfg("exit_shield_base", 10.0)),
                    fmt(cfg("exit_shield_max_mana_percent", 10.0)),
                    fmt(getExitShieldDurationTicks() / 20.0));
        }
        // Any other id goes to the parent class.
        return super.getMilestoneDescription(effectId);
    }

    // --- Fiche du grimoire & chips ---

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Only the second argument depends on the level, through getOpenTicks.
        return List.of(Component.m_237110_("spell.aylelrpgspells.musical_tunnel.grimoire.line",
                fmt(getAimRange()),
                fmt(getOpenTicks(spellLevel) / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] { fmt(getAimRange()), fmt(getOpenTicks(spellLevel) / 20.0) };
    }

    // --- Canalisation ---

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // The path search runs during the block check, before casting starts, so a failed search
        // refuses the cast with a message.
        MusicalTunnelPathFinder.Result result = MusicalTunnelPathFinder.find(player, this);
        if (result.path() == null) {
            // The old entry is removed, so onCastComplete can't open a path from an earlier
            // attempt; result.failure() becomes the suffix of the message key.
            PLANNED.remove(player.m_20148_());
            return Component.m_237115_("message.aylelrpgspells.musical_tunnel." + result.failure());
        }
        // The found path replaces any earlier entry for this player's UUID.
        PLANNED.put(player.m_20148_(), result.path());
        // Null means nothing blocks the cast.
        return null;
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // The opening sound plays at the caster's position as soon as the cast starts.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.MUSICAL_TUNNEL_OPEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Le chemin memorise sert ; s'il a disparu, on le recalcule
        MusicalTunnelPathFinder.Path path = PLANNED.remove(player.m_20148_());
        // With no stored path, for example after forget or when no block check ran, the search
        // runs again against the current world.
        if (path == null) {
            MusicalTunnelPathFinder.Result result = MusicalTunnelPathFinder.find(player, this);
            path = result.path();
        }
        // If the second search also fails, the cast ends with no tunnel and no message.
        if (path == null) {
            return;
        }
        // remove has already consumed the stored path, so each planned path opens at most once.
        BardSpellManager.openTunnel(player, this, spellLevel, path, getOpenTicks(spellLevel));
    }

    /** Oublie le chemin memorise du joueur. */
    public static void forget(UUID playerId) {
        // Entries live in a static map until the next cast or until this runs, so callers use it
        // to drop a player's stored path.
        PLANNED.remove(playerId);
    }
}

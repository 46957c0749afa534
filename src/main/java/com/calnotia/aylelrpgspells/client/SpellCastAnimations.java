/*
 * Plays, times and stops spell-cast and fear animations on client players in response to server
 * state syncs, using the PlayerAnimator library when it is installed. The public entry points
 * check the LOADED flag first and then hand work to the nested PlayerAnimatorAccess class, which
 * registers two per-player modifier layers, looks them up, and replaces their animation with a
 * fade. Fear end ticks are kept in FEAR_ENDS by onFearState and cleared by tickFear, which has to
 * be called regularly for timed-out fear animations to stop. init has to run before any player's
 * layers exist, or every play and stop call finds no layer and does nothing.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Plays spell-cast animations on the client by driving PlayerAnimator: at the start of a
 * cast it plays a {@link KeyframeAnimation} on a modifier layer, using a
 * {@link SpeedModifier} to time it to the cast duration.
 *
 * <p>Soft-depends on PlayerAnimator: with it absent every entry point returns immediately,
 * so casting is unaffected and only loses the custom animation.
 */
@OnlyIn(Dist.CLIENT)
public final class SpellCastAnimations {

    /** The ticks one authored cast swing takes at normal speed; the speed is scaled to the cast. */
    private static final float AUTHORED_CAST_TICKS = 20F;

    /**
     * Identifies the spell-cast layer both when the factory registers it and when layerOf looks it
     * up on a player.
     */
    private static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "spell_cast");

    /**
     * Lower than FEAR_LAYER_PRIORITY (2000), so a fear animation is drawn over a cast swing.
     */
    private static final int LAYER_PRIORITY = 1500;

    /**
     * Read once when the class initializes; every public method tests it before touching
     * PlayerAnimatorAccess.
     */
    private static final boolean LOADED = ModList.get().isLoaded("playeranimator");

    private SpellCastAnimations() {}

    /** Register the animation modifier layers. No-op without PlayerAnimator. */
    public static void init() {
        // Without this registration layerOf later returns null for every player, and all animation
        // calls silently do nothing.
        if (LOADED) PlayerAnimatorAccess.registerLayer();
    }

    // --- Server-driven fear --------------------------------
    // Played for the remaining fear duration on its own layer, above the spell-cast layer so
    // it shows over whatever the player is doing. Built in THIRD_PERSON_MODEL mode.

    private static final ResourceLocation FEAR_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "fear");
    /** Above the spell-cast layer so the fear animation overrides a cast swing. */
    private static final int FEAR_LAYER_PRIORITY = 2000;
    /** PlayerAnimator registry animation name; resolved as {@code aylelrpgspells:&lt;name&gt;}. */
    private static final String FEAR_ANIMATION = "feared";
    /** player uuid → game tick the local fear animation ends (expired by {@link #tickFear()}). */
    private static final Map<java.util.UUID, Long> FEAR_ENDS = new HashMap<>();

    /**
     * Drive the fear animation from a server state-sync. A positive {@code remainingTicks}
     * starts/refreshes the animation; a non-positive value stops it.
     */
    public static void onFearState(Entity entity, int remainingTicks) {
        if (!LOADED) return;
        // Only client-side player entities carry the animation layers; any other entity is
        // ignored.
        if (!(entity instanceof AbstractClientPlayer player)) return;
        if (remainingTicks > 0) {
            PlayerAnimatorAccess.playFear(player);
            // Stores an absolute end tick, e.g. level tick 1000 with 60 remaining gives 1060; a
            // later sync for the same player overwrites the earlier end.
            FEAR_ENDS.put(player.m_20148_(), player.m_9236_().m_46467_() + remainingTicks);
        } else {
            PlayerAnimatorAccess.stopFear(player);
            // Dropping the entry keeps tickFear from trying to stop the same animation a second
            // time.
            FEAR_ENDS.remove(player.m_20148_());
        }
    }

    /** Stop fear animations whose duration has elapsed; clears everything when no level is loaded. */
    public static void tickFear() {
        // Fast path for the common case of nobody feared, which skips the Minecraft lookup.
        if (FEAR_ENDS.isEmpty()) return;
        final Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, no player can be resolved and the stored ticks no longer apply, so
        // every entry is discarded.
        if (mc.f_91073_ == null) {
            FEAR_ENDS.clear();
            return;
        }
        final long now = mc.f_91073_.m_46467_();
        final Iterator<Map.Entry<java.util.UUID, Long>> it = FEAR_ENDS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<java.util.UUID, Long> e = it.next();
            // An entry expires once now reaches its end tick, e.g. an end of 1060 is still kept at
            // 1059 and stopped at 1060.
            if (e.getValue() > now) continue;
            final Player p = mc.f_91073_.m_46003_(e.getKey());
            // The entry is removed even if the player is no longer in the level; removing through
            // the iterator avoids a concurrent modification of the map during the loop.
            if (p instanceof AbstractClientPlayer ap) PlayerAnimatorAccess.stopFear(ap);
            it.remove();
        }
    }

    /**
     * Drive the cast animation from a server state-sync. Without PlayerAnimator loaded this
     * is a no-op.
     */
    public static void onCastState(java.util.UUID casterId, String spellId, int castTicks, byte state) {
        if (!LOADED) return;
        if (state == 1) return; // state 1 has no animation change
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The caster is resolved from the client's level; a caster not loaded there gets no
        // animation.
        final var caster = mc.f_91073_.m_46003_(casterId);
        if (!(caster instanceof AbstractClientPlayer player)) return;
        // State 0 starts a cast: the animation comes from the spell definition and is sped up or
        // slowed down to last castTicks.
        if (state == 0) {
            final ISpellDefinition spell = SpellRegistry.get(spellId);
            if (spell == null) return;
            // A null or blank cast animation name makes play return without changing the layer.
            PlayerAnimatorAccess.play(player, spell.getCastAnimation(), castTicks);
        } else if (state == 5) {
            // The spell id is the animation name here; play it at the authored speed.
            PlayerAnimatorAccess.play(player, spellId, (int) AUTHORED_CAST_TICKS);
        } else if (state == 3) {
        	ISpellDefinition spell = SpellRegistry.get(spellId);
        	if (spell == null) return;
        	// The channel animation is played at normal speed, whatever castTicks was sent.
        	PlayerAnimatorAccess.play(player, spell.getChannelAnimation(), (int) AUTHORED_CAST_TICKS);
        } else {
            // Covers every state other than 0, 1, 3 and 5, including unknown values.
            PlayerAnimatorAccess.stop(player); // any other state ends the cast animation
        }
    }

    /**
     * Everything that touches PlayerAnimator's types lives here and is only touched after the
     * {@link #LOADED} guard, so those classes are never loaded without the mod present.
     */
    private static final class PlayerAnimatorAccess {

        static void registerLayer() {
            // Each player gets a fresh, empty layer per id; the two priorities decide which layer
            // shows when both are playing.
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    LAYER_ID, LAYER_PRIORITY, player -> new ModifierLayer<IAnimation>());
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    FEAR_LAYER_ID, FEAR_LAYER_PRIORITY, player -> new ModifierLayer<IAnimation>());
        }

        /** The spell-cast layer, or null if the player has no such layer. */
        private static ModifierLayer<IAnimation> layerOf(final AbstractClientPlayer player) {
            return layerOf(player, LAYER_ID);
        }

        /** A given animation layer, or null if the player has no such layer. */
        @SuppressWarnings("unchecked")
        private static ModifierLayer<IAnimation> layerOf(final AbstractClientPlayer player,
                                                         final ResourceLocation layerId) {
            final var data = PlayerAnimationAccess.getPlayerAssociatedData(player);
            final IAnimation layer = data.get(layerId);
            // Anything that is not a ModifierLayer counts as missing, so callers only have to
            // check for null.
            return layer instanceof ModifierLayer<?> ml ? (ModifierLayer<IAnimation>) ml : null;
        }

        /**
         * Start (or restart) the fear animation on its own layer, built in THIRD_PERSON_MODEL
         * mode with arms and items shown in first person.
         */
        static void playFear(final AbstractClientPlayer player) {
            final ModifierLayer<IAnimation> layer = layerOf(player, FEAR_LAYER_ID);
            // The fear layer is missing when registerLayer has not run for this player.
            if (layer == null) return;
            final KeyframeAnimation anim =
                    PlayerAnimationRegistry.getAnimation(ResourceLocation.fromNamespaceAndPath(
                            "aylelrpgspells", FEAR_ANIMATION));
            if (anim == null) return; // animation not registered
            // The first-person configuration with all four flags set keeps the arms and held items
            // visible in first person.
            final KeyframeAnimationPlayer kf = new KeyframeAnimationPlayer(anim)
                    .setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL)
                    .setFirstPersonConfiguration(new FirstPersonConfiguration(true, true, true, true));
            // Replacing the layer's animation restarts fear from its first frame on every refresh,
            // fading in over 3 ticks.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.OUTQUAD), kf);
        }

        static void stopFear(final AbstractClientPlayer player) {
            final ModifierLayer<IAnimation> layer = layerOf(player, FEAR_LAYER_ID);
            // With nothing playing, there is no fade to start.
            if (layer == null || layer.getAnimation() == null) return;
            // Replacing with null fades the fear pose out to no animation over 5 ticks.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(5, Ease.INOUTSINE), null);
        }

        /**
         * Replace whatever cast animation is playing with the named one and fade it in,
         * time-scaled so it lands as the cast does.
         *
         * @param castTicks the cast time in ticks (values below 1 are treated as 1)
         */
        static void play(final AbstractClientPlayer player, final String animationName, final int castTicks) {
            // Spells with no configured animation name end here.
            if (animationName == null || animationName.isBlank()) return;
            final ModifierLayer<IAnimation> layer = layerOf(player);
            if (layer == null) return;
            // A name with a colon is parsed as a full resource id; a bare name such as "slash" is
            // placed in the aylelrpgspells namespace.
            final ResourceLocation id = animationName.contains(":")
                    ? ResourceLocation.m_135820_(animationName)
                    : ResourceLocation.fromNamespaceAndPath("aylelrpgspells", animationName);
            // A null result from parsing the full id ends the call here without changing the
            // layer.
            if (id == null) return;
            final KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(id);
            if (anim == null) return; // animation not registered
            final KeyframeAnimationPlayer kf = new KeyframeAnimationPlayer(anim)
                    .setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL)
                    .setFirstPersonConfiguration(new FirstPersonConfiguration(true, true, true, true));
            // Speed is the authored 20 ticks divided by the cast time: 40 ticks gives 0.5, 10
            // gives 2, and 0 or a negative value is raised to 1, which gives 20.
            float speed = AUTHORED_CAST_TICKS / Math.max(1, castTicks);
            // Clamping keeps very short or very long casts watchable: 1 tick (speed 20) becomes 4,
            // and 100 ticks (0.2) becomes 0.25.
            speed = Math.max(0.25F, Math.min(4F, speed)); // a sane range
            final IAnimation playable;
            // A 20-tick cast gives exactly 1, so the keyframe player is used directly with no
            // extra layer.
            if (speed != 1F) {
                // Wrapping in its own layer applies the speed modifier only to this animation, not
                // to the shared spell-cast layer.
                final ModifierLayer<IAnimation> speedLayer = new ModifierLayer<IAnimation>(kf);
                speedLayer.addModifierLast(new SpeedModifier(speed));
                playable = speedLayer;
            } else {
                playable = kf;
            }
            // Replaces any cast animation already playing, crossfading over 3 ticks.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE), playable);
        }

        static void stop(final AbstractClientPlayer player) {
            final ModifierLayer<IAnimation> layer = layerOf(player);
            if (layer == null || layer.getAnimation() == null) return;
            // Replacing with null fades the cast pose out over 4 ticks.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, Ease.INOUTSINE), null);
        }
    }
}

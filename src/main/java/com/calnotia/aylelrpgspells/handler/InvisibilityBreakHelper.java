/*
 * Performs every end of a player's invisibility in one fixed sequence, so each cause ends it the
 * same way. It clears the stored state, removes the veil boons, sends a not-invisible sync to
 * trackers, sends the spell's cast effect near the player's eyes, starts the spell's cooldown, and
 * sends a chat message keyed by the cause.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Centralizes every cause of an invisibility break so the invisibility stays
 * consistent across the system. Any path that should remove invisibility
 * (duration end, resource depletion, caster attacked, pickpocket failure)
 * should call {@link #breakInvisibility}.
 */
public final class InvisibilityBreakHelper {

    /** Why the invisibility ended — drives the translation key for the break message. */
    public enum BreakCause {
        /**
         * Each suffix ends the message key spell.aylelrpgspells.<spellId>.break.<suffix>.
         */
        DURATION_EXPIRED("expired"),
        RESOURCE_DEPLETED("depleted"),
        ATTACKED("attacked"),
        PICKPOCKET_FAILED("pickpocket");

        private final String suffix;

        BreakCause(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    private InvisibilityBreakHelper() {
    }

    /**
     * Called when an invisibility ends. Thin wrapper over {@link #breakInvisibility}.
     */
    public static void onInvisibilityEnded(ServerPlayer player, String spellId, BreakCause cause) {
        // Adds nothing beyond breakInvisibility.
        breakInvisibility(player, spellId, cause);
    }

    /**
     * Fully breaks invisibility for a player: clears server state, removes the
     * veil boons, broadcasts the visual state to all trackers, sends the spell's
     * cast effect to nearby players, starts the spell cooldown, and notifies the
     * player with a chat message.
     *
     * @param player  the player whose invisibility is ending
     * @param spellId the spell that was granting the invisibility (for cooldown + packet routing)
     * @param cause   why the invisibility was lost (drives the translated message)
     */
    public static void breakInvisibility(ServerPlayer player, String spellId, BreakCause cause) {
        // 1. Update server-side state + veil boons
        InvisibilityStateManager.clearInvisible(player.m_20148_());
        // Boons are removed right after the state is cleared, before clients are told.
        InvisibilitySpellDefinition.removeVeilBoons(player);

        // 2. Broadcast to clients: stop hiding the player
        InvisibilityBroadcaster.broadcast(player, false);

        // 3. Tell nearby observers the invisibility broke, at eye height
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        32.0, player.m_9236_().m_46472_())),
                new SpellCastEffectPacket(spellId, player.m_20185_(),
                        player.m_20188_(), player.m_20189_()));

        // 4. Start the cooldown
        startCooldown(player, spellId);

        // 5. Notify the player
        sendBreakMessage(player, spellId, cause);
    }

    private static void startCooldown(ServerPlayer player, String spellId) {
        // An id the registry does not know skips the cooldown only; the other steps still ran.
        ISpellDefinition spell = SpellRegistry.get(spellId);
        if (spell == null) return;
        SpellCastManager.startCooldown(player, spell);
    }

    private static void sendBreakMessage(ServerPlayer player, String spellId, BreakCause cause) {
        // Example: spell id invisibility with ATTACKED gives
        // spell.aylelrpgspells.invisibility.break.attacked.
        String key = "spell.aylelrpgspells." + spellId + ".break." + cause.getSuffix();
        // Sent to this player only, in dark purple italics.
        player.m_213846_(
                Component.m_237115_(key).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

}

/*
 * Registers a server command tree with two admin branches: one sets a player's exact level in a
 * registered spell, teaching the spell first if needed, and one removes game profiles from the
 * persistent ranking data. The tree is registered when the Forge command-registration event
 * reaches this subscriber. Each executor reads its arguments back from the context by the same
 * names used to build the tree. Brigadier takes the executor's return value as the command result.
 */
package com.calnotia.aylelrpgspells.command;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Commande admin des sorts.
 *
 * <ul>
 *   <li>{@code /aylelrpgspells niveau <joueur> <sort> <niveau>} (OP niv. 2) :
 *       définit le niveau exact d'un sort (apprend le sort si besoin).</li>
 *   <li>{@code /aylelrpgspells archives retirer <joueur>} (OP niv. 2) :
 *       retire un joueur des classements.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class SpellAdminCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The same requires predicate is repeated on the root and on every literal, so every node
        // is gated the same way. The argument names "joueur", "sort" and "niveau" must match the
        // strings passed to the getters in the executors, or lookup fails when the command runs.
        // Suggestions list every registered spell id, but the word argument accepts any word, so
        // an unknown id is only rejected inside setSpellLevel. The parser bounds the level to 1
        // through 1000.
        event.getDispatcher().register(
            Commands.m_82127_("aylelrpgspells")
                .requires(source -> source.m_6761_(2))
                // /aylelrpgspells niveau <joueur> <sort> <niveau>
                .then(Commands.m_82127_("niveau")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("joueur", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("sort", StringArgumentType.word())
                            .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                                SpellRegistry.getAll().stream().map(ISpellDefinition::getId),
                                builder))
                            .then(Commands.m_82129_("niveau", IntegerArgumentType.integer(1, 1000))
                                .executes(SpellAdminCommand::setSpellLevel)))))
                // /aylelrpgspells archives retirer <joueur>
                .then(Commands.m_82127_("archives")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82127_("retirer")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("joueur", GameProfileArgument.m_94584_())
                            .executes(SpellAdminCommand::removeFromArchives)))));
    }

    /**
     * For each resolved profile, the ranking data is asked to drop its UUID. A success sends a
     * translated message and is counted; a failure sends an error message and the loop continues.
     * The result is the number actually removed: two profiles with one unknown give 1, and all
     * unknown give 0.
     */
    private static int removeFromArchives(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Collection<GameProfile> profiles =
            GameProfileArgument.m_94590_(ctx, "joueur");

        // The ranking data is fetched once from the source's server and shared by every pass of
        // the loop.
        SpellRankingData data = SpellRankingData.get(ctx.getSource().m_81377_());
        int removed = 0;
        for (GameProfile profile : profiles) {
            // A false result is reported with the not_found key and does not stop the remaining
            // profiles.
            if (data.removePlayer(profile.getId())) {
                removed++;
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "command.aylelrpgspells.archives.removed", profile.getName()), true);
            } else {
                ctx.getSource().m_81352_(Component.m_237110_(
                    "command.aylelrpgspells.archives.not_found", profile.getName()));
            }
        }
        return removed;
    }

    /**
     * {@code /aylelrpgspells niveau <joueur> <sort> <niveau>} — fixe le niveau
     * exact d'un sort (apprend le sort s'il ne l'est pas encore).
     */
    private static int setSpellLevel(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(ctx, "joueur");
        String spellId = StringArgumentType.getString(ctx, "sort");
        int level = IntegerArgumentType.getInteger(ctx, "niveau");

        // An unknown id sends an error and returns 0 before any player data is touched.
        ISpellDefinition spell = SpellRegistry.get(spellId);
        if (spell == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                "command.aylelrpgspells.level.unknown_spell", spellId));
            return 0;
        }

        // A player without the spell capability gets no message and a result of 0.
        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) {
            return 0;
        }

        // learnedNow is captured before addSpell, so starting charges below are given only when
        // the spell is first learned, not when a known spell is re-levelled.
        boolean learnedNow = !data.isKnown(spellId);
        if (learnedNow) {
            data.addSpell(spellId);
        }
        // Niveau exact : la progression en XP repart à zéro (on ne conserve pas d'avance
        // sur le seuil du niveau suivant).
        data.setProgress(spellId, level, 0.0);
        // Only a newly learned spell receives starting charges, and only after its progress has
        // been set.
        if (learnedNow) {
            SpellCastManager.setStartingCharges(player, spell);
        }
        // The client is synced after every change, so it receives both the new spell and its level
        // in one update.
        CapabilityEventHandler.syncLearnedSpellsToClient(player);

        // The feedback names the player, the translated spell name and the level; the result 1
        // stands for one player changed.
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "command.aylelrpgspells.level.set",
            player.m_5446_(), Component.m_237115_(spell.getNameKey()), level), true);
        return 1;
    }
}

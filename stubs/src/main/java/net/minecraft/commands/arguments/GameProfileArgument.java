// Stand-in for Minecraft: net.minecraft.commands.arguments.GameProfileArgument, only the members this mod calls.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Player profiles: a name, @s (the source) or @a (every player online); resolved against the server's players. */
public class GameProfileArgument implements ArgumentType<String> {
    private GameProfileArgument() {}

    /** gameProfile */
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<GameProfile> profiles = new ArrayList<>();
        if (selector.equals("@s")) {
            profiles.add(source.m_81375_().m_36316_());
        } else if (selector.equals("@a")) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) profiles.add(p.m_36316_());
        } else {
            // Only online players match a name here; the game also resolves offline ones from its
            // profile cache.
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(selector);
            if (player != null) profiles.add(player.m_36316_());
        }
        if (profiles.isEmpty()) throw new CommandSyntaxException(selector.startsWith("@") ? "No player was found" : "That player does not exist");
        return profiles;
    }

    @Override public String parse(String word) throws CommandSyntaxException {
        // Only @s and @a parse here as selectors; the game also allows @p, @r and filters.
        if (word.equals("@s") || word.equals("@a") || word.matches("[A-Za-z0-9_]{1,16}")) return word;
        throw new CommandSyntaxException(word.startsWith("@") ? "Unknown selector type '" + word + "'" : "Invalid name or UUID");
    }
}

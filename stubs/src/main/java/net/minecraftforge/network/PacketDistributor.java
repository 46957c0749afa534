// Stand-in for Forge: net.minecraftforge.network.PacketDistributor, only the members this mod calls.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Says which connected players a server packet reaches; the in-process client is the only connection (NetworkHooks.connectedPlayer). */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(target -> p -> samePlayer(p, target.get()));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(point -> p -> {
        TargetPoint tp = point.get();
        return !samePlayer(p, tp.excluded) && p.m_9236_().m_46472_().equals(tp.dim)
                && p.m_20275_(tp.x, tp.y, tp.z) < tp.r2 * tp.r2;
    });
    /**
     * In this stub a player counts when it is the entity itself or is in the same level object as
     * the entity, at any distance, unlike Forge, which reaches only the players tracking the
     * entity plus the entity when it is a player.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity -> p -> {
        Entity e = entity.get();
        return e == p || e.m_9236_() == p.m_9236_();
    });

    private final Function<Supplier<T>, Predicate<ServerPlayer>> reach;

    private PacketDistributor(Function<Supplier<T>, Predicate<ServerPlayer>> reach) {
        this.reach = reach;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(reach.apply(input));
    }

    private static boolean samePlayer(ServerPlayer a, @Nullable ServerPlayer b) {
        return b != null && (a == b || a.m_20148_().equals(b.m_20148_()));
    }

    public static final class TargetPoint {
        public final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        /** The radius. */
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> reaches;

        PacketTarget(Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        /** Whether the packet reaches this connected player. */
        public boolean reaches(ServerPlayer player) {
            return reaches.test(player);
        }
    }
}

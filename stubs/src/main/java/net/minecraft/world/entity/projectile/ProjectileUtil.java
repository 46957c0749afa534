// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ProjectileUtil, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * Nearest entity (within maxDistSq of from) whose box the segment from->to enters, or that
     * contains from; the result carries the entry point.
     */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSq) {
        double best = maxDistSq;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            // Uses the bare box; Minecraft first grows it by the entity's pick radius and has a
            // special case for an entity riding with the shooter.
            AABB bb = e.m_20191_();
            Optional<Vec3> clip = bb.m_82371_(from, to);
            if (bb.m_82390_(from)) {
                if (best >= 0.0) {
                    found = e;
                    foundAt = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best || best == 0.0) {
                    found = e;
                    foundAt = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    /** Nearest entity whose box (grown by 0.3) the segment from->to enters. */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity e : level.m_6249_(projectile, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    found = e;
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    /** What the entity's next step (position -> position + motion) hits: the ground first, then any nearer entity. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.m_9236_();
        Vec3 motion = projectile.m_20184_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        EntityHitResult entityHit = m_37304_(level, projectile, from, to,
                projectile.m_20191_().m_82369_(motion).m_82400_(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }
}

// Stand-in for Minecraft: net.minecraft.world.level.Level, only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A flat world: stone below y=0, air from y=0 up, plus the few blocks placed through m_46597_.
 * Holds its entities in a list; sounds and particles do nothing.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ =
            ResourceKey.m_135785_(ResourceKey.<Level>m_135788_(new ResourceLocation("minecraft", "dimension")),
                    new ResourceLocation("minecraft", "overworld"));
    private static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final LevelData levelData = new LevelData();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> biome = Holder.m_205709_(new Biome(Biome.Precipitation.RAIN));
    private DamageSources damageSources;
    private float rainLevel;

    protected Level(boolean clientSide) { this.f_46443_ = clientSide; }

    public boolean m_5776_() { return f_46443_; }
    public RandomSource m_213780_() { return f_46441_; }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public ResourceKey<Level> m_46472_() { return f_46428_; }
    @Nullable public MinecraftServer m_7654_() { return null; }
    public LevelData m_6106_() { return levelData; }
    public WorldBorder m_6857_() { return worldBorder; }
    /**
     * Every position gets the same rainy biome; the game looks the biome up from the chunk at that
     * position.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }
    /**
     * Always a fresh default instance whatever the position; the game derives it from the world
     * difficulty, the day time and how long the chunk has been inhabited.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }
    public void m_46734_(float level) { rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }
    /**
     * Ignores partialTick; the game interpolates between the previous and the current rain level.
     */
    public float m_46722_(float partialTick) { return rainLevel; }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- entities ----

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        if (!f_46443_) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            host.Log.line("spawn", (type != null ? type.toString() : entity.getClass().getSimpleName())
                    + " #" + entity.m_19879_() + String.format(Locale.ROOT, " at %.1f %.1f %.1f",
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
        }
        return true;
    }

    /** Live entities, in the order they were added. */
    public List<Entity> entityList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.m_213877_()) out.add(e);
        return out;
    }

    @Nullable public Entity m_6815_(int id) {
        for (Entity e : entityList()) if (e.m_19879_() == id) return e;
        return null;
    }

    @Nullable protected Entity entityByUuid(UUID uuid) {
        for (Entity e : entityList()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    @Nullable public Player m_46003_(UUID uuid) { return entityByUuid(uuid) instanceof Player p ? p : null; }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** Nearest non-spectator player within distance (a negative distance means any). */
    @Nullable public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            if (p.m_5833_()) continue;
            double d = p.m_20280_(from);
            if (d < bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    /**
     * Does nothing; on a server the game sends the event byte to the clients tracking the entity.
     */
    public void m_7605_(Entity entity, byte event) {}

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        int y = pos.m_123342_();
        // Below -64 and from y=0 up this gives plain air; the game returns void air outside build
        // height and otherwise reads the chunk.
        return y < 0 && y >= MIN_Y ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** Places a block (the host uses it, e.g. for a chest); a block with a block entity gets a fresh one. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        // Inside build height this always stores the state and returns true, with no neighbour
        // updates; the game returns false when the state is unchanged.
        placed.put(key, state);
        blockEntities.remove(key);
        if (state.m_60734_() instanceof EntityBlock eb) blockEntities.put(key, eb.m_142194_(key, state));
        return true;
    }

    @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y; }
    public boolean m_46749_(BlockPos pos) { return worldBorder.m_61937_(pos); }

    public boolean m_45527_(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : placed.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() > pos.m_123342_()
                    && !e.getValue().m_60795_()) return false;
        }
        return pos.m_123342_() >= 0;
    }

    private boolean solid(int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        return !m_8055_(p).m_60812_(this, p).m_83281_();
    }

    /** True when no solid block overlaps the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Only whole collidable cells are tested; the game also checks collidable entities and the
        // world border.
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_) - 1;
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.ceil(box.f_82292_) - 1;
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_) - 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (solid(x, y, z)) return false;
        return true;
    }

    /** Walks the cells along the segment and stops at the first solid one. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        // Every collidable block counts as a full cube and the ClipContext modes are ignored; the
        // game clips against each block's shape, so a cactus edge or a cobweb under outline mode
        // gives a different hit.
        Vec3 a = ctx.m_45702_(), b = ctx.m_45693_();
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int x = (int) Math.floor(a.f_82479_), y = (int) Math.floor(a.f_82480_), z = (int) Math.floor(a.f_82481_);
        if (solid(x, y, z)) return new BlockHitResult(a, nearest(-dx, -dy, -dz), new BlockPos(x, y, z), true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z) * tdz;
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
            if (solid(x, y, z)) {
                Vec3 at = a.m_165921_(b, t);
                at = switch (face) {
                    case WEST -> new Vec3(x, at.f_82480_, at.f_82481_);
                    case EAST -> new Vec3(x + 1, at.f_82480_, at.f_82481_);
                    case DOWN -> new Vec3(at.f_82479_, y, at.f_82481_);
                    case UP -> new Vec3(at.f_82479_, y + 1, at.f_82481_);
                    case NORTH -> new Vec3(at.f_82479_, at.f_82480_, z);
                    case SOUTH -> new Vec3(at.f_82479_, at.f_82480_, z + 1);
                };
                return new BlockHitResult(at, face, new BlockPos(x, y, z), false);
            }
        }
        return BlockHitResult.m_82426_(b, nearest(dx, dy, dz), BlockPos.m_274446_(b));
    }

    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : Direction.values()) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    // ---- sounds, particles and level events: nothing to show in a text host ----

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6269_(@Nullable Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_46796_(int event, BlockPos pos, int data) {}
}

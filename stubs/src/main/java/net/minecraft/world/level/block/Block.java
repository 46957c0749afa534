// Stand-in for Minecraft: net.minecraft.world.level.block.Block, only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Block implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final boolean air, collision;
    private final RenderShape renderShape;
    private final SoundType soundType;
    private final float destroySpeed;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    /** destroySpeed below 0 means unbreakable. */
    public Block(boolean air, boolean collision, RenderShape renderShape, SoundType soundType, float destroySpeed,
                 Set<TagKey<Block>> tags) {
        this.air = air;
        this.collision = collision;
        this.renderShape = renderShape;
        this.soundType = soundType;
        this.destroySpeed = destroySpeed;
        this.tags = tags;
        this.defaultState = new BlockState(this, defaultValues());
        // Only the default state gets an id here, in creation order; the game numbers every state
        // of every block.
        synchronized (STATE_IDS) { STATE_IDS.add(defaultState); }
    }

    protected Map<Property<?>, Comparable<?>> defaultValues() { return Map.of(); }

    public BlockState m_49966_() { return defaultState; }
    public static int m_49956_(BlockState state) {
        synchronized (STATE_IDS) { return Math.max(0, STATE_IDS.indexOf(state)); }
    }

    /** The item form of a block; the flat world's blocks have none, so it is air. */
    @Override public Item m_5456_() { return Items.f_41852_; }

    public boolean isAir() { return air; }
    public boolean hasCollision() { return collision; }
    public RenderShape renderShape() { return renderShape; }
    public SoundType soundType() { return soundType; }
    public float destroySpeed() { return destroySpeed; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    @Override public String toString() {
        Object key = ForgeRegistries.BLOCKS.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }
}

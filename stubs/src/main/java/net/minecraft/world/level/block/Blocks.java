// Stand-in for Minecraft: net.minecraft.world.level.block.Blocks, only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(true, false, RenderShape.INVISIBLE, SoundType.f_56742_, 0.0F, Set.of()));
    public static final Block f_50069_ = solid("stone", SoundType.f_56742_, 1.5F);
    public static final Block f_50741_ = solid("oak_planks", SoundType.f_56736_, 2.0F);
    public static final Block f_50737_ = solid("chiseled_stone_bricks", SoundType.f_56742_, 1.5F);
    public static final Block f_220864_ = solid("mud", SoundType.f_56742_, 0.5F);
    public static final Block f_50450_ = solid("magma_block", SoundType.f_56742_, 0.5F);
    /**
     * Each passable block gets destroy speed 0; the game gives a cobweb 4.0 and powder snow 0.25,
     * and powder snow can hold up an entity in leather boots.
     */
    public static final Block f_50033_ = passable("cobweb");
    public static final Block f_50685_ = passable("sweet_berry_bush");
    public static final Block f_50070_ = passable("wither_rose");
    public static final Block f_152499_ = passable("powder_snow");
    public static final Block f_50128_ = solid("cactus", SoundType.f_56742_, 0.4F);
    public static final Block f_152588_ = solid("pointed_dripstone", SoundType.f_56742_, 1.5F);
    /** Not referenced by the mod: lets the host place a chest to try the poisoned-food path. */
    public static final Block f_50087_ = register("chest", new ChestBlock());

    private static Block solid(String name, SoundType sound, float destroySpeed) {
        return register(name, new Block(false, true, RenderShape.MODEL, sound, destroySpeed, Set.of()));
    }

    private static Block passable(String name) {
        return register(name, new Block(false, false, RenderShape.MODEL, SoundType.f_56742_, 0.0F, Set.of()));
    }

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}

// Stand-in for Minecraft: net.minecraft.network.syncher.EntityDataSerializers, only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = plain("byte");
    public static final EntityDataSerializer<Integer> f_135028_ = plain("int");
    public static final EntityDataSerializer<Float> f_135029_ = plain("float");
    public static final EntityDataSerializer<String> f_135030_ = plain("string");
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>("item_stack", ItemStack::m_41777_);
    public static final EntityDataSerializer<BlockState> f_135034_ = plain("block_state");
    public static final EntityDataSerializer<Boolean> f_135035_ = plain("boolean");
    public static final EntityDataSerializer<BlockPos> f_135038_ = plain("block_pos");
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = plain("optional_uuid");
    /**
     * Copies nothing in this stub, so the stored tag stays the caller's object; Minecraft's
     * compound tag serializer copies the tag.
     */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = plain("compound_tag");
    public static final EntityDataSerializer<Vector3f> f_268676_ = new EntityDataSerializer<>("vector3f", Vector3f::new);

    /**
     * These serializers can only copy a value; Minecraft's also write and read it for packets.
     */
    private static <T> EntityDataSerializer<T> plain(String name) {
        return new EntityDataSerializer<>(name, UnaryOperator.identity());
    }
}

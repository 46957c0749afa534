// Stand-in for Minecraft: net.minecraft.world.inventory.MenuType, only the members this mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    private final MenuSupplier<T> constructor;
    @Nullable private final IContainerFactory<T> factory;

    /**
     * Takes only the supplier; Minecraft's constructor also takes a feature flag set.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
        this.factory = null;
    }

    /** Forge's menu type whose client copy is read from the extra data sent on opening. */
    public MenuType(IContainerFactory<T> factory) {
        this.constructor = (id, inventory) -> factory.create(id, inventory, null);
        this.factory = factory;
    }

    public T m_39985_(int containerId, Inventory inventory) { return constructor.m_39994_(containerId, inventory); }

    @Override
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        return factory != null ? factory.create(containerId, inventory, extraData) : m_39985_(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }
}

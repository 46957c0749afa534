// Stand-in for Forge: net.minecraftforge.client.event.RenderTooltipEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public abstract class RenderTooltipEvent extends net.minecraftforge.eventbus.api.Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Posted before an item tooltip is drawn; listeners may change its colours, which the drawer then reads back. */
    public static class Color extends RenderTooltipEvent {
        private int borderStart;
        private int borderEnd;

        public Color(ItemStack stack, GuiGraphics graphics, int x, int y, Font font, int background, int borderStart, int borderEnd) {
            super(stack);
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBorderStart() {
            return borderStart;
        }

        public void setBorderStart(int borderStart) {
            this.borderStart = borderStart;
        }

        public int getBorderEnd() {
            return borderEnd;
        }

        public void setBorderEnd(int borderEnd) {
            this.borderEnd = borderEnd;
        }
    }
}

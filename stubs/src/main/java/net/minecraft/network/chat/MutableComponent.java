// Stand-in for Minecraft: net.minecraft.network.chat.MutableComponent, only the members this mod calls.
package net.minecraft.network.chat;

public class MutableComponent implements net.minecraft.network.chat.Component {
}

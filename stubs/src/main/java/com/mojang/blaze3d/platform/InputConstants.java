// Stand-in for Minecraft (client): com.mojang.blaze3d.platform.InputConstants, only the members this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}

// Stand-in for Minecraft: net.minecraft.server.packs.resources.Resource, only the members this mod calls.
package net.minecraft.server.packs.resources;

/** A found resource, by its class path name. */
public record Resource(String path) {
}

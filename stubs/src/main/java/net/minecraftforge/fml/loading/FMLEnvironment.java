// Stand-in for Forge: net.minecraftforge.fml.loading.FMLEnvironment, only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the host runs a client with its integrated server, so CLIENT unless it says otherwise. */
    public static Dist dist = Dist.CLIENT;
}

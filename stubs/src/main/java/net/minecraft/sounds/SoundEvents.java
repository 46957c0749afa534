// Stand-in for Minecraft: net.minecraft.sounds.SoundEvents, only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vanilla sounds, registered in ForgeRegistries.SOUND_EVENTS when this class loads. The stand-in does not know
 * the vanilla sound names behind the obfuscated fields, so each one is registered as minecraft:<field name>.
 */
public class SoundEvents {
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11669_ = register("f_11669_");
    public static final SoundEvent f_11685_ = register("f_11685_");
    public static final SoundEvent f_11687_ = register("f_11687_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11708_ = register("f_11708_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11737_ = register("f_11737_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11743_ = register("f_11743_");
    public static final SoundEvent f_11746_ = register("f_11746_");
    public static final SoundEvent f_11773_ = register("f_11773_");
    public static final SoundEvent f_11777_ = register("f_11777_");
    public static final SoundEvent f_11794_ = register("f_11794_");
    public static final SoundEvent f_11798_ = register("f_11798_");
    public static final SoundEvent f_11841_ = register("f_11841_");
    public static final SoundEvent f_11842_ = register("f_11842_");
    public static final SoundEvent f_11843_ = register("f_11843_");
    public static final SoundEvent f_11847_ = register("f_11847_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11862_ = register("f_11862_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11887_ = register("f_11887_");
    public static final SoundEvent f_11893_ = register("f_11893_");
    public static final SoundEvent f_11908_ = register("f_11908_");
    public static final SoundEvent f_11912_ = register("f_11912_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11917_ = register("f_11917_");
    public static final SoundEvent f_12049_ = register("f_12049_");
    public static final SoundEvent f_12052_ = register("f_12052_");
    public static final SoundEvent f_12054_ = register("f_12054_");
    public static final SoundEvent f_12058_ = register("f_12058_");
    public static final SoundEvent f_12059_ = register("f_12059_");
    public static final SoundEvent f_12087_ = register("f_12087_");
    public static final SoundEvent f_12132_ = register("f_12132_");
    /**
     * A direct holder that carries no registry key, whereas vanilla hands out the registry's
     * reference holder for this sound.
     */
    public static final Holder<SoundEvent> f_12210_ = Holder.m_205709_(register("f_12210_"));
    public static final SoundEvent f_12278_ = register("f_12278_");
    public static final SoundEvent f_12290_ = register("f_12290_");
    public static final SoundEvent f_12291_ = register("f_12291_");
    public static final SoundEvent f_12301_ = register("f_12301_");
    public static final SoundEvent f_12303_ = register("f_12303_");
    public static final SoundEvent f_12304_ = register("f_12304_");
    public static final SoundEvent f_12311_ = register("f_12311_");
    public static final SoundEvent f_12312_ = register("f_12312_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final SoundEvent f_12363_ = register("f_12363_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12473_ = register("f_12473_");
    public static final SoundEvent f_12474_ = register("f_12474_");
    public static final SoundEvent f_12482_ = register("f_12482_");
    public static final SoundEvent f_12499_ = register("f_12499_");
    public static final SoundEvent f_12501_ = register("f_12501_");
    public static final SoundEvent f_12502_ = register("f_12502_");
    public static final SoundEvent f_12520_ = register("f_12520_");
    public static final SoundEvent f_12522_ = register("f_12522_");
    public static final SoundEvent f_12524_ = register("f_12524_");
    public static final SoundEvent f_12525_ = register("f_12525_");
    public static final SoundEvent f_12542_ = register("f_12542_");
    public static final SoundEvent f_12600_ = register("f_12600_");
    public static final SoundEvent f_144048_ = register("f_144048_");
    public static final SoundEvent f_144050_ = register("f_144050_");
    public static final SoundEvent f_144053_ = register("f_144053_");
    public static final SoundEvent f_144200_ = register("f_144200_");
    public static final SoundEvent f_144203_ = register("f_144203_");
    public static final SoundEvent f_144204_ = register("f_144204_");
    public static final SoundEvent f_144205_ = register("f_144205_");
    public static final SoundEvent f_144206_ = register("f_144206_");
    public static final SoundEvent f_144219_ = register("f_144219_");
    public static final SoundEvent f_144242_ = register("f_144242_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_144245_ = register("f_144245_");
    public static final SoundEvent f_215750_ = register("f_215750_");
    public static final SoundEvent f_215778_ = register("f_215778_");
    public static final SoundEvent f_276532_ = register("f_276532_");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        SoundEvent sound = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}

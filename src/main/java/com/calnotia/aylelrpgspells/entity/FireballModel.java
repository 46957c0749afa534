/*
 * Tells GeckoLib which geometry, animation and texture to draw for each fireball projectile.
 * Geometry and animation both follow the entity's size flag, so each size always gets a matching
 * pair, while the texture is picked from the spell's element id.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.ISpellDefinition;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FireballModel extends GeoModel<FireballProjectile> {

    private static final ResourceLocation GEO_LARGE = rl("geo/spell_comet.geo.json");
    private static final ResourceLocation GEO_SMALL = rl("geo/spell_comet_small.geo.json");

    private static final ResourceLocation ANIM_LARGE = rl("animations/spell_comet.animation.json");
    private static final ResourceLocation ANIM_SMALL = rl("animations/spell_comet_small.animation.json");

    /**
     * Used only when the projectile carries no spell, so the element lookup below is never reached
     * with a null spell.
     */
    private static final ResourceLocation TEX_FALLBACK = rl("textures/entity/spell_comet_feu.png");

    @Override
    public ResourceLocation getModelResource(FireballProjectile entity) {
        return entity.isLarge() ? GEO_LARGE : GEO_SMALL;
    }

    @Override
    public ResourceLocation getTextureResource(FireballProjectile entity) {
        ISpellDefinition spell = entity.getSpell();
        if (spell == null) {
            return TEX_FALLBACK;
        }
        // The path is built from the element id. For example, an id of feu gives
        // textures/entity/spell_comet_feu.png, the same file as the fallback. Each element
        // therefore needs a texture file at this path.
        return rl("textures/entity/spell_comet_" + spell.getElement().getId() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(FireballProjectile entity) {
        return entity.isLarge() ? ANIM_LARGE : ANIM_SMALL;
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", path);
    }
}

// Stand-in for Minecraft (client): net.minecraft.client.model.PlayerModel, only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** slim only narrows the arm cubes, which do not exist here. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve, rightSleeve, leftPants, rightPants, jacket */
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        f_103374_.f_104207_ = visible;
        f_103375_.f_104207_ = visible;
        f_103376_.f_104207_ = visible;
        f_103377_.f_104207_ = visible;
        f_103378_.f_104207_ = visible;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Sleeves, pants and jacket copy their limbs as Minecraft does, but the cloak's crouch and
        // chest-armour offsets that Minecraft's PlayerModel also sets are not kept here.
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103378_.m_104315_(f_102810_);
    }
}

/*
 * Implements a passive thief spell that reacts to dodges instead of key presses. onPlayerDodged
 * checks level, cooldown, equipped slot, hostility, world and a chance roll, then starts the
 * cooldown and queues a counter through ThiefSpellManager. performCounter runs that counter as
 * either a melee strike, which may plant a dagger, or a thrown dagger. Each settled dagger calls
 * onDaggerSettled, which recalls all of the owner's daggers once the settled count reaches
 * max_daggers, adding a damage bonus after the vengeful_return milestone. A key press only recalls
 * daggers, and refreshDodgeBonus keeps a LevelingBridge dodge bonus in step with whether the spell
 * is known and equipped.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.entity.ThiefDaggerEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Contre-attaque (Voleur) : sort passif. Equipe dans la barre, il reagit a chaque esquive du
 * Voleur avec {@code chance_percent} % de chance : corps a corps jusqu'a
 * {@code melee_range_blocks}, ou dague lancee au-dela (jusqu'a {@code projectile_range}).
 * {@code cooldown_ticks} fixe le temps minimum entre deux contre-attaques.
 *
 * <p>Tant que moins de {@code max_daggers} dagues de ce sort sont actives, chaque contre-attaque
 * plante une dague dans la cible. A la {@code max_daggers}-ieme dague plantee, toutes les dagues
 * du Voleur reviennent. L'appui sur la touche du sort les rappelle aussi.</p>
 *
 * <p>Tant que le sort est equipe et connu, il donne un bonus d'esquive physique et magique
 * ({@code dodge_bonus_percent} %, via Leveling), sous la cle {@value #DODGE_BONUS_SOURCE}.</p>
 */
public class CounterStrikeSpellDefinition extends ThiefSpellDefinition {

    /**
     * The constructor is private, so the dodge hook, the counter and the dagger callbacks all use
     * this one instance.
     */
    public static final CounterStrikeSpellDefinition INSTANCE = new CounterStrikeSpellDefinition();

    public static final String ID = "counter_strike";

    public static final String MILESTONE_COUNTER_INSTINCT = "counter_instinct";
    public static final String MILESTONE_VENGEFUL_RETURN = "vengeful_return";

    /** Cle dediee du bonus d'esquive physique/magique (Leveling). */
    public static final String DODGE_BONUS_SOURCE = "aylelrpgspells:counter_strike_dodge";
    /** Ancien id du palier 10. */
    private static final String LEGACY_VENGEFUL_THREAD = "vengeful_thread";
    /** Ancien id du palier 20. */
    private static final String LEGACY_CROSS_COUNTER = "cross_counter";

    /** Geste de la contre-attaque au corps a corps. */
    public static final String GESTURE_RISING = "laceration_slash_a";
    /** Geste de lancer de dague, pour la contre-attaque a distance. */
    public static final String GESTURE_THROW = "cast_thief_throw";
    /** Angle de la frappe au corps a corps. */
    private static final float ANGLE_RISING = -0.85f;

    /**
     * No superclass arguments are passed; id, cost, cooldown and damage come from the overrides
     * below.
     */
    private CounterStrikeSpellDefinition() {}

    @Override public String getId() { return ID; }

    @Override public Item getSpellItem() { return ModItems.COUNTER_STRIKE_BOOK.get(); }

    @Override protected int defaultCost() { return 0; }                 // passif, pas de mana a l'activation
    @Override protected int defaultCooldownTicks() { return 20; }       // 1 s
    @Override public int getCastDurationTicks() { return 0; }           // la contre-attaque est instantanee

    @Override public double getDefaultBaseDamage() { return 6.6; }
    @Override public double getDefaultRatioPercent() { return 66.0; }
    @Override public double getDefaultStandaloneBaseDamage() { return 5.28; }

    /**
     * Lists the previous defaults for the same keys: 6.0, 60.0 and 4.8 against 6.6, 66.0 and 5.28
     * here, plus old chances of 30 and 40 against the current 50 and 60.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 6.0, "ratio_percent", 60.0,
                "standalone_base_damage", 4.8, "chance_percent", 30.0,
                "milestone_chance_percent", 40.0);
    }
    /**
     * performCounter launches thrown daggers with this range plus a further 4 blocks, so the
     * default gives 28.
     */
    @Override public double getDefaultProjectileRange() { return 24.0; }

    /** XP par contre-attaque : comme un sort de {@code xp_per_counter} secondes de recharge. */
    @Override public double getCastXp() {
        // Both factors have a floor of 0 and are multiplied. With defaults, 8.0 × 1.0 gives 8 XP
        // per counter, while xp_per_cooldown_second at 1.5 would give 12.
        return Math.max(0.0, cfg("xp_per_counter", 8.0))
                * Math.max(0.0, JsonConfigManager.getSystemDouble("xp_per_cooldown_second", 1.0));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_COUNTER_INSTINCT);
        m.addProperty("20", MILESTONE_VENGEFUL_RETURN);
        return m;
    }

    /** Anciens ids des paliers. */
    @Override public JsonObject getLegacyDefaultMilestones() {
        // The old milestone ids sit at the same levels, 10 and 20, as the current ones.
        JsonObject old = new JsonObject();
        old.addProperty("10", LEGACY_VENGEFUL_THREAD);
        old.addProperty("20", LEGACY_CROSS_COUNTER);
        return old;
    }

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        // The _comment_ keys are notes stored in the JSON next to the values they explain; the
        // getters below read only the value keys.
        entry.addProperty("_comment_counter", "Sort passif : chance_percent % de contre-attaquer a chaque esquive. Corps a corps jusqu'a melee_range_blocks, dague lancee au-dela (jusqu'a projectile_range). cooldown_ticks = temps minimum entre deux contre-attaques.");
        entry.addProperty("chance_percent", 50.0);
        entry.addProperty("_comment_counter_instinct", "Palier 10 : chance de contre-attaque portee a milestone_chance_percent %.");
        entry.addProperty("milestone_chance_percent", 60.0);
        entry.addProperty("melee_range_blocks", 4.0);
        entry.addProperty("_comment_max_daggers", "A la max_daggers-ieme dague de Contre-attaque plantee, toutes les dagues du Voleur reviennent.");
        entry.addProperty("max_daggers", 5);
        entry.addProperty("_comment_vengeful_return", "Palier 20 : le rappel automatique donne +vengeful_return_bonus_percent % a chaque dague qui revient.");
        entry.addProperty("vengeful_return_bonus_percent", 10.0);
        entry.addProperty("_comment_dodge_bonus", "Sort range dans la barre : +dodge_bonus_percent % de score d'esquive physique et magique (avec Leveling).");
        entry.addProperty("dodge_bonus_percent", 10.0);
        entry.addProperty("_comment_xp", "XP de sort a chaque contre-attaque qui part : comme un sort de xp_per_counter secondes de recharge.");
        entry.addProperty("xp_per_counter", 8.0);
    }

    /** Chance de base de contre-attaquer, en %. */
    public double getChancePercent() {
        // Clamped to 0..100, so a configured 120 acts as 100.
        return Math.max(0, Math.min(100, cfg("chance_percent", 50.0)));
    }

    /** Chance portee par le palier Contre-attaque instinctive (remplace la base). */
    public double getMilestoneChancePercent() {
        return Math.max(0, Math.min(100, cfg("milestone_chance_percent", 60.0)));
    }

    /** Chance effective au niveau donne : palier si atteint, sinon base. */
    public double getChancePercent(int level) {
        // The milestone chance replaces the base chance rather than adding to it. With the default
        // milestone table and config, level 9 gives 50 and level 10 gives 60.
        return hasMilestone(MILESTONE_COUNTER_INSTINCT, level)
                ? getMilestoneChancePercent() : getChancePercent();
    }

    /** Portee du corps a corps (blocs) : en-dessous de ce rayon, contre-attaque au corps a corps. */
    public double getMeleeRange() {
        // Clamped to 1..8 blocks. performCounter uses melee when the distance is at most this
        // value, so a target at exactly 4.0 is still melee.
        return Math.max(1, Math.min(8, cfg("melee_range_blocks", 4.0)));
    }

    /** Nombre de dagues plantees par le lanceur avant le rappel automatique de TOUTES ses dagues. */
    public int getMaxDaggers() {
        // Clamped to 1..24. The same count stops new daggers from being planted in performCounter
        // and triggers the automatic recall in onDaggerSettled.
        return Math.max(1, Math.min(24, cfgInt("max_daggers", 5)));
    }

    /** Bonus de degats sur chaque dague prise par le rappel automatique (Rappel vengeur). */
    public double getVengefulBonusPercent() {
        // Has a floor of 0 but no ceiling. onDaggerSettled turns it into the multiplier 1 +
        // percent/100, so 10 gives 1.1.
        return Math.max(0, cfg("vengeful_return_bonus_percent", 10.0));
    }

    /** Bonus d'esquive (physique et magie) applique tant que le sort est equipe (Leveling). */
    public double getDodgeBonusPercent() {
        return Math.max(0, cfg("dodge_bonus_percent", 10.0));
    }

    /** (Re)applique (ou retire) le bonus d'esquive via {@link LevelingBridge} selon l'etat
     *  equipe du joueur. */
    public void refreshDodgeBonus(ServerPlayer player) {
        // Without LevelingBridge loaded nothing is applied or removed, so any bonus already set is
        // left as it is.
        if (player == null || !LevelingBridge.isLoaded()) {
            return;
        }
        // A missing capability counts as not equipped or not known, which leads to the removal
        // branch.
        boolean inBar = player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .map(e -> e.getSlotOf(ID) >= 0)
                .orElse(false);
        boolean known = player.getCapability(PlayerSpellCapability.SPELL_DATA)
                .map(d -> d.isKnown(ID))
                .orElse(false);
        double percent = getDodgeBonusPercent();
        // All four conditions must hold, including LevelingBridge.canUseSpell. Otherwise the bonus
        // under DODGE_BONUS_SOURCE is removed, so unequipping, forgetting the spell or setting the
        // percent to 0 clears it on the next refresh.
        if (inBar && known && percent > 0 && LevelingBridge.canUseSpell(player, this)) {
            // The same percent goes to both physical and magic dodge, under the one source id that
            // the removal branch also uses.
            Map<String, Double> bonuses = Map.of(
                    "physical_dodge", percent,
                    "magic_dodge", percent
            );
            LevelingBridge.setDerivedStatPercentBonus(player, DODGE_BONUS_SOURCE, bonuses);
        } else {
            LevelingBridge.removeStatBonus(player, DODGE_BONUS_SOURCE);
        }
    }

    // === Passif : pas d'effet maintenu ni de barre de cast ===

    @Override
    public boolean startsCooldownOnEffectEnd() {
        // The cooldown is started directly in onPlayerDodged when a counter fires, since this
        // spell has no sustained effect to end.
        return false;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        return false;
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // Jamais actif : rien a faire.
    }

    /** L'appui rappelle toutes les dagues du lanceur (en plus du rappel automatique au
     *  {@code max_daggers}-ieme impact plante), pas de contre-attaque manuelle. */
    @Override
    public boolean onPressBeforeCast(ServerPlayer player, int spellLevel, int slotIndex) {
        // With daggers of this spell still out, a press recalls everything; otherwise it only
        // sends the gray passive notice through m_5661_. No counter-attack is ever cast from a key
        // press.
        if (ThiefSpellManager.hasDaggers(player.m_20148_(), ID)) {
            ThiefSpellManager.recallEverything(player);
        } else {
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.counter_strike.passive").m_130940_(ChatFormatting.GRAY), true);
        }
        return true;
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Instantane, rien a executer au bout de la barre de cast.
    }

    /**
     * Point d'entree passif apres une esquive : tente la contre-attaque si le sort est connu et
     * equipe, hors recharge, que l'attaquant est un ennemi du meme monde et que le jet de chance
     * reussit.
     */
    public void onPlayerDodged(ServerPlayer player, LivingEntity attacker) {
        // A null on either side, or either entity failing m_6084_, ends the attempt with nothing
        // changed.
        if (player == null || attacker == null || !player.m_6084_() || !attacker.m_6084_()) {
            return;
        }

        PlayerSpellData spellCap = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (spellCap == null) {
            return;
        }
        // A level of 0 or less means the spell is not learned. The counter is refused while the
        // stored cooldown expiry is later than m_9236_().m_46467_().
        int level = spellCap.getLevel(ID);
        if (level <= 0 || spellCap.getCooldownExpiry(ID) > player.m_9236_().m_46467_()) {
            return;
        }

        EquippedSpellsData equippedCap = player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        // getSlotOf gives a negative value when the spell is not in the bar, and the dodge then
        // gets no response.
        if (equippedCap == null || equippedCap.getSlotOf(ID) < 0) {
            return;
        }

        // Hostility and the same m_9236_() instance are both required; performCounter repeats
        // these checks itself before acting.
        if (!ThiefSpellManager.isFoe(player, attacker) || attacker.m_9236_() != player.m_9236_()) {
            return;
        }

        // The roll is scaled by 100 and must fall strictly below the chance. At a 50 % chance, a
        // roll of 0.49 (49.0) counters and 0.50 (50.0) does not.
        if (player.m_217043_().m_188500_() * 100.0 >= getChancePercent(level)) {
            return;
        }
        // The cooldown starts only after a successful roll and before the counter is queued. A
        // failed roll costs no cooldown, but a counter later dropped by performCounter's checks
        // still spent it.
        SpellCastManager.startCooldown(player, this);

        // Queued at stage 0, the only stage performCounter acts on.
        ThiefSpellManager.queueCounter(player, attacker, level, 0, 1);
    }

    /**
     * Execute la contre-attaque : au corps a corps si l'ennemi est dans le rayon de corps a corps,
     * sinon dague lancee s'il est a portee et visible.
     */
    public void performCounter(ServerPlayer player, LivingEntity attacker, int level, int stage) {
        if (stage != 0 || !player.m_6084_() || !attacker.m_6084_()
                || attacker.m_9236_() != player.m_9236_() || !ThiefSpellManager.isFoe(player, attacker)) {
            return;
        }
        // Distance from m_20270_ decides the mode: at most getMeleeRange means melee. Beyond that,
        // a throw needs the distance within getProjectileRange(level) and a passing m_142582_
        // check; otherwise nothing happens and no progression is counted.
        double dist = player.m_20270_(attacker);
        boolean melee = dist <= getMeleeRange();
        if (!melee && (dist > getProjectileRange(level) || !player.m_142582_(attacker))) {
            return;
        }
        // Counts daggers of this spell already active before this counter. With max_daggers 5,
        // four out still plants; five out does not.
        boolean plant = ThiefSpellManager.countActive(player.m_20148_(), ID) < getMaxDaggers();
        if (melee) {
            meleeHit(player, attacker, level, plant);
        } else {
            SpellCastManager.broadcastGesture(player, GESTURE_THROW);
            // Depuis la main : la dague lancee part bien du personnage a l'image.
            Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
            // Aims from the hand point at the centre of the attacker's bounding box, giving the
            // direction passed to launchDagger.
            Vec3 toward = attacker.m_20191_().m_82399_().m_82546_(start);
            // Marge de portee de 4 blocs au-dela de la portee du sort.
            ThiefDaggerEntity dagger = launchDagger(player, level, start, toward,
                    attacker, getProjectileRange(level) + 4.0);
            if (!plant) {
                dagger.setReturnOnHit(true); // Quota de dagues atteint : la dague revient apres l'impact.
            }
            // After either branch, progression counts every counter that passed the range checks,
            // even when the melee strike then returns early.
            playThrowSound(player, 1.1f);
        }
        // Progression : chaque contre-attaque qui part compte comme un lancer.
        SpellProgressionManager.onSpellCast(player, this);
    }

    /** Contre-attaque au corps a corps. Sans plantage, un degat de frappe. */
    private void meleeHit(ServerPlayer player, LivingEntity attacker, int level, boolean plant) {
        // Gesture and sound play before the strike, so they occur even when strike reports no hit.
        SpellCastManager.broadcastGesture(player, GESTURE_RISING);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.THIEF_DAGGER_THROW.get(), SoundSource.PLAYERS, 0.7f, 1.4f);
        // A false result from strike ends the melee counter: no onDaggerPlanted call and no
        // planted dagger.
        if (!strike(player, attacker, null, level, 1.0, ANGLE_RISING)) {
            return;
        }
        // onDaggerPlanted runs after every landed strike with the damage from lastStrikeDamage,
        // whether or not a dagger is then planted.
        onDaggerPlanted(player, attacker, lastStrikeDamage(level));
        // Planting also requires the attacker to still pass m_6084_ after the strike, so a killing
        // blow plants nothing.
        if (plant && attacker.m_6084_()) {
            // Plantage : une dague est creee et plantee directement dans l'attaquant.
            ThiefDaggerEntity dagger = new ThiefDaggerEntity(player.m_9236_(), player, this, level);
            Vec3 from = player.m_146892_();
            // The range is anchored at the player's m_146892_ point, the same point later passed
            // to plantInto.
            dagger.setRange(from, getProjectileRange(level));
            player.m_9236_().m_7967_(dagger);
            ThiefSpellManager.register(player, dagger);
            dagger.plantInto(attacker, from);
        }
    }

    @Override
    public void onDaggerSettled(ServerPlayer owner, ThiefDaggerEntity dagger) {
        // A la max_daggers-ieme dague de Contre-attaque plantee, toutes les dagues du Voleur
        // rappellent vers lui (pas seulement la derniere plantee).
        if (ThiefSpellManager.countSettled(owner.m_20148_(), ID) < getMaxDaggers()) {
            return;
        }
        // Falls back to level 1 when the capability is missing, so the level-20 bonus is not
        // applied in that case with the default table.
        int level = owner.getCapability(PlayerSpellCapability.SPELL_DATA)
                .map(d -> d.getLevel(ID))
                .orElse(1);
        // Rappel vengeur (niv 20) : bonus de vengeful_return_bonus_percent % sur chaque dague.
        final double bonus = hasMilestone(MILESTONE_VENGEFUL_RETURN, level) ? 1.0 + getVengefulBonusPercent() / 100.0 : 1.0;
        // The multiplier is 1.0 before the milestone. At level 20 with the default 10 %, it is 1.1
        // for every recalled dagger.
        ThiefSpellManager.recallEverything(owner, bonus);
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_COUNTER_INSTINCT.equals(effectId)) {
            // Shows the base chance, then the milestone chance (50 then 60 with defaults);
            // unrecognised ids fall through to the superclass.
            return Component.m_237110_("spell.aylelrpgspells.counter_strike.milestone." + effectId, fmt(getChancePercent()), fmt(getMilestoneChancePercent()));
        }
        if (MILESTONE_VENGEFUL_RETURN.equals(effectId)) {
            // Shows the clamped dagger count that triggers the recall, then the bonus percent.
            return Component.m_237110_("spell.aylelrpgspells.counter_strike.milestone." + effectId, getMaxDaggers(), fmt(getVengefulBonusPercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    /** Lignes du grimoire propres a ce sort : chance de contre-attaque et bonus d'esquive. */
    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The chance line follows the given level, so with the default table it switches to the
        // milestone chance from level 10.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.counter_strike.grimoire.chance", fmt(getChancePercent(spellLevel))),
                Component.m_237110_("spell.aylelrpgspells.counter_strike.grimoire.dodge", fmt(getDodgeBonusPercent()))
        );
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Five arguments in order: chance for the level, melee range, cooldown in seconds (20
        // ticks gives 1), max daggers and dodge percent.
        return new Object[]{fmt(getChancePercent(spellLevel)), fmt(getMeleeRange()), fmt(getCooldownTicks() / 20.0), getMaxDaggers(), fmt(getDodgeBonusPercent())};
    }

}

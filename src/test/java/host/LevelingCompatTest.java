package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.client.AngelWingsClientRenderAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.FireballProjectile;
import com.calnotia.aylelrpgspells.entity.MornespritEntity;
import com.calnotia.aylelrpgspells.handler.InvisibilityStateManager;
import com.calnotia.aylelrpgspells.handler.SpellBookDropPoolRegistrar;
import com.calnotia.aylelrpgspells.handler.SpellMasterService;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.EquipSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellMasterActionPacket;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/** The mod beside aylelrpgleveling (its API stand-in): compat listeners, pages, bridges, and the leveling costs. */
class LevelingCompatTest {
    private static final Host HOST = start();

    private static Host start() {
        try {
            Log.quiet = true;
            return new Host(true, Files.createTempDirectory("world"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> run(String... lines) throws Exception {
        int from = Log.LINES.size();
        for (String line : lines) HOST.exec(line);
        return List.copyOf(Log.LINES.subList(from, Log.LINES.size()));
    }

    private static boolean logged(List<String> log, String part) {
        return log.stream().anyMatch(l -> l.contains(part));
    }

    /** Takes the class card, learns the spell and puts it on bar slot 1, as the grimoire tab does. */
    private static void learnAndEquip(String cardId, String spellId, int level) throws Exception {
        run("esc", "class " + cardId, "/aylelrpgspells niveau Dev " + spellId + " " + level);
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, spellId));
        CalnotiaRPGAPI.restorePlayerMana(HOST.player, CalnotiaRPGAPI.getPlayerMaxMana(HOST.player));
        CalnotiaRPGAPI.restoreEndurance(HOST.player, CalnotiaRPGAPI.getPlayerMaxEndurance(HOST.player));
    }

    /** A fresh zombie at the point, away from the other tests' ones. */
    private static Zombie zombie(double x, double z) throws Exception {
        run("summon zombie " + x + " 0 " + z);
        return HOST.level.m_45976_(Zombie.class, new AABB(x - 0.5, -1, z - 0.5, x + 0.5, 3, z + 0.5)).get(0);
    }

    private static PlayerSpellData spells() {
        return HOST.player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    @Test
    void compatModeRegistersItsPartsAndACastPaysManaInsteadOfHunger() throws Exception {
        assertTrue(CalnotiaRPGAPI.getGrimoireTabs().stream().anyMatch(t -> t.getTabId().equals("spells")));
        assertNotNull(CalnotiaRPGAPI.getNpcNotorietyPage("spell_master"));
        assertFalse(CalnotiaRPGAPI.getHudTimerEffects().isEmpty());
        assertTrue(SpellBookDropPoolRegistrar.isHandledByPool());

        // The spell book is the grimoire tab of the leveling mod; the bar is filled from it.
        run("class mage_feu", "/aylelrpgspells niveau Dev fireball 1");
        List<String> equip = run("grimoire spells", "drag 511 78 585 529", "esc");
        assertTrue(logged(equip, "EquipSpellPacket"), equip.toString());
        Zombie target = zombie(0, 8);
        float mana = CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player);
        HOST.player.m_36324_().m_38705_(20);
        List<String> cast = run("look 0 1 8", "key R", "tick 40");
        assertTrue(logged(cast, "zombie took"), cast.toString());
        assertTrue(target.m_21223_() < target.m_21233_());
        assertTrue(CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player) < mana);
        assertEquals(20, HOST.player.m_36324_().m_38702_());
    }

    @Test
    void castIsRefusedWithoutManaAndLockedSpellsNeedTheirClass() throws Exception {
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, ""));
        learnAndEquip("mage_feu", "mornesprit", 1); // a necromancer's spell
        EquippedSpellsData bar = HOST.player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        assertFalse("mornesprit".equals(bar.getSpellInSlot(0)));
        learnAndEquip("mage_feu", "big_fireball", 1);
        assertEquals("big_fireball", bar.getSpellInSlot(0));
        CalnotiaRPGAPI.consumeMana(HOST.player, CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player));
        List<String> log = run("key R", "tick 2");
        assertTrue(logged(log, "message.aylelrpgspells.cast.no_mana"), log.toString());
        CalnotiaRPGAPI.restorePlayerMana(HOST.player, 100);
    }

    @Test
    void spellBooksAreFoundInTheLevelingSourcesAndJoinItsDropPool() throws Exception {
        assertTrue(CalnotiaRPGAPI.getDroppableItems().contains(ModItems.FIREBALL_BOOK.get()));
        assertFalse(CalnotiaRPGAPI.getDroppableItems().contains(Items.f_42616_));
        run("give fireball_book", "give minecraft:emerald 3");
        LevelingBridge.requestSpellBookSnapshot();
        List<LevelingBridge.SourcedItem> books = LevelingBridge.spellBookSnapshot();
        assertEquals(1, books.size());
        assertTrue(books.get(0).stack().m_41720_() instanceof SpellBookItem);
    }

    @Test
    void spellMasterPaysInValensWhenTheEconomyIsThereElseInEmeraldsFromTheSources() throws Exception {
        openSpellMaster(-1.5);
        EquippedSpellsData bar = HOST.player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);

        CalnotiaRPGAPI.setValensEconomy(true);
        int slots = bar.getSlotCount();
        long price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_VALENS, slots);
        CalnotiaRPGAPI.depositValens(HOST.player, price + 5);
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.buySlot(slots, price));
        assertEquals(slots + 1, bar.getSlotCount());
        assertEquals(5, CalnotiaRPGAPI.getValensBalance(HOST.player));

        CalnotiaRPGAPI.setValensEconomy(false);
        slots = bar.getSlotCount();
        price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_EMERALDS, slots);
        long emeralds = CalnotiaRPGAPI.countPlayerItemsInSources(HOST.player, s -> s.m_150930_(Items.f_42616_));
        run("give minecraft:emerald " + price);
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.buySlot(slots, price));
        assertEquals(slots + 1, bar.getSlotCount());
        assertEquals(emeralds, CalnotiaRPGAPI.countPlayerItemsInSources(HOST.player, s -> s.m_150930_(Items.f_42616_)));
        run("esc");
    }

    /** Summons a Spell Master beside Dev and right-clicks it (its screen opens). */
    private static void openSpellMaster(double x) throws Exception {
        run("esc", "summon spell_master " + x + " 0 -1.5");
        Entity master = HOST.level.m_45976_(LivingEntity.class, new AABB(x - 0.2, -1, -1.7, x + 0.2, 3, -1.3)).get(0);
        run("interact " + master.m_19879_());
    }

    @Test
    void spellMasterNotorietyPageLetterCardsAndInkTimer() throws Exception {
        openSpellMaster(1.5);
        List<String> page = run("click 660 318", "screen", "esc");
        assertTrue(logged(page, "gui.aylelrpgspells.notoriety_page.earn.fuse"), page.toString());
        assertTrue(logged(page, "Milestones: [5, 10, 15, 20, 25, 30]"), page.toString());

        List<ItemStack> rare = CalnotiaRPGAPI.getNotorietyLetterCardOptions("spell_master", "RARE");
        assertFalse(rare.isEmpty());
        assertTrue(rare.stream().allMatch(s -> s.m_41720_() instanceof SpellBookItem b && b.getRarity().name().equals("RARE")));
        assertTrue(CalnotiaRPGAPI.getNotorietyLetterCardOptions("spell_master", "rare").isEmpty());

        var timer = CalnotiaRPGAPI.getHudTimerEffects().entrySet().iterator().next();
        assertEquals(ModMobEffects.ARCANE_INK.get(), timer.getKey().get());
        assertEquals(ModItems.ARCANE_INK.get(), timer.getValue().get().m_41720_());
    }

    @Test
    void summonsAreListedAsCompanionsAndLeaveWithTheClass() throws Exception {
        learnAndEquip("necromancer", "mornesprit", 1);
        run("key R", "tick 60");
        MornespritEntity spirit = MornespritEntity.activeOf(HOST.player.m_20148_());
        assertNotNull(spirit);
        assertTrue(CalnotiaRPGAPI.getPartyCompanions(HOST.player).stream()
                .anyMatch(c -> c.entity() == spirit && c.maxMana() > 0));

        run("class mage_feu");
        assertNull(MornespritEntity.activeOf(HOST.player.m_20148_()));
        assertTrue(CalnotiaRPGAPI.getPartyCompanions(HOST.player).isEmpty());
    }

    @Test
    void lightAngelWingsAreDrawnThroughTheLevelingRenderer() throws Exception {
        learnAndEquip("paladin", "light_angel", 1);
        run("key R", "tick 60");
        int before = AngelWingsClientRenderAPI.getDrawCalls();
        HOST.frame(false);
        assertTrue(AngelWingsClientRenderAPI.getDrawCalls() > before);
    }

    @Test
    void npcSpellCastSpawnsTheProjectileOnlyForItsSpellsAndOnce() throws Exception {
        Zombie caster = zombie(-10, 6), target = zombie(-10, 12);
        Vec3 eye = caster.m_146892_();
        var execute = new CalnotiaNpcSpellCastEvent(caster, "fireball", CalnotiaNpcSpellCastEvent.Mode.EXECUTE, eye, new Vec3(0, 0, 1), 20, target);
        MinecraftForge.EVENT_BUS.post(execute);
        assertTrue(execute.isHandled());
        run("tick 40");
        assertFalse(target.m_6084_());

        var demo = new CalnotiaNpcSpellCastEvent(caster, "big_fireball", CalnotiaNpcSpellCastEvent.Mode.DEMO, eye, new Vec3(0, 0, 1), 10, null);
        MinecraftForge.EVENT_BUS.post(demo);
        assertTrue(demo.isHandled());

        int projectiles = HOST.level.m_45976_(FireballProjectile.class, caster.m_20191_().m_82400_(40)).size();
        var other = new CalnotiaNpcSpellCastEvent(caster, "frost_bolt", CalnotiaNpcSpellCastEvent.Mode.EXECUTE, eye, new Vec3(0, 0, 1), 10, caster);
        var noTarget = new CalnotiaNpcSpellCastEvent(caster, "fireball", CalnotiaNpcSpellCastEvent.Mode.EXECUTE, eye, new Vec3(0, 0, 1), 10, null);
        var done = new CalnotiaNpcSpellCastEvent(caster, "big_fireball", CalnotiaNpcSpellCastEvent.Mode.DEMO, eye, new Vec3(0, 0, 1), 10, null);
        done.setHandled();
        for (var e : List.of(other, noTarget, done)) MinecraftForge.EVENT_BUS.post(e);
        assertFalse(other.isHandled());
        assertFalse(noTarget.isHandled());
        assertEquals(projectiles, HOST.level.m_45976_(FireballProjectile.class, caster.m_20191_().m_82400_(40)).size());
    }

    @Test
    void frozenEndedShattersTheTargetAFrostBoltFrozeOnItsNeighbours() throws Exception {
        Zombie frozen = zombie(-8, 8), neighbour = zombie(-9.5, 8);
        frozen.m_21051_(Attributes.f_22276_).m_22100_(100);
        frozen.m_21153_(100);
        learnAndEquip("mage_givre", "frost_bolt", 20); // shatter milestone
        for (int i = 0; i < 5 && !CalnotiaRPGAPI.isFrozen(frozen); i++) {
            // A bolt that does not freeze marks nothing: the end of a freeze then shatters nothing.
            MinecraftForge.EVENT_BUS.post(new CalnotiaFrozenEndedEvent(frozen));
            assertEquals(neighbour.m_21233_(), neighbour.m_21223_());
            frozen.m_6034_(-8, 0, 8);
            spells().setCooldownExpiry("frost_bolt", 0);
            run("look -8 1 8", "key R", "tick 60");
        }
        assertTrue(CalnotiaRPGAPI.isFrozen(frozen));
        MinecraftForge.EVENT_BUS.post(new CalnotiaFrozenEndedEvent(frozen));
        assertTrue(neighbour.m_21223_() < neighbour.m_21233_());
        // The mark is used once.
        float health = neighbour.m_21223_();
        MinecraftForge.EVENT_BUS.post(new CalnotiaFrozenEndedEvent(frozen));
        assertEquals(health, neighbour.m_21223_());
    }

    @Test
    void shadowStrikeSpawnsTheShadowAndCooldownRequestsCutRunningCooldowns() throws Exception {
        Zombie target = zombie(-5, -8);
        int from = Log.LINES.size();
        MinecraftForge.EVENT_BUS.post(new CalnotiaAssassinShadowDoubleStrikeEvent(HOST.player, target));
        List<String> strike = List.copyOf(Log.LINES.subList(from, Log.LINES.size()));
        assertTrue(logged(strike, "shadow_dance_shadow") && logged(strike, "shadow_dance_slash"), strike.toString());

        // A quarter of the full cooldown (aquatic orb 160 ticks, gust 300), floored at now.
        long now = HOST.level.m_46467_();
        spells().setCooldownExpiry("aquatic_orb", now + 160);
        spells().setCooldownExpiry("gust", now + 10);
        MinecraftForge.EVENT_BUS.post(new CalnotiaSpellCooldownReductionRequestEvent(HOST.player, 25));
        assertEquals(now + 120, spells().getCooldownExpiry("aquatic_orb"));
        assertEquals(now, spells().getCooldownExpiry("gust"));
    }

    @Test
    void dodgeCountersOnlyWithTheSpellOnTheBarAndOffCooldown() throws Exception {
        Zombie attacker = zombie(5, -3);
        HOST.player.m_6034_(5, 0, -5);
        run("class voleur", "/aylelrpgspells niveau Dev counter_strike 1");
        MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerDodgedAttackEvent(HOST.player, attacker));
        run("tick 5");
        assertEquals(attacker.m_21233_(), attacker.m_21223_()); // learned but not on the bar

        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, "counter_strike"));
        for (int i = 0; i < 30 && spells().getCooldownExpiry("counter_strike") <= HOST.level.m_46467_(); i++) {
            MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerDodgedAttackEvent(HOST.player, attacker));
        }
        run("tick 5");
        float health = attacker.m_21223_();
        assertTrue(health < attacker.m_21233_());
        MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerDodgedAttackEvent(HOST.player, attacker));
        run("tick 5");
        assertEquals(health, attacker.m_21223_()); // on cooldown
        HOST.player.m_6034_(0.5, 0, 0.5);
    }

    @Test
    void failedPickpocketBreaksTheThiefsInvisibility() throws Exception {
        Zombie victim = zombie(-3, -3);
        learnAndEquip("assassin", "shadow_cloak", 1);
        float mana = CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player), endurance = CalnotiaRPGAPI.getPlayerCurrentEndurance(HOST.player);
        run("key R", "tick 30");
        assertTrue(InvisibilityStateManager.isInvisible(HOST.player.m_20148_()));
        // An assassin pays this spell in endurance (a thief would pay mana).
        assertTrue(CalnotiaRPGAPI.getPlayerCurrentEndurance(HOST.player) < endurance);
        assertEquals(mana, CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player));
        int from = Log.LINES.size();
        MinecraftForge.EVENT_BUS.post(new CalnotiaStealthActionFailedEvent(HOST.player, victim, CalnotiaStealthActionFailedEvent.Action.PICKPOCKET));
        assertFalse(InvisibilityStateManager.isInvisible(HOST.player.m_20148_()));
        assertTrue(logged(Log.LINES.subList(from, Log.LINES.size()), "shadow_cloak.break.pickpocket"));
        assertTrue(spells().getCooldownExpiry("shadow_cloak") > HOST.level.m_46467_());
    }

    @Test
    void knightLanceLandsItsThreeHitsThroughTheSpellDamageApi() throws Exception {
        Zombie target = zombie(12, 4);
        HOST.player.m_6034_(12, 0, 0);
        learnAndEquip("chevalier", "knight_lance", 1);
        List<String> log = run("look 12 1 4", "key R", "tick 60");
        assertEquals(3, log.stream().filter(l -> l.contains("[damage] entity.minecraft.zombie took")).count(), log.toString());
        target.m_146870_();
        HOST.player.m_6034_(0.5, 0, 0.5);
    }
}

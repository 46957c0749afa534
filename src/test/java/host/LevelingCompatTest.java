/*
 * Drives one shared game host through scripted input lines and checks how the spells mod works
 * beside the leveling mod's API: registered tabs, pages and drop pools, cast costs in mana or
 * endurance, the Spell Master's two currencies, companions, NPC casts and posted events. Each
 * helper call to run notes how many log lines exist, executes its lines on HOST and returns only
 * the lines they added, so each assertion sees one step's output. HOST is built once for the
 * class, and its world, player, bar, cooldowns and entities carry over from test to test. For that
 * reason tests summon zombies at separate coordinates, refill mana, clear cooldowns and move the
 * player back to where they found it.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.client.AngelWingsClientRenderAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;

/** The mod beside aylelrpgleveling (its API stand-in): compat listeners, pages, bridges, and the leveling costs. */
class LevelingCompatTest {
    /**
     * Created once when the class loads and shared by every test, so a class, bar slot, cooldown
     * or entity left by one test is still there for the next.
     */
    private static final Host HOST = start();

    /**
     * Turns off log echo and builds the host in a new temporary world directory; a failure is
     * rethrown unchecked because the static initializer that calls this cannot throw checked
     * exceptions.
     */
    private static Host start() {
        try {
            Log.quiet = true;
            return new Host(true, Files.createTempDirectory("world"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Slices Log.LINES from its size before the lines to its size after and copies the slice, so
     * later logging cannot change the result; e.g. 120 lines before and 125 after returns the
     * entries at indexes 120 to 124.
     */
    private static List<String> run(String... lines) throws Exception {
        int from = Log.LINES.size();
        for (String line : lines) HOST.exec(line);
        return List.copyOf(Log.LINES.subList(from, Log.LINES.size()));
    }

    /**
     * True when any line contains the fragment as a substring, so callers can match a message key
     * without its full line.
     */
    private static boolean logged(List<String> log, String part) {
        return log.stream().anyMatch(l -> l.contains(part));
    }

    /** Takes the class card, learns the spell and puts it on bar slot 1, as the grimoire tab does. */
    private static void learnAndEquip(String cardId, String spellId, int level) throws Exception {
        // Closes any open screen first so the class and level commands reach the host, then picks
        // the class card and sets the spell's level through the mod command.
        run("esc", "class " + cardId, "/aylelrpgspells niveau Dev " + spellId + " " + level);
        // Slot index 0 is bar slot 1, the one the R key casts.
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, spellId));
        // Refills both pools because earlier tests on the shared player may have drained them,
        // which would make the next cast fail.
        CalnotiaRPGAPI.restorePlayerMana(HOST.player, CalnotiaRPGAPI.getPlayerMaxMana(HOST.player));
        CalnotiaRPGAPI.restoreEndurance(HOST.player, CalnotiaRPGAPI.getPlayerMaxEndurance(HOST.player));
    }

    /** A fresh zombie at the point, away from the other tests' ones. */
    private static Zombie zombie(double x, double z) throws Exception {
        run("summon zombie " + x + " 0 " + z);
        // The box is one block square around the point and spans heights -1 to 3, so get(0)
        // returns the zombie just summoned as long as no earlier zombie stands on the same spot.
        return HOST.level.m_45976_(Zombie.class, new AABB(x - 0.5, -1, z - 0.5, x + 0.5, 3, z + 0.5)).get(0);
    }

    private static PlayerSpellData spells() {
        // Gives null when the capability is absent; callers use the result without checking.
        return HOST.player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    @Test
    void compatModeRegistersItsPartsAndACastPaysManaInsteadOfHunger() throws Exception {
        // Checks the registrations first: the spells grimoire tab, the spell_master notoriety
        // page, at least one HUD timer effect, and book drops handled by the leveling pool.
        assertTrue(CalnotiaRPGAPI.getGrimoireTabs().stream().anyMatch(t -> t.getTabId().equals("spells")));
        assertNotNull(CalnotiaRPGAPI.getNpcNotorietyPage("spell_master"));
        assertFalse(CalnotiaRPGAPI.getHudTimerEffects().isEmpty());
        assertTrue(SpellBookDropPoolRegistrar.isHandledByPool());

        // The spell book is the grimoire tab of the leveling mod; the bar is filled from it.
        run("class mage_feu", "/aylelrpgspells niveau Dev fireball 1");
        // The drag goes from the spell's entry on the grimoire tab to the bar at these screen
        // coordinates; a logged EquipSpellPacket shows the bar accepted it.
        List<String> equip = run("grimoire spells", "drag 511 78 585 529", "esc");
        assertTrue(logged(equip, "EquipSpellPacket"), equip.toString());
        Zombie target = zombie(0, 8);
        float mana = CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player);
        // Sets the value the last assertion compares with, so finding it still 20 after the cast
        // shows the cast cost mana and not hunger.
        HOST.player.m_36324_().m_38705_(20);
        // Aims at the zombie 8 blocks away and waits 40 ticks so the fireball can travel and hit.
        List<String> cast = run("look 0 1 8", "key R", "tick 40");
        assertTrue(logged(cast, "zombie took"), cast.toString());
        assertTrue(target.m_21223_() < target.m_21233_());
        assertTrue(CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player) < mana);
        assertEquals(20, HOST.player.m_36324_().m_38702_());
    }

    @Test
    void castIsRefusedWithoutManaAndLockedSpellsNeedTheirClass() throws Exception {
        // Empties slot 0 first, so a refused equip below cannot pass just because an older spell
        // was already there.
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, ""));
        learnAndEquip("mage_feu", "mornesprit", 1); // a necromancer's spell
        EquippedSpellsData bar = HOST.player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        // mornesprit belongs to another class, so the equip request from a mage_feu player is
        // refused and slot 0 keeps something else.
        assertFalse("mornesprit".equals(bar.getSpellInSlot(0)));
        learnAndEquip("mage_feu", "big_fireball", 1);
        assertEquals("big_fireball", bar.getSpellInSlot(0));
        // Spends exactly the current mana, leaving none, so pressing R must log the no_mana
        // message instead of casting.
        CalnotiaRPGAPI.consumeMana(HOST.player, CalnotiaRPGAPI.getPlayerCurrentMana(HOST.player));
        List<String> log = run("key R", "tick 2");
        assertTrue(logged(log, "message.aylelrpgspells.cast.no_mana"), log.toString());
        // Gives mana back because the next tests cast with the same shared player.
        CalnotiaRPGAPI.restorePlayerMana(HOST.player, 100);
    }

    @Test
    void spellBooksAreFoundInTheLevelingSourcesAndJoinItsDropPool() throws Exception {
        assertTrue(CalnotiaRPGAPI.getDroppableItems().contains(ModItems.FIREBALL_BOOK.get()));
        assertFalse(CalnotiaRPGAPI.getDroppableItems().contains(Items.f_42616_));
        // Emeralds are given alongside the book so the snapshot has to leave them out and hold
        // only the single spell book.
        run("give fireball_book", "give minecraft:emerald 3");
        LevelingBridge.requestSpellBookSnapshot();
        List<LevelingBridge.SourcedItem> books = LevelingBridge.spellBookSnapshot();
        assertEquals(1, books.size());
        assertTrue(books.get(0).stack().m_41720_() instanceof SpellBookItem);
    }

    @Test
    void spellMasterPaysInValensWhenTheEconomyIsThereElseInEmeraldsFromTheSources() throws Exception {
        // Summons at x -1.5 so this master stays apart from the one the notoriety test summons at
        // x 1.5.
        openSpellMaster(-1.5);
        EquippedSpellsData bar = HOST.player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);

        CalnotiaRPGAPI.setValensEconomy(true);
        int slots = bar.getSlotCount();
        // The price depends on the currency and on the current slot count, so it is read again
        // after each purchase.
        long price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_VALENS, slots);
        // Deposits the price plus 5, so exactly 5 left afterwards shows the purchase took the full
        // price once.
        CalnotiaRPGAPI.depositValens(HOST.player, price + 5);
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.buySlot(slots, price));
        assertEquals(slots + 1, bar.getSlotCount());
        assertEquals(5, CalnotiaRPGAPI.getValensBalance(HOST.player));

        CalnotiaRPGAPI.setValensEconomy(false);
        slots = bar.getSlotCount();
        price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_EMERALDS, slots);
        // Counts emeralds in every leveling source before the give, so an equal count after the
        // purchase means exactly the given price was taken.
        long emeralds = CalnotiaRPGAPI.countPlayerItemsInSources(HOST.player, s -> s.m_150930_(Items.f_42616_));
        run("give minecraft:emerald " + price);
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.buySlot(slots, price));
        assertEquals(slots + 1, bar.getSlotCount());
        assertEquals(emeralds, CalnotiaRPGAPI.countPlayerItemsInSources(HOST.player, s -> s.m_150930_(Items.f_42616_)));
        // Closes the Spell Master screen so later tests do not start inside it.
        run("esc");
    }

    /** Summons a Spell Master beside Dev and right-clicks it (its screen opens). */
    private static void openSpellMaster(double x) throws Exception {
        // The search box is 0.4 wide around x and spans z -1.7 to -1.3, matching the summon point
        // at z -1.5; interacting with the entity id opens its screen.
        run("esc", "summon spell_master " + x + " 0 -1.5");
        Entity master = HOST.level.m_45976_(LivingEntity.class, new AABB(x - 0.2, -1, -1.7, x + 0.2, 3, -1.3)).get(0);
        run("interact " + master.m_19879_());
    }

    @Test
    void spellMasterNotorietyPageLetterCardsAndInkTimer() throws Exception {
        openSpellMaster(1.5);
        // The click opens the notoriety page, and screen logs what it shows, including the earn
        // text and the milestone list.
        List<String> page = run("click 660 318", "screen", "esc");
        assertTrue(logged(page, "gui.aylelrpgspells.notoriety_page.earn.fuse"), page.toString());
        assertTrue(logged(page, "Milestones: [5, 10, 15, 20, 25, 30]"), page.toString());

        // Queries the letter callback with upper-case and lower-case rarity: only RARE yields
        // arcane coprin books, the lower-case call logs an empty list, and fireball_book never
        // appears.
        List<String> callbacks = run("companion letters spell_master RARE", "companion letters spell_master rare", "companion timers");
        assertTrue(logged(callbacks, "RARE: [1 aylelrpgspells:arcane_coprin_book, "), callbacks.toString());
        assertFalse(logged(callbacks, "fireball_book"), callbacks.toString());
        assertTrue(logged(callbacks, "spell_master rare: []"), callbacks.toString());
        assertTrue(logged(callbacks, "HUD timer aylelrpgspells:arcane_ink, icon 1 aylelrpgspells:arcane_ink"), callbacks.toString());
    }

    @Test
    void summonsAreListedAsCompanionsAndLeaveWithTheClass() throws Exception {
        learnAndEquip("paladin", "light_angel", 1);
        run("key R", "tick 60");
        List<String> angel = run("companion party");
        // The angel is listed at level 1 and reports 0.0/0.0 mana.
        assertTrue(logged(angel, "entity.aylelrpgspells.light_angel level 1, mana 0.0/0.0"), angel.toString());
        // Clears light_angel's cooldown because the wings test casts it again on the same shared
        // player.
        spells().setCooldownExpiry("light_angel", 0);

        learnAndEquip("necromancer", "mornesprit", 10);
        run("key R", "tick 60");
        MornespritEntity spirit = MornespritEntity.activeOf(HOST.player.m_20148_());
        List<String> party = run("companion party");
        // At level 10 the spirit is the only companion listed, with full mana of 84.5.
        assertEquals(List.of("[companion] party #" + spirit.m_19879_() + " entity.aylelrpgspells.mornesprit level 10, mana 84.5/84.5"), party);
        // Past its spawning, the spirit takes on a foe Dev hits and pays its lantern in mana; the companion gives a fifth back.
        Zombie foe = zombie(3, 8);
        run("tick 40");
        foe.m_6469_(HOST.player.m_269291_().m_269075_(HOST.player), 1);
        // Waits up to ten more rounds of 10 ticks for the spirit's mana to drop, which happens
        // once it has joined the fight against the zombie.
        for (int i = 0; i < 10 && spirit.getMana() == spirit.getMaxMana(); i++) run("tick 10");
        float spent = spirit.getMana();
        assertTrue(spent < spirit.getMaxMana());
        List<String> restored = run("companion restore " + spirit.m_19879_() + " 0.2");
        // Checks the restore by arithmetic: e.g. if the spirit is down to 60.0, restoring 0.2 of
        // 84.5 gives 60.0 + 16.9 = 76.9; Locale.ROOT keeps a dot as the decimal separator.
        assertTrue(logged(restored, String.format(Locale.ROOT, "mana %.1f/84.5", spent + 0.2F * 84.5F)), restored.toString());

        // Changing class removes the active spirit, after which the party list is empty.
        run("class mage_feu");
        assertNull(MornespritEntity.activeOf(HOST.player.m_20148_()));
        assertEquals(List.of(), run("companion party"));
    }

    @Test
    void lightAngelWingsAreDrawnThroughTheLevelingRenderer() throws Exception {
        learnAndEquip("paladin", "light_angel", 1);
        run("key R", "tick 60");
        // Counts draw calls across one rendered frame; an increase shows the angel's wings went
        // through the leveling renderer.
        int before = AngelWingsClientRenderAPI.getDrawCalls();
        HOST.frame(false);
        assertTrue(AngelWingsClientRenderAPI.getDrawCalls() > before);
    }

    @Test
    void npcSpellCastSpawnsTheProjectileOnlyForItsSpells() throws Exception {
        // Caster and target stand 6 blocks apart, far from the other tests' zombies.
        Zombie caster = zombie(-10, 6), target = zombie(-10, 12);
        String npc = "companion npccast " + caster.m_19879_() + " ";
        // execute at level 20 with a target id must be handled and kill the target within 40
        // ticks.
        List<String> execute = run(npc + "fireball execute 20 " + target.m_19879_(), "tick 40");
        assertTrue(logged(execute, "npc cast fireball by #" + caster.m_19879_() + ": handled"), execute.toString());
        assertTrue(logged(execute, "zombie died"), execute.toString());
        assertFalse(target.m_6084_());

        // demo at level 10 has no target yet still spawns the fireball projectile.
        List<String> demo = run(npc + "big_fireball demo 10");
        assertTrue(logged(demo, "fireball_projectile") && logged(demo, "big_fireball by #" + caster.m_19879_() + ": handled"), demo.toString());
        // Both requests must log not handled: frost_bolt does not go through this path, and the
        // fireball request carries no target id; neither spawns a projectile.
        List<String> others = run(npc + "frost_bolt execute 10 " + caster.m_19879_(), npc + "fireball execute 10");
        assertEquals(2, others.stream().filter(l -> l.endsWith(": not handled")).count(), others.toString());
        assertFalse(logged(others, "fireball_projectile"), others.toString());
    }

    @Test
    void frozenEndedShattersTheTargetAFrostBoltFrozeOnItsNeighbours() throws Exception {
        Zombie frozen = zombie(-8, 8), neighbour = zombie(-9.5, 8);
        // Raises max health and health to 100 so the zombie survives several bolts while the loop
        // waits for a freeze.
        frozen.m_21051_(Attributes.f_22276_).m_22100_(100);
        frozen.m_21153_(100);
        learnAndEquip("mage_givre", "frost_bolt", 20); // shatter milestone
        // Casts at most five times, since a bolt does not always freeze its target.
        for (int i = 0; i < 5 && !CalnotiaRPGAPI.isFrozen(frozen); i++) {
            // A bolt that does not freeze marks nothing: the end of a freeze then shatters nothing.
            run("companion frozen-end " + frozen.m_19879_());
            assertEquals(neighbour.m_21233_(), neighbour.m_21223_());
            // Moves the zombie back to its spot in case a hit pushed it, so the next aim still
            // lands on it.
            frozen.m_6034_(-8, 0, 8);
            // Clears the cooldown so each iteration's R press can cast again at once.
            spells().setCooldownExpiry("frost_bolt", 0);
            run("look -8 1 8", "key R", "tick 60");
        }
        assertTrue(CalnotiaRPGAPI.isFrozen(frozen));
        List<String> shatter = run("companion frozen-end " + frozen.m_19879_());
        assertTrue(logged(shatter, "zombie took"), shatter.toString());
        assertTrue(neighbour.m_21223_() < neighbour.m_21233_());
        // The mark is used once.
        float health = neighbour.m_21223_();
        run("companion frozen-end " + frozen.m_19879_());
        assertEquals(health, neighbour.m_21223_());
    }

    @Test
    void shadowStrikeSpawnsTheShadowAndCooldownRequestsCutRunningCooldowns() throws Exception {
        Zombie target = zombie(-5, -8);
        List<String> strike = run("companion shadow-strike " + target.m_19879_());
        assertTrue(logged(strike, "shadow_dance_shadow") && logged(strike, "shadow_dance_slash"), strike.toString());

        // A quarter of the full cooldown (aquatic orb 160 ticks, gust 300), floored at now.
        long now = HOST.level.m_46467_();
        // Worked through: aquatic_orb has 160 left, and a quarter of its 160 is 40, leaving 120;
        // gust has 10 left, and a quarter of its 300 is 75, giving -65, which the floor turns into
        // 0, so its expiry becomes now.
        spells().setCooldownExpiry("aquatic_orb", now + 160);
        spells().setCooldownExpiry("gust", now + 10);
        List<String> cut = run("companion cooldown 25");
        assertTrue(logged(cut, "cooldown aquatic_orb: 120 ticks left") && logged(cut, "cooldown gust: 0 ticks left"), cut.toString());
        assertEquals(now + 120, spells().getCooldownExpiry("aquatic_orb"));
        assertEquals(now, spells().getCooldownExpiry("gust"));
    }

    @Test
    void dodgeCountersOnlyWithTheSpellOnTheBarAndOffCooldown() throws Exception {
        Zombie attacker = zombie(5, -3);
        // Puts the player two blocks from the attacker so the counter is in reach.
        HOST.player.m_6034_(5, 0, -5);
        String dodge = "companion dodge " + attacker.m_19879_();
        run("class voleur", "/aylelrpgspells niveau Dev counter_strike 1", dodge, "tick 5");
        assertEquals(attacker.m_21233_(), attacker.m_21223_()); // learned but not on the bar

        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(0, "counter_strike"));
        // Repeats the dodge up to 30 times until the counter fires, seen as counter_strike's
        // cooldown expiry moving past the current game time.
        for (int i = 0; i < 30 && spells().getCooldownExpiry("counter_strike") <= HOST.level.m_46467_(); i++) run(dodge);
        List<String> counter = run("tick 5");
        assertTrue(logged(counter, "zombie took"), counter.toString());
        float health = attacker.m_21223_();
        assertTrue(health < attacker.m_21233_());
        run(dodge, "tick 5");
        assertEquals(health, attacker.m_21223_()); // on cooldown
        // Moves the player back to the spot the other tests assume.
        HOST.player.m_6034_(0.5, 0, 0.5);
    }

    @Test
    void fearStatePlaysTheFearAnimationOnTheLocalPlayerUntilItEnds() throws Exception {
        // A fear duration of 40 starts the feared animation, and a duration of 0 stops it.
        assertTrue(logged(run("companion fear 40"), "fear layer plays aylelrpgspells:feared"));
        assertTrue(logged(run("companion fear 0"), "fear layer plays nothing"));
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
        // Notes the log position by hand because the event is posted directly instead of through
        // run.
        int from = Log.LINES.size();
        MinecraftForge.EVENT_BUS.post(new CalnotiaStealthActionFailedEvent(HOST.player, victim, CalnotiaStealthActionFailedEvent.Action.PICKPOCKET));
        assertFalse(InvisibilityStateManager.isInvisible(HOST.player.m_20148_()));
        assertTrue(logged(Log.LINES.subList(from, Log.LINES.size()), "shadow_cloak.break.pickpocket"));
        // Breaking the cloak also starts its cooldown.
        assertTrue(spells().getCooldownExpiry("shadow_cloak") > HOST.level.m_46467_());
    }

    @Test
    void knightLanceLandsItsThreeHitsThroughTheSpellDamageApi() throws Exception {
        Zombie target = zombie(12, 4);
        HOST.player.m_6034_(12, 0, 0);
        learnAndEquip("chevalier", "knight_lance", 1);
        List<String> log = run("look 12 1 4", "key R", "tick 60");
        // Counts zombie damage lines, one per lance hit, so exactly three shows each hit went
        // through the spell damage API.
        assertEquals(3, log.stream().filter(l -> l.contains("[damage] entity.minecraft.zombie took")).count(), log.toString());
        // Removes the zombie so it cannot be caught by later tests' searches or spells.
        target.m_146870_();
        HOST.player.m_6034_(0.5, 0, 0.5);
    }
}

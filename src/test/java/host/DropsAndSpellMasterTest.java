/*
 * Checks book drops from killed mobs and from chest loot against spell_drop_rates.json, then
 * drives the Spell Master NPC. The NPC is placed and opened, then used to buy bar slots, transmute
 * books into XP, fuse books, and read the archives. The drop tests call rates(...) first, which
 * writes a rate file with one rarity at 1.0 and reloads it, so the books each source adds can be
 * computed from the item registry. The Spell Master tests use openMaster(), which empties the
 * inventory and reuses or places one NPC. They then click fixed screen positions and read the
 * drawn frame for the answer.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.client.gui.SpellMasterScreen;
import com.calnotia.aylelrpgspells.config.SpellDropConfigLoader;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.entity.SpellMasterEntity;
import com.calnotia.aylelrpgspells.handler.SpellBookChestDropHandler;
import com.calnotia.aylelrpgspells.handler.SpellMasterService;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.calnotia.aylelrpgspells.spell.book.SpellBookTierAndFusionRules;
import com.calnotia.aylelrpgspells.style.TooltipStyle;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.RegistryObject;

/** Book drops from mobs and chests (spell_drop_rates.json), and the Spell Master NPC with its screen. */
class DropsAndSpellMasterTest {
    /**
     * This is the prefix of the translation keys the Spell Master screen draws; drawn(...)
     * searches for it as a substring.
     */
    private static final String K = "gui.aylelrpgspells.spell_master.";
    // Spell Master screen at the host's 960x540 window: sidebar buttons, the confirm button, first list rows.
    private static final String SLOTS = "click 660 149", TRANSMUTE = "click 660 183", FUSE = "click 660 217",
            ARCHIVES = "click 660 251", CONFIRM = "click 500 396", FIRST_BOOK = "click 370 170",
            FIRST_SPELL = "click 520 170", FIRST_FUSE_ROW = "click 400 183";

    // ---- drops ----

    @Test
    void killedZombieDropsEveryBookOfTheRarityRatedOne() throws Exception {
        // The empty container rarity matches no rarity name, so containers are rated 0 for every
        // rarity.
        rates(true, "MYTHIQUE", "");
        List<String> dropped = killZombie();
        assertFalse(dropped.isEmpty());
        // The sorted lists must be equal, so each MYTHIQUE book drops exactly once and the zombie
        // drops nothing else.
        assertEquals(booksOf(TooltipStyle.Rarity.MYTHIQUE), sorted(dropped));
    }

    @Test
    void aKilledMobThatIsNoMonsterDropsNoBook() throws Exception {
        rates(true, "MYTHIQUE", "");
        // The Spell Master counts as no monster, so after its kill and 21 more ticks no item
        // entity spawns.
        int npc = spawned(HostFixture.run("summon spell_master 0 0 -5"), "aylelrpgspells:spell_master").get(0);
        assertEquals(List.of(), spawned(HostFixture.run("kill " + npc, "tick 21"), "minecraft:item"));
    }

    @Test
    void chestLootAddsTheBooksOfTheContainerRate() throws Exception {
        rates(true, "", "LEGENDAIRE");
        List<String> books = booksOf(TooltipStyle.Rarity.LEGENDAIRE);
        // The loot line lists its stacks as "count id", separated by commas.
        String loot = HostFixture.run("loot chest").stream().filter(l -> l.startsWith("[loot] chest: ")).findFirst().orElseThrow();
        for (String book : books) assertTrue(loot.contains("1 " + book), book);
        // The number of entries must equal the number of LEGENDAIRE books, so rarities rated 0 add
        // nothing.
        assertEquals(books.size(), loot.split(", ").length, "a rarity at 0 adds nothing");
    }

    @Test
    void conditionsOfTheModifierDataKeepTheBooksToTheTablesTheyName() throws Exception {
        rates(true, "", "LEGENDAIRE");
        Host h = HostFixture.host();
        // Builds the modifier from JSON with one loot_table_id condition naming the simple dungeon
        // chest.
        IGlobalLootModifier modifier = SpellBookChestDropHandler.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"conditions\": [{\"condition\": \"forge:loot_table_id\", \"loot_table_id\": \"minecraft:chests/simple_dungeon\"}]}")).result().orElseThrow();
        for (String table : List.of("minecraft:chests/simple_dungeon", "minecraft:gameplay/fishing")) {
            // Each table gets a fresh context, so the queried id from one pass does not carry over
            // to the next.
            LootContext context = new LootContext(new LootParams.Builder(h.level).create(), h.level.m_213780_());
            context.setQueriedLootTableId(ResourceLocation.m_135820_(table));
            // The dungeon table receives every LEGENDAIRE book, while the fishing table fails the
            // condition and gets none.
            int books = table.contains("chests") ? booksOf(TooltipStyle.Rarity.LEGENDAIRE).size() : 0;
            assertEquals(books, modifier.apply(new ObjectArrayList<>(), context).size(), table);
        }
    }

    @Test
    void disabledDropSystemLeavesMobsAndChestsWithoutBooks() throws Exception {
        // With the system disabled, both sources must stay empty even though their rarity is rated
        // 1.0.
        rates(false, "MYTHIQUE", "MYTHIQUE");
        assertEquals(List.of(), killZombie());
        assertTrue(HostFixture.logged(HostFixture.run("loot chest"), "[loot] chest: []"));
    }

    @Test
    void blockAndDamageSourceLootIsLeftAlone() throws Exception {
        rates(true, "", "MYTHIQUE");
        Host h = HostFixture.host();
        LootParams.Builder block = new LootParams.Builder(h.level)
                .m_287286_(LootContextParams.f_81461_, Blocks.f_50069_.m_49966_());
        LootParams.Builder mob = new LootParams.Builder(h.level)
                .m_287286_(LootContextParams.f_81457_, h.level.m_269111_().m_269425_());
        // Neither context has a queried loot table id set, and modifyLoot must return both lists
        // still empty.
        for (LootParams.Builder params : List.of(block, mob)) {
            ObjectArrayList<ItemStack> loot = ForgeHooks.modifyLoot(new ObjectArrayList<>(),
                    new LootContext(params.create(), h.level.m_213780_()));
            assertEquals(0, loot.size());
        }
    }

    // ---- Spell Master ----

    @Test
    void spellMasterItemPlacesTheNpcAndInteractOpensItsScreen() throws Exception {
        Host h = HostFixture.host();
        closeScreen();
        // Using the item on the block at 2 -1 3 places the NPC and must use up the stack.
        List<String> log = HostFixture.run("give spell_master", "useon 2 -1 3");
        assertTrue(HostFixture.logged(log, "[spawn] aylelrpgspells:spell_master"));
        assertTrue(h.player.m_21205_().m_41619_(), "the item is used up");
        // The NPC just placed is the last entry of the entity list.
        SpellMasterEntity master = (SpellMasterEntity) h.level.entityList().get(h.level.entityList().size() - 1);
        // An x of 2.5 means the NPC stands centred on the block it was used on.
        assertEquals(2.5, master.m_20185_());
        log = HostFixture.run("interact " + master.m_19879_(), "tick");
        assertTrue(HostFixture.logged(log, "server -> client SpellMasterStatePacket"));
        SpellMasterMenu menu = assertInstanceOf(SpellMasterMenu.class, h.player.f_36096_);
        // The menu opened on the server must belong to this NPC's UUID.
        assertEquals(master.m_20148_(), menu.getNpcUuid());
        assertInstanceOf(SpellMasterScreen.class, h.mc.f_91080_);
    }

    @Test
    void buyingABarSlotTakesTheEmeraldsAndOpensTheSlot() throws Exception {
        openMaster();
        int slots = slotCount();
        // The price depends on how many slots the bar has now, so it is read before the purchase.
        long price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_EMERALDS, slots);
        // Exactly the price in emeralds is given, so a correct purchase leaves none.
        HostFixture.run("give minecraft:emerald " + price, "tick", SLOTS, CONFIRM, CONFIRM, "tick");
        assertEquals(slots + 1, slotCount());
        assertEquals(0, count(s -> s.m_150930_(Items.f_42616_)));
        assertTrue(drawn(K + "slots.bought[" + (slots + 1) + "]"));
    }

    @Test
    void buyingASlotWithoutEnoughEmeraldsTellsSoAndKeepsTheBar() throws Exception {
        openMaster();
        int slots = slotCount();
        long price = SpellMasterService.getSlotPrice(SpellMasterService.CURRENCY_EMERALDS, slots);
        // One emerald short: the slot count, the emeralds and the bar must all stay as they were.
        HostFixture.run("give minecraft:emerald " + (price - 1), "tick", SLOTS, CONFIRM, CONFIRM, "tick");
        assertEquals(slots, slotCount());
        assertEquals(price - 1, count(s -> s.m_150930_(Items.f_42616_)));
        assertTrue(drawn(K + "not_enough"));
    }

    @Test
    void transmutingABookSpendsItForSpellXp() throws Exception {
        Host h = HostFixture.host();
        HostFixture.run("/aylelrpgspells niveau Dev fireball 1");
        SpellMasterEntity master = openMaster();
        PlayerSpellData data = h.player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        double xp = data.getXp("fireball");
        // Picks the first book in the list and the first spell, then confirms. The 64 emeralds
        // cover the price.
        HostFixture.run("give minecraft:emerald 64", "give fireball_book", "tick", TRANSMUTE, FIRST_BOOK, FIRST_SPELL,
                CONFIRM, CONFIRM, "tick");
        assertTrue(drawn(K + "transmute.done"));
        assertEquals(0, count(st -> st.m_41720_() instanceof SpellBookItem));
        // The book's XP either raised the level or added to the XP within the current level.
        assertTrue(data.getLevel("fireball") > 1 || data.getXp("fireball") > xp);
        // The emeralds taken must equal the transmutation price for the rarity of the fireball
        // book.
        assertEquals(64 - SpellMasterService.getTransmutationPrice(SpellMasterService.CURRENCY_EMERALDS, fireballRarity()),
                count(st -> st.m_150930_(Items.f_42616_)));
        assertTrue(master.isTransmuting(), "the master plays the scene");
    }

    @Test
    void fusingTwoBooksSpendsThePairForOneBook() throws Exception {
        Host h = HostFixture.host();
        SpellMasterEntity master = openMaster();
        // Two books of the same kind fill one fusion row, and the row is clicked once for each
        // book.
        HostFixture.run("give fireball_book 2", "tick", FUSE, FIRST_FUSE_ROW, FIRST_FUSE_ROW, "tick", CONFIRM, "tick");
        boolean success = drawn(K + "fusion.success");
        assertTrue(success || drawn(K + "fusion.failure"));
        List<ItemStack> books = h.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof SpellBookItem).toList();
        assertEquals(1, books.size());
        assertEquals(1, books.get(0).m_41613_());
        // Fusion can fail. A success leaves one tier-2 book and a failure leaves one tier-1 book;
        // either way the pair is spent.
        assertEquals(success ? 2 : 1, SpellBookTierAndFusionRules.getTier(books.get(0)));
        assertTrue(master.isActing(), "the master plays the scene");
    }

    @Test
    void archivesShowTheRankingTheServerSends() throws Exception {
        // Learnt from its book, which records it in the archives (its name sorts after fireball's, the transmute test's first spell).
        closeScreen();
        HostFixture.run("give warrior_unleashed_book", "use");
        openMaster();
        List<String> log = HostFixture.run(ARCHIVES, "tick");
        assertTrue(HostFixture.logged(log, "server -> client SyncSpellRankingPacket"));
        // Drawn text shows up in quotes in the element's string, which is why the quote is part of
        // the search.
        assertTrue(drawn("\"#1\""));
        assertTrue(drawn("\"Dev"));
    }

    // ---- helpers ----

    /** Writes spell_drop_rates.json with one rarity at 1.0 for mobs and one for containers (others 0), then reloads it. */
    private static void rates(boolean enabled, String mobRarity, String containerRarity) throws Exception {
        // Makes sure the host exists before its config folder is written and the loader runs.
        HostFixture.host();
        StringBuilder mob = new StringBuilder(), container = new StringBuilder();
        for (TooltipStyle.Rarity r : TooltipStyle.Rarity.values()) {
            // Builds entries such as "BASIQUE": 0.0, with 1.0 only for the chosen rarity; an
            // unknown or empty name leaves every rarity at 0.
            mob.append(mob.length() > 0 ? ", " : "").append('"').append(r.name()).append("\": ").append(r.name().equals(mobRarity) ? 1.0 : 0.0);
            container.append(container.length() > 0 ? ", " : "").append('"').append(r.name()).append("\": ").append(r.name().equals(containerRarity) ? 1.0 : 0.0);
        }
        Files.writeString(Path.of("config", "aylelrpgspells", "spell_drop_rates.json"), "{\"enabled\": " + enabled
                + ", \"rarity_drop_rules\": {\"mob\": {" + mob + "}, \"container\": {" + container + "}}, \"drop_blacklist\": []}");
        // Reloading applies the new rates at once, without starting the host again.
        SpellDropConfigLoader.load();
    }

    /** Summons a zombie, kills it, and returns the item ids of what its death spawned, sorted. */
    private static List<String> killZombie() throws Exception {
        Host h = HostFixture.host();
        int zombie = spawned(HostFixture.run("summon zombie 0 0 3"), "minecraft:zombie").get(0);
        List<String> items = new ArrayList<>();
        for (int id : spawned(HostFixture.run("kill " + zombie), "minecraft:item")) {
            // Each spawned item entity is looked up by its id and its stack's item is turned into
            // a string id.
            items.add(((ItemEntity) h.level.m_6815_(id)).m_32055_().m_41720_().toString());
        }
        return sorted(items);
    }

    private static List<Integer> spawned(List<String> log, String type) {
        List<Integer> ids = new ArrayList<>();
        for (String line : log) {
            // Takes the number after '#' up to the next space. For example, "[spawn]
            // minecraft:item #42 ..." yields 42.
            if (line.startsWith("[spawn] " + type + " #")) ids.add(Integer.parseInt(line.split("#")[1].split(" ")[0]));
        }
        return ids;
    }

    private static List<String> booksOf(TooltipStyle.Rarity rarity) {
        List<String> out = new ArrayList<>();
        // Scans every item the mod registers and keeps the spell books of the given rarity, by
        // registry id.
        for (RegistryObject<?> e : ModItems.ITEMS.getEntries()) {
            if (e.get() instanceof SpellBookItem book && book.getRarity() == rarity) out.add(e.getId().toString());
        }
        return sorted(out);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> out = new ArrayList<>(list);
        Collections.sort(out);
        return out;
    }

    /** Empties Dev's inventory and opens a Spell Master's screen (placing one first if none is there). */
    private static SpellMasterEntity openMaster() throws Exception {
        Host h = HostFixture.host();
        closeScreen();
        Collections.fill(h.player.m_150109_().f_35974_, ItemStack.f_41583_);
        // Reuses the first NPC already in the level, so repeated openings do not pile up NPCs.
        Entity master = h.level.entityList().stream().filter(e -> e instanceof SpellMasterEntity).findFirst().orElse(null);
        if (master == null) {
            HostFixture.run("give spell_master", "useon 0 -1 3");
            master = h.level.entityList().stream().filter(e -> e instanceof SpellMasterEntity).findFirst().orElseThrow();
        }
        HostFixture.run("interact " + master.m_19879_(), "tick");
        // Fails at once if the interaction did not open the Spell Master screen on the client.
        assertInstanceOf(SpellMasterScreen.class, h.mc.f_91080_);
        return (SpellMasterEntity) master;
    }

    private static void closeScreen() throws Exception {
        Host h = HostFixture.host();
        while (h.mc.f_91080_ != null) HostFixture.run("esc");
    }

    private static int slotCount() throws Exception {
        return HostFixture.host().player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null).getSlotCount();
    }

    private static boolean drawn(String part) throws Exception {
        // Builds a fresh frame and matches any drawn element whose string contains the text, so a
        // key prefix is enough.
        return HostFixture.host().frame(false).stream().anyMatch(d -> d.toString().contains(part));
    }

    private static long count(java.util.function.Predicate<ItemStack> kind) throws Exception {
        // Adds up the stack counts of the matching stacks. For example, stacks of 64 and 3 give
        // 67.
        return HostFixture.host().player.m_150109_().f_35974_.stream().filter(kind).mapToLong(ItemStack::m_41613_).sum();
    }

    private static TooltipStyle.Rarity fireballRarity() {
        // Finds the rarity of the first registered spell book whose spell id is fireball, and
        // throws if there is none.
        return ModItems.ITEMS.getEntries().stream().map(RegistryObject::get)
                .filter(i -> i instanceof SpellBookItem b && b.getSpellId().equals("fireball"))
                .map(i -> ((SpellBookItem) i).getRarity()).findFirst().orElseThrow();
    }
}

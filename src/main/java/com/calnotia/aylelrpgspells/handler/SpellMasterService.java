/*
 * Runs the server side of the spell master NPC: selling spell bar slots, transmuting spell books
 * into spell XP, fusing two identical books into a higher tier, and serving ranking pages. Every
 * action first checks isAtMaster, then re-derives prices and outcomes from server state and
 * compares them with what the client quoted, answering "stale" on any mismatch. Payment happens
 * only after all checks pass, and effects are applied only after payment. Each call ends in reply,
 * which sends the current currency and the balance read after the change, so the open UI always
 * shows the post-action amount.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.entity.SpellMasterEntity;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellMasterStatePacket;
import com.calnotia.aylelrpgspells.network.SyncSpellRankingPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.calnotia.aylelrpgspells.spell.book.SpellBookTierAndFusionRules;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpellMasterService {

    public static final byte CURRENCY_UNAVAILABLE = 0;
    public static final byte CURRENCY_VALENS = 1;
    public static final byte CURRENCY_EMERALDS = 2;

    private static final long[] DEFAULT_SLOT_VALENS = {15000L, 30000L, 60000L, 120000L, 240000L, 480000L};
    private static final long[] DEFAULT_SLOT_EMERALDS = {64L, 128L, 256L, 512L, 1024L, 2048L};
    private static final String K = "gui.aylelrpgspells.spell_master.";

    private SpellMasterService() {}

    /**
     * LevelingBridge availability 1 selects valens and 0 selects emeralds; any other value
     * disables every paid action.
     */
    public static byte getServerCurrency() {
        int valens = LevelingBridge.getValensAvailability();
        if (valens == 1) return CURRENCY_VALENS;
        if (valens == 0) return CURRENCY_EMERALDS;
        return CURRENCY_UNAVAILABLE;
    }

    /** Price of the next slot: configured ladder or defaults, doubled past the last known step. */
    public static long getSlotPrice(byte currency, int currentSlots) {
        boolean valens = currency == CURRENCY_VALENS;
        String key = valens ? "slot_prices_valens" : "slot_prices_emeralds";
        long[] defaults = valens ? DEFAULT_SLOT_VALENS : DEFAULT_SLOT_EMERALDS;
        // The first purchase from 0 or 1 slots both map to index 0.
        int index = Math.max(0, currentSlots - 1);

        long price = -1L;
        int known = index;
        for (; known >= 0; known--) {
            price = JsonConfigManager.getSystemArrayLong("spell_bar", key, known, -1L);
            if (price >= 0L) break;
        }
        // Nothing was configured at or below index, so the defaults are used, clamped to their
        // last entry.
        if (price < 0L) {
            known = Math.min(index, defaults.length - 1);
            price = defaults[known];
        }

        for (int i = known; i < index; i++) {
            price = price > (Long.MAX_VALUE / 2L) ? Long.MAX_VALUE : price * 2L;
        }
        return Math.max(0L, price);
    }

    public static long getTransmutationPrice(byte currency, TooltipStyle.Rarity bookRarity) {
        // The rarity ordinal indexes the default table, clamped to its last entry, so rarities
        // beyond the table reuse the highest default. Negative configured prices become 0, which
        // pay treats as free.
        int r = bookRarity.ordinal();
        if (currency == CURRENCY_VALENS) {
            double[] defs = JsonConfigManager.DEFAULT_TRANSMUTE_VALENS;
            return Math.max(0L, (long) JsonConfigManager.getSystemDouble(
                    "transmutation_price_valens", bookRarity.name(), defs[Math.min(r, defs.length - 1)]));
        }
        double[] defs = JsonConfigManager.DEFAULT_TRANSMUTE_EMERALDS;
        return Math.max(0L, (long) JsonConfigManager.getSystemDouble(
                "transmutation_price_emeralds", bookRarity.name(), defs[Math.min(r, defs.length - 1)]));
    }

    /** Thousands-separated with non-breaking spaces. */
    public static String formatAmount(long amount) {
        // Groups digits from the right. For 1234567 the separator goes before the digits at i = 1
        // and i = 4, giving "1 234 567" with non-breaking spaces.
        String digits = Long.toString(Math.abs(amount));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append('\u00A0');
            out.append(digits.charAt(i));
        }
        return amount < 0 ? "-" + out : out.toString();
    }

    // --- Validation shared by every action ----------------------------------

    private static boolean isAtMaster(ServerPlayer player) {
        // Requires the player's open menu to be a SpellMasterMenu that still reports itself valid
        // for this player, so actions from a closed or foreign menu are ignored silently.
        return player.f_36096_ instanceof SpellMasterMenu menu && menu.m_6875_(player);
    }

    private static SpellMasterEntity masterOf(ServerPlayer player) {
        if (!(player.f_36096_ instanceof SpellMasterMenu menu)) return null;
        // Resolves the NPC by the UUID stored in the menu and returns null when that entity is
        // gone or is of another type.
        return player.m_284548_().m_8791_(menu.getNpcUuid()) instanceof SpellMasterEntity master
                ? master : null;
    }

    // --- State refresh ------------------------------------------------------

    /** Open/refresh: sends the currency and the balance. */
    public static void sendState(ServerPlayer player) {
        if (!isAtMaster(player)) return;
        // Result 0 with an empty key is the plain refresh; the actions use 1 for success and 2 for
        // failure.
        reply(player, (byte) 0, "");
    }

    // --- Slot purchase ------------------------------------------------------

    /** @param expectedSlots the slot count the open UI quoted, to catch stale state */
    public static void buySlot(ServerPlayer player, int expectedSlots, long expectedPrice) {
        if (!isAtMaster(player)) return;

        EquippedSpellsData bar = player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        if (bar == null) return;

        int slots = bar.getSlotCount();
        // Checks run in this order so that no currency is taken when the bar is full, the economy
        // is off, or the quote is stale.
        if (slots >= EquippedSpellsData.getMaxSlots()) {
            reply(player, (byte) 2, K + "slots.full");
            return;
        }
        byte currency = getServerCurrency();
        if (currency == CURRENCY_UNAVAILABLE) {
            reply(player, (byte) 2, K + "economy_unavailable");
            return;
        }
        long price = getSlotPrice(currency, slots);
        // The slot count and the price must both match the client's quote, so a player never pays
        // a price they were not shown.
        if (slots != expectedSlots || price != expectedPrice) {
            reply(player, (byte) 2, K + "stale");
            return;
        }
        if (!pay(player, currency, price)) {
            reply(player, (byte) 2, K + "not_enough");
            return;
        }

        // The slot is added only after payment succeeded, and the bar is then synced to the
        // client.
        bar.addSlot();
        CapabilityEventHandler.syncSpellsToClient(player);
        reply(player, (byte) 1, K + "slots.bought", String.valueOf(slots + 1));
    }

    // --- Transmutation ------------------------------------------------------

    public static void transmute(ServerPlayer player, String sourceId, int slot,
                                 String bookItemId, String spellId, long expectedPrice) {
        if (!isAtMaster(player)) return;
        SpellMasterEntity master = masterOf(player);
        if (master == null) return;

        // An empty or null sourceId means the main inventory list; any other value is a
        // LevelingBridge source, whose slot bounds are left to the bridge.
        boolean inInventory = sourceId == null || sourceId.isEmpty();
        List<ItemStack> invItems = player.m_150109_().f_35974_;
        if (slot < 0 || (inInventory && slot >= invItems.size())) return;
        ItemStack stack = inInventory ? invItems.get(slot)
                : LevelingBridge.readSourceItem(player, sourceId, slot);
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The item id must equal the one the UI quoted, so a book that moved or was swapped since
        // the UI opened is rejected as stale.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof SpellBookItem book)
                || itemId == null || !itemId.toString().equals(bookItemId)) {
            reply(player, (byte) 2, K + "stale");
            return;
        }
        ISpellDefinition spell = SpellRegistry.get(spellId);
        PlayerSpellData spells = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        // Only a registered spell the player already knows can receive the XP.
        if (spell == null || spells == null || !spells.isKnown(spellId)) {
            reply(player, (byte) 2, K + "transmute.unknown_spell");
            return;
        }
        long xp = SpellBookTierAndFusionRules.getTransmutationXp(stack);
        if (xp <= 0L) {
            reply(player, (byte) 2, K + "transmute.no_xp");
            return;
        }

        byte currency = getServerCurrency();
        if (currency == CURRENCY_UNAVAILABLE) {
            reply(player, (byte) 2, K + "economy_unavailable");
            return;
        }
        long price = getTransmutationPrice(currency, book.getRarity());
        if (price != expectedPrice) {
            reply(player, (byte) 2, K + "stale");
            return;
        }
        if (!pay(player, currency, price)) {
            reply(player, (byte) 2, K + "not_enough");
            return;
        }

        // The book is consumed and turned into spell XP.
        String bookNameKey = stack.m_41720_().m_5524_();
        ItemStack shownBook = stack.m_41777_();
        shownBook.m_41764_(1);
        if (inInventory) {
            stack.m_41774_(1);
            player.m_150109_().m_6596_();
        } else {
            LevelingBridge.removeFromSource(player, sourceId, slot, 1);
        }

        // XP is granted only after the book was taken. The notoriety award depends on the book's
        // rarity.
        SpellProgressionManager.addSpellXp(player, spell, xp);
        SpellMasterNotorietyRules.award(player, SpellMasterNotorietyRules.transmutationPoints(book.getRarity()));

        reply(player, (byte) 1, K + "transmute.done",
                bookNameKey, formatAmount(xp), spell.getNameKey());
        // The showcase plays only when the master can make room for it; the transmutation itself
        // has already completed either way.
        if (master.makeRoomForPlayerScene()) {
            master.startTransmutation(player, book.getRarity(), shownBook);
        }
    }

    // --- Fusion -------------------------------------------------------------

    public static void fuse(ServerPlayer player, String mainSource, int mainSlot, String mainItemId,
                            String doubleSource, int doubleSlot,
                            int expectedTargetTier, int expectedPermille) {
        if (!isAtMaster(player)) return;
        SpellMasterEntity master = masterOf(player);
        if (master == null) return;

        String mainSrc = mainSource == null ? "" : mainSource;
        String doubleSrc = doubleSource == null ? "" : doubleSource;
        if (mainSlot < 0 || doubleSlot < 0) return;
        // Main and sacrificed books may be the same slot, and then that stack must hold at least
        // two books.
        boolean sameSlot = mainSrc.equals(doubleSrc) && mainSlot == doubleSlot;

        // Both books are re-read and checked against the item id the UI quoted;
        // any mismatch answers "stale".
        ItemStack main = readBook(player, mainSrc, mainSlot);
        ItemStack sacrificed = readBook(player, doubleSrc, doubleSlot);
        ResourceLocation mainId = ForgeRegistries.ITEMS.getKey(main.m_41720_());
        // The sacrificed book must be the same item as the main one. Its tier is not compared
        // here.
        if (main.m_41619_() || sacrificed.m_41619_() || !(main.m_41720_() instanceof SpellBookItem book)
                || mainId == null || !mainId.toString().equals(mainItemId)
                || sacrificed.m_41720_() != main.m_41720_()
                || (sameSlot && main.m_41613_() < 2)) {
            reply(player, (byte) 2, K + "stale");
            return;
        }

        int tier = SpellBookTierAndFusionRules.getTier(main);
        int target = tier + 1;
        if (target > SpellBookTierAndFusionRules.getMaxTier()) {
            reply(player, (byte) 2, K + "fusion.max_tier");
            return;
        }
        // Both the target tier and the per-mille success chance must match the UI's quote, so the
        // player never rolls against odds they were not shown.
        int permille = SpellBookTierAndFusionRules.getSuccessPermille(book.getRarity(), target);
        if (target != expectedTargetTier || permille != expectedPermille) {
            reply(player, (byte) 2, K + "stale");
            return;
        }

        double chance = SpellBookTierAndFusionRules.getSuccessPercent(book.getRarity(), target);
        // A uniform roll scaled to 0–100 is compared with the percentage, so a chance of 35.0
        // succeeds on rolls below 0.35. Fusion costs no currency.
        boolean success = player.m_217043_().m_188500_() * 100.0 < chance;

        // Copies for the showcase, taken before the stacks change.
        String bookNameKey = main.m_41720_().m_5524_();
        ItemStack shownKept = main.m_41777_();
        shownKept.m_41764_(1);
        ItemStack shownDouble = sacrificed.m_41777_();
        shownDouble.m_41764_(1);

        if (success) {
            ItemStack upgraded = main.m_255036_(1);
            // The merged-book counters of both books are summed and capped at 1 << 20 (1048576).
            int merged = SpellBookTierAndFusionRules.getMergedBooks(main)
                    + SpellBookTierAndFusionRules.getMergedBooks(sacrificed);
            SpellBookTierAndFusionRules.setTierAndMergedBooks(
                    upgraded, target, Math.min(1 << 20, merged));
            // When the main stack holds exactly the books being fused, the upgraded book
            // takes its place; otherwise both are taken and the result goes to the inventory.
            int takenFromMain = sameSlot ? 2 : 1;
            // For example, with separate slots and a main stack of exactly one book, the upgraded
            // book replaces it in place. A larger main stack loses one book, and the result goes
            // to the inventory or is dropped when the inventory is full.
            if (main.m_41613_() == takenFromMain) {
                // If the write into the slot is refused, the function replies stale before the
                // sacrificed book is removed.
                if (!writeBook(player, mainSrc, mainSlot, upgraded)) {
                    reply(player, (byte) 2, K + "stale");
                    return;
                }
                if (!sameSlot) removeBook(player, doubleSrc, doubleSlot);
            } else {
                removeBook(player, mainSrc, mainSlot);
                removeBook(player, doubleSrc, doubleSlot);
                if (!player.m_150109_().m_36054_(upgraded)) {
                    player.m_36176_(upgraded, false);
                }
            }
        } else {
            // On failure only the sacrificed book is consumed; the main book keeps its tier.
            removeBook(player, doubleSrc, doubleSlot);
        }

        SpellMasterNotorietyRules.award(player,
                SpellMasterNotorietyRules.fusionPoints(book.getRarity(), target, success));

        // The message carries the new tier on success and the unchanged tier on failure.
        reply(player, success ? (byte) 1 : (byte) 2,
                K + (success ? "fusion.success" : "fusion.failure"),
                bookNameKey, String.valueOf(success ? target : tier));
        if (master.makeRoomForPlayerScene()) {
            master.startFusion(player, book.getRarity(), shownKept, shownDouble, success);
        }
    }

    /**
     * An out-of-range inventory slot yields ItemStack.f_41583_ rather than throwing, so fuse's
     * validation turns a bad slot into a stale reply.
     */
    private static ItemStack readBook(ServerPlayer player, String sourceId, int slot) {
        if (sourceId.isEmpty()) {
            List<ItemStack> items = player.m_150109_().f_35974_;
            return slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
        }
        return LevelingBridge.readSourceItem(player, sourceId, slot);
    }

    private static boolean writeBook(ServerPlayer player, String sourceId, int slot, ItemStack stack) {
        if (sourceId.isEmpty()) {
            List<ItemStack> items = player.m_150109_().f_35974_;
            if (slot >= items.size()) return false;
            items.set(slot, stack);
            player.m_150109_().m_6596_();
            return true;
        }
        return LevelingBridge.setSourceItem(player, sourceId, slot, stack);
    }

    /**
     * Takes one book from the slot. An out-of-range inventory slot is skipped, but the inventory
     * is still marked changed.
     */
    private static void removeBook(ServerPlayer player, String sourceId, int slot) {
        if (sourceId.isEmpty()) {
            List<ItemStack> items = player.m_150109_().f_35974_;
            if (slot < items.size()) items.get(slot).m_41774_(1);
            player.m_150109_().m_6596_();
        } else {
            LevelingBridge.removeFromSource(player, sourceId, slot, 1);
        }
    }

    // --- Ranking ------------------------------------------------------------

    public static void sendRanking(ServerPlayer player, String requestedView, int page) {
        if (!isAtMaster(player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        // A null or unregistered view falls back to "general". The views list puts "general"
        // first, followed by every registered spell id in registry order.
        String view = (requestedView == null || !SpellRegistry.isKnown(requestedView))
                ? "general" : requestedView;
        List<String> views = new ArrayList<>();
        views.add("general");
        for (ISpellDefinition spell : SpellRegistry.getAll()) {
            views.add(spell.getId());
        }

        // The configured page size is truncated to an int and defaults to 100.
        int pageSize = (int) JsonConfigManager.getSystemDouble("spell_master", "ranking_page_size", 100.0D);
        SpellRankingData.Page result = SpellRankingData.get(server).getPage(view, page, pageSize);
        ModNetwork.CHANNEL.sendTo(new SyncSpellRankingPacket(view, views, result),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    // --- Economy bridge -----------------------------------------------------

    private static long getBalance(ServerPlayer player, byte currency) {
        if (currency == CURRENCY_VALENS) return LevelingBridge.getValensBalance(player);
        if (currency == CURRENCY_EMERALDS) return countEmeralds(player);
        // -1 signals that no balance applies when the economy is unavailable.
        return -1L;
    }

    private static boolean pay(ServerPlayer player, byte currency, long amount) {
        // Zero or negative amounts succeed without touching any balance.
        if (amount <= 0L) return true;
        if (currency == CURRENCY_VALENS) return LevelingBridge.tryWithdrawValens(player, amount);
        if (currency == CURRENCY_EMERALDS) return takeEmeralds(player, amount);
        return false;
    }

    private static long countEmeralds(ServerPlayer player) {
        if (LevelingBridge.isLoaded()) {
            // An emerald block counts as 9 emeralds, so 10 emeralds plus 2 blocks total 28. With
            // LevelingBridge loaded, its sources are counted instead of the plain inventory list.
            return LevelingBridge.countInSources(player, s -> s.m_150930_(Items.f_42616_))
                    + 9L * LevelingBridge.countInSources(
                            player, s -> s.m_150930_(Items.f_42110_));
        }
        long total = 0L;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(Items.f_42616_)) total += stack.m_41613_();
            else if (stack.m_150930_(Items.f_42110_)) total += 9L * stack.m_41613_();
        }
        return total;
    }

    private static boolean takeEmeralds(ServerPlayer player, long emeralds) {
        // Loose emeralds are taken first, then blocks rounded up. To pay 20 with 5 emeralds and 3
        // blocks: 15 remain, (15 + 8) / 9 = 2 blocks are taken, remaining becomes -3, and 3
        // emeralds are handed back as change.
        if (countEmeralds(player) < emeralds) return false;
        long remaining = emeralds;
        if (LevelingBridge.isLoaded()) {
            remaining -= LevelingBridge.removeFromSources(player,
                    s -> s.m_150930_(Items.f_42616_), remaining);
            if (remaining > 0L) {
                // Ceiling division, so enough blocks are always taken to cover the remainder.
                long blocks = (remaining + 8L) / 9L;
                remaining -= 9L * LevelingBridge.removeFromSources(player,
                        s -> s.m_150930_(Items.f_42110_), blocks);
            }
            giveEmeraldChange(player, -remaining); // remaining <= 0 when there was overpay
            return true;
        }
        List<ItemStack> items = player.m_150109_().f_35974_;
        for (int i = 0; i < items.size() && remaining > 0L; i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_150930_(Items.f_42616_)) continue;
            int take = (int) Math.min(remaining, stack.m_41613_());
            stack.m_41774_(take);
            remaining -= take;
        }
        for (int i = 0; i < items.size() && remaining > 0L; i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_150930_(Items.f_42110_)) continue;
            int blocks = (int) Math.min((remaining + 8L) / 9L, stack.m_41613_());
            stack.m_41774_(blocks);
            remaining -= 9L * blocks;
        }
        giveEmeraldChange(player, -remaining);
        return true;
    }

    private static void giveEmeraldChange(ServerPlayer player, long change) {
        // Change is given in stacks of at most 64, and whatever the inventory cannot hold is
        // dropped at the player. Zero or negative change gives nothing.
        while (change > 0L) {
            int count = (int) Math.min(64L, change);
            ItemStack give = new ItemStack(Items.f_42616_, count);
            if (!player.m_150109_().m_36054_(give)) {
                player.m_36176_(give, false);
            }
            change -= count;
        }
        player.m_150109_().m_6596_();
    }

    private static void reply(ServerPlayer player, byte result, String key, String... args) {
        // Currency and balance are read at send time, so every reply reflects any payment made
        // just before it.
        byte currency = getServerCurrency();
        ModNetwork.CHANNEL.sendTo(new SpellMasterStatePacket(
                        currency, getBalance(player, currency), result, key, List.of(args)),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}

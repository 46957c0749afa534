/*
 * Draws and drives the Spell Master NPC screen on the client: a fixed frame with a portrait
 * column, a content area whose page depends on currentMode, and a sidebar of action buttons.
 * Initialization places every button once, finds the NPC entity for the portrait and asks the
 * server for state and Leveling for a book snapshot; the replies arrive through receiveState and
 * receiveRanking, which only update fields that the render pass reads each frame. Mouse clicks
 * switch pages through setMode, which resets selections and sends the requests each page needs.
 * Purchases and transmutations take two clicks (confirming), send a packet, and show a pending
 * message until receiveState replaces it. Click and tooltip handlers read listTopY and
 * transVisible, which only the render of the current page sets, so they rely on a frame having
 * been drawn first.
 */
package com.calnotia.aylelrpgspells.client.gui;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.client.LevelingSpellMasterNotorietyGaugeClientBridge;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.handler.SpellMasterService;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellMasterActionPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.calnotia.aylelrpgspells.spell.book.SpellBookTierAndFusionRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Screen of the Spell Master NPC: a portrait column on the left, the content area in the middle
 * and the action buttons in the sidebar on the right. Pages: dialogue, slot purchase, book
 * transmutation, book fusion, rankings, notoriety and rumors.
 */
public class SpellMasterScreen extends AbstractContainerScreen<SpellMasterMenu>
{

    /** Active page shown in the content area. */
    private enum Mode { DIALOGUE, SLOTS, TRANSMUTE, FUSE, RANKING, NOTORIETY, RUMOR }

    /**
     * Starts on the dialogue page; sidebar buttons change it through setMode, while Escape and the
     * Back button set it directly without touching selections.
     */
    private Mode currentMode = Mode.DIALOGUE;

    // Global dimensions
    private static final int SIDEBAR_W = 120;  // sidebar width on the right
    /**
     * With the 480-wide frame, the portrait column covers local x 1..61, the content area 65..350
     * and the sidebar line sits at 359, so a 9 px gap separates content from sidebar.
     */
    private static final int PORTRAIT_W = 60;  // parchment panel width on the left
    /**
     * Local x only: every use adds f_97735_ to get the on-screen position.
     */
    private static final int CONTENT_X = PORTRAIT_W + 5; // content main area start (local x)
    /**
     * Transmutation splits this into two columns of (285 - 6) / 2 = 139 px with a 6 px gap; Fusion
     * keeps 275 px for its list and the last 6 px for its scrollbar.
     */
    private static final int CONTENT_W = 285; // content main area width

    private static final int TITLEBAR_H = 16;
    private static final int FOOTER_H = 14;
    /**
     * Shared by sidebar buttons and the Back/Confirm pair; the pair together needs 2 * 110 + 8 =
     * 228 px of the 285 px content width.
     */
    private static final int BTN_W = SIDEBAR_W - 10; // = 110
    private static final int BTN_H = 16;
    /**
     * Holds two label lines, drawn at +4 and +14 inside the button.
     */
    private static final int BTN_H_TALL = 26;
    private static final int ARROW_W = 14; // < > navigation arrows
    /**
     * List rows are drawn ROW_H - 2 = 16 px tall, leaving a 2 px gap; click and tooltip code turns
     * a mouse y into a row with (y - listTopY) / ROW_H, so drawing and hit-testing must keep using
     * this same value.
     */
    private static final int ROW_H = 18;

    // Palette (ARGB, including alpha)
    private static final int C_BG_OUTER     = 0xFFF5ECD7; // frame exterior
    private static final int C_PORTRAIT_BG  = 0xFFC8A878; // parchment panel
    private static final int C_TITLEBAR     = 0xFFE8D5B0; // beige title bar
    private static final int C_SIDEBAR      = 0xFFF2E8D0; // warm cream sidebar
    private static final int C_FOOTER       = 0xFFE8D5B0; // beige footer
    private static final int C_BORDER_ACC   = 0xFF8B6914; // golden accent
    private static final int C_BORDER_DARK  = 0xFF6B3A0A; // dark brown border
    private static final int C_BTN_BG       = 0xFFD4B87A; // tan buttons
    private static final int C_BTN_HOVER    = 0xFFE8CC8A; // light amber hover
    private static final int C_BTN_BORDER   = 0xFF8B6914; // golden button border
    private static final int C_BTN_ACTIVE   = 0xFFC8A050; // gold active
    private static final int C_TEXT_TITLE   = 0xFF4A2800; // dark brown title text
    private static final int C_TEXT_MAIN    = 0xFF3A2000; // dark brown body text
    private static final int C_TEXT_GOLD    = 0xFFA07830; // gold-brown sub text
    private static final int C_TEXT_MUTED   = 0xFF8B7050; // muted brown sub text
    private static final int C_GREEN        = 0xFF1A6B00; // green success
    private static final int C_RED          = 0xFF8B0000; // red error
    private static final int C_GOLD_VAL     = 0xFFD4A800; // gold value
    private static final int C_SEP          = 0xFFC4A35A; // hairline separator

    /** Prefix of the NPC's translation keys. */
    private static final String K = "gui.aylelrpgspells.spell_master.";

    /** Number of generic greetings available before milestone greetings unlock. */
    private static final int GREETINGS = 3;

    /** Translation key of the greeting drawn at the opening of this session (see pickGreetingKey). */
    private final String greetingKey;

    /** Last known currency/purse, both updated by {@link #receiveState}. */
    private byte currency = -1;
    /**
     * Negative means unknown; purse() then shows its own line instead of an amount.
     */
    private long balance = -1;

    /** Buy/transmutation button: first click asks for confirmation, the second sends the operation. */
    private boolean confirming = false;
    /** Last reply from the server, shown above the button ({@code null} = silence). */
    private String resultMessage = null;
    /**
     * Green or red for server replies, muted for local hints.
     */
    private int resultColor = C_TEXT_MAIN;

    /** Living portrait entity (captured once at {@code init}, turned toward the mouse cursor). */
    private LivingEntity portraitEntity = null;

    /** A spell book shown in the lists of the Transmutation and Fusion modes. */
    private record BookEntry(String sourceId, int slot, ItemStack stack, String itemId, String origin) {}

    /** Books the player owns (rebuilt by {@link #refreshTransmuteLists}). */
    private final List<BookEntry> books = new ArrayList<>();
    /** Spells known whose definition still exists, sorted by name (rebuilt by {@link #refreshTransmuteLists}). */
    private final List<String> knownSpells = new ArrayList<>();

    /** Current selections in Transmutation mode ({@code null}/-1 = nothing selected). */
    private int selectedBookSlot = -1;
    private String selectedBookId = "";
    private String selectedBookSource = "";
    /**
     * A spell id from knownSpells; setMode and the book-clearing paths leave it as it is.
     */
    private String selectedSpell = null;
    /** Scrolls (in entries) of both transmutation columns, and the number of rows able to be displayed. */
    private int bookScroll = 0;
    private int spellScroll = 0;
    /**
     * Starts at 1 and is recomputed by renderTransmute and renderFuse; until a render has run,
     * clicks and wheel steps assume one visible row.
     */
    private int transVisible = 1;
    /** Y of the first list row (set while rendering the lists, read by clicks and tooltips). */
    private int listTopY = 0;

    /**
     * Double slot of Fusion mode ({@code books} serves for both the main slot and the double):
     * identified by its slot and its source.
     */
    private int selectedDoubleSlot = -1;
    private String selectedDoubleSource = "";

    /** Ranking: chosen view and its page. */
    private String rankingViewKey = "general";
    /**
     * Replaced wholesale by the server's list; the view arrows only appear when it holds more than
     * one key.
     */
    private List<String> rankingViewKeys = new ArrayList<>();
    private List<SpellRankingData.Entry> rankingEntries = new ArrayList<>();
    /**
     * Zero-based; the page label shows rankingPage + 1.
     */
    private int rankingPage = 0;
    /**
     * Never below 1, so the page label never reads a total of zero.
     */
    private int rankingTotalPages = 1;
    private int rankingTotal = 0;
    /** {@code false} while the board awaits the server's ranking reply. */
    private boolean rankingLoaded = false;
    /** Rankings scroll: when there are more entries than can be displayed, the mouse wheel pans the list. */
    private int rankingScroll = 0;
    /** Maximum rankings' rows that can be displayed; computed by {@link #renderRanking}. */
    private int rankingMaxVisible = 0;

    public SpellMasterScreen(SpellMasterMenu menu, Inventory inventory, Component title)
    {
        // The two assignments below set the 480 and 320 values that init and render read back as
        // the frame size for every layout calculation.
        super(menu, inventory, title);
        this.f_97726_ = 480;
        this.f_97727_ = 320;
        // Set before pickGreetingKey runs; the greeting only needs the menu, not any layout.
        this.f_97731_ = 10000; // pushes the vanilla inventory label off-screen
        // Chosen once here so later renders do not draw a new random greeting each frame.
        this.greetingKey = pickGreetingKey(menu);
    }

    /**
     * Chooses the greeting: the milestone just reached, if any; otherwise a random pick among the
     * generic greetings ({@link #GREETINGS}) and the greetings of the milestones already unlocked.
     */
    private static String pickGreetingKey(SpellMasterMenu menu)
    {
        // Milestones come in steps of 5 up to 30, so at most 30 / 5 = 6 milestone greetings exist.
        final int step = 5;
        final int max = 30;
        // A milestone just reached wins outright: 10 gives dialog.home.milestone.10, while 7 or 35
        // fail the checks and fall through to the random pick.
        int milestone = menu.getGreetingMilestone();
        if (milestone > 0 && milestone <= max && milestone % step == 0)
            return "dialog.home.milestone." + milestone;

        // Clamping before the division keeps the pool bounded: an unlocked milestone of 17 gives
        // 17 / 5 = 3, 40 is capped to 30 and gives 6, and a negative value gives 0 so only generic
        // greetings remain.
        int unlocked = Math.max(0, Math.min(max, menu.getUnlockedMilestone())) / step;
        // With 3 unlocked the draw is nextInt(6): 0..2 map to dialog.home.1..3, 3 maps to
        // milestone (3 - 3 + 1) * 5 = 5, and 5 maps to milestone 15.
        int pick = new Random().nextInt(GREETINGS + unlocked);
        return (pick < GREETINGS)
                ? "dialog.home." + (pick + 1)
                : "dialog.home.milestone." + (( pick - GREETINGS + 1) * step);
    }

    /**
     * The notoriety gauge and page are shown only when the menu allows it and RPG Leveling is loaded.
     */
    private boolean showNotorietyGauge()
    {
        // Re-evaluated on every call, whereas init uses it only once to decide whether to reserve
        // room for the gauge and where the Rumors button goes.
        return f_97732_.isNotorietyAvailable() && LevelingBridge.isLoaded();
    }

    /** Translated text of a spell master key, with optional arguments. */
    private static String t(String suffix, Object... args)
    {
        // The result is a plain string in the client's current language, so texts built with t()
        // are recomputed on each frame that calls it.
        return Component.m_237110_(K + suffix, args).getString();
    }

    // Sidebar buttons, 110 px wide
    private int btnSlotsX, btnSlotsY;
    private int btnTransX, btnTransY;
    private int btnFuseX, btnFuseY;
    private int btnArchX, btnArchY;
    private int gaugeX, gaugeY;   // notoriety gauge, above the action buttons
    private int btnRumorX, btnRumorY;
    private int btnCloseX, btnCloseY;
    private int btnNotorietyX, btnNotorietyY;
    // Back button and buy/transmute/fusion confirmation (content area)
    private int btnBackX, btnBackY;
    private int btnConfirmX, btnConfirmY;

    /** Y of the ranking page arrows (in the content area). */
    private int pageNavY;

    // -------------------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------------------

    @Override
    protected void m_7856_()
    {
        // Parent initialization runs before any position below is derived from f_97735_ and
        // f_97736_.
        super.m_7856_();

        // Worked example: with a frame width of 480 this is the frame x + 365, so a 110 px button
        // ends at +475, 5 px inside the right edge.
        int btnX = f_97735_ + f_97726_ - SIDEBAR_W + 5; // X centered in the sidebar

        // The notoriety gauge occupies a fixed slot between the title bar and the buttons (drawn
        // by LevelingSpellMasterNotorietyGaugeClientBridge at gaugeX/gaugeY), pushing the actions below.
        gaugeX = btnX;
        // The gauge sits 8 px below the title bar, at the same x as the buttons and drawn BTN_W
        // wide.
        gaugeY = f_97736_ + TITLEBAR_H + 8;
        // The bridge's gauge height plus a 4 px margin, or nothing when the gauge is hidden,
        // shifts the whole button stack down.
        int gaugeH = showNotorietyGauge()
                ? LevelingSpellMasterNotorietyGaugeClientBridge.gaugeHeight() + 4
                : 0;
        // Tall buttons (2 lines)
        btnSlotsY = f_97736_ + TITLEBAR_H + 10 + gaugeH;
        btnTransY = btnSlotsY + BTN_H_TALL + 8;
        btnFuseY  = btnTransY + BTN_H_TALL + 8;
        btnArchY  = btnFuseY  + BTN_H_TALL + 8;

        // Computed even when the Notoriety button is hidden; clicks and drawing both check
        // showNotorietyGauge before using it.
        btnNotorietyY = btnArchY + BTN_H_TALL + 8;
        // Below Notoriety if it exists; otherwise directly below Archives.
        btnRumorY = showNotorietyGauge() ? btnNotorietyY + BTN_H + 8 : btnArchY + BTN_H_TALL + 8;
        // "Close" button fixed at the bottom of the button stack.
        btnCloseY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 8;

        // Consistent X positions across all rows (all BTN_W wide)
        btnCloseX = btnRumorX = btnNotorietyX = btnArchX = btnFuseX = btnTransX = btnSlotsX = btnX;

        // Back and confirmation buttons (bottom of the content area)
        int cx = f_97735_ + CONTENT_X;
        // Centres the 228 px pair in the 285 px content: Back starts at content x + 28 and Confirm
        // at content x + 146, both at frame y + 278.
        int totalBtnW = 2 * BTN_W + 8;
        btnBackX    = cx + (CONTENT_W - totalBtnW) / 2;
        btnBackY    = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;
        btnConfirmX = btnBackX + BTN_W + 8;
        btnConfirmY = btnBackY;

        // Ranking page arrows (just above the back button)
        pageNavY = btnBackY - BTN_H - 4;

        // Search once for the living entity that serves as a portrait (by UUID, client side)
        var level = Minecraft.m_91087_().f_91073_;
        if (level != null)
        {
            BlockPos pos = f_97732_.getNpcPos();
            UUID npcUuid = f_97732_.getNpcUuid();
            // A box from 2 blocks west/north to 3 blocks east/south and from 1 below to 4 above
            // the NPC's block position, so an NPC that has drifted slightly still gets found.
            AABB box = new AABB(pos.m_123341_() - 2, pos.m_123342_() - 1, pos.m_123343_() - 2,
                    pos.m_123341_() + 3, pos.m_123342_() + 4, pos.m_123343_() + 3);
            // Players are excluded and the UUID must match exactly; only the first match is kept,
            // and it is never searched again while the screen is open.
            List<LivingEntity> found = level.m_6443_(LivingEntity.class, box,
                    e -> !(e instanceof Player) && npcUuid.equals(e.m_20148_()));
            if (!found.isEmpty())
                portraitEntity = found.get(0);
        }

        // Ask for the state: currency and purse
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.requestState());
        // Ask Leveling for the spell book snapshot.
        LevelingBridge.requestSpellBookSnapshot();
    }

    /**
     * Server response: updates the purse and, if a message is attached to it, shows it above
     * the action buttons.
     *
     * @param currency {@code 1} = Valens, {@code 2} = emeralds, {@code -1} = awaiting, other = economy unavailable
     * @param balance  purse balance; negative if unknown
     * @param result   {@code 0} = simple state update, {@code 1} = success, otherwise failure
     * @param key      translation key of the message; if empty, the message is not replaced
     * @param args     message arguments; those that are translation keys are translated on the client
     */
    public void receiveState(byte currency, long balance, byte result, String key, List<String> args)
    {
        // Purse fields update on every reply, including plain state updates that carry no message.
        this.currency = currency;
        this.balance = balance;
        // A plain update or an empty key returns here, leaving resultMessage, its color and any
        // pending confirmation exactly as they were.
        if (result == 0 || key.isEmpty()) return;
        // Arguments that are translation keys are translated on the client side; others stay literal.
        Object[] parts = new Object[args.size()];
        for (int i = 0; i < parts.length; i++)
        {
            String arg = args.get(i);
            parts[i] = Language.m_128107_().m_6722_(arg)
                    ? Component.m_237115_(arg) : Component.m_237113_(arg);
        }
        // The key is used as sent, without the K prefix that t() would add.
        resultMessage = Component.m_237110_(key, parts).getString();
        resultColor = (result == 1) ? C_GREEN : C_RED;
        // Any reply with a message ends a pending confirmation, so the next click on the button
        // asks for confirmation again.
        confirming = false;
        // Both fusion outcomes change the player's books, so the selection is cleared and a fresh
        // snapshot requested whatever the result code.
        if ((K + "fusion.success").equals(key) || (K + "fusion.failure").equals(key))
        {
            clearFuseSelection();       // the fused books changed: reload them
            LevelingBridge.requestSpellBookSnapshot();
        }
        else if (result == 1 && (K + "transmute.done").equals(key))
        {
            // Transmuted book: clear the selection and refresh the book snapshot.
            selectedBookSlot = -1;
            selectedBookId = "";
            selectedBookSource = "";
            LevelingBridge.requestSpellBookSnapshot();
        }
    }

    /** Server response to a ranking request: updates the displayed board. */
    public void receiveRanking(String viewKey, List<String> viewKeys,
                               List<SpellRankingData.Entry> entries, int page, int totalPages, int totalEntries)
    {
        // Lists are stored as given, not copied; scroll returns to the top of the new page.
        this.rankingViewKey = viewKey;
        this.rankingViewKeys = viewKeys;
        this.rankingEntries = entries;
        this.rankingPage = page;
        // Guards against a zero page count from the server, which the page label and arrow checks
        // would otherwise show.
        this.rankingTotalPages = Math.max(1, totalPages);
        this.rankingTotal = totalEntries;
        this.rankingScroll = 0;
        // Enables clickRanking and the full board in renderRanking.
        this.rankingLoaded = true;
    }

    /** Number of open (= bought) slots, read in the player's local capability. */
    private int openSlots()
    {
        // Returns 0 with no player or no capability, in which case canBuySlot still compares 0
        // against the maximum.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return 0;
        return f_96541_.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .map(EquippedSpellsData::getSlotCount).orElse(0);
    }

    private PlayerSpellData spellData()
    {
        // Returns null when the player or capability is missing; callers skip spell lists, levels
        // and the preview in that case.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return null;
        return f_96541_.f_91074_.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
    }

    private boolean currencyKnown()
    {
        // Only 1 and 2 count as known; -1 (awaiting) and any other code block buying, transmuting
        // and price display.
        return currency == 1
                || currency == 2;
    }

    /** Currency amount followed by the currency name. */
    private String money(long amount)
    {
        // Any currency other than 1 gets the emerald name, so callers only pass through here when
        // currencyKnown() holds.
        return SpellMasterService.formatAmount(amount) + " "
                + t(currency == 1 ? "currency.valens" : "currency.emeralds");
    }

    /** Purse line: the balance, or why it is unavailable — server still loading, or no economy. */
    private String purse()
    {
        // Three distinct reasons for no amount: -1 shows loading, other unknown codes show economy
        // unavailable, and a known currency with a negative balance shows purse unknown.
        if (!currencyKnown())
            return t(currency == -1
                    ? "loading" : "economy_unavailable_short");
        if (balance < 0) return t("purse_unknown");
        // Emeralds have their own purse line; Valens are shown via money().
        return currency == 2
                ? t("purse_emeralds", SpellMasterService.formatAmount(balance))
                : money(balance);
    }

    /**
     * Rebuilds the lists of the Transmutation and Fusion modes: the spell books the player owns,
     * and the known spells whose definition still exists (sorted by their translated name).
     */
    private void refreshTransmuteLists()
    {
        // Called every frame on the Transmutation and Fusion pages, so these lists always reflect
        // the current snapshot or inventory.
        books.clear();
        knownSpells.clear();
        // Returning here skips every selection check below, so selections are kept while no player
        // exists.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        // Becomes true only if the main selection's slot, source and item id all still match a
        // book in this pass.
        boolean selectionStillThere = false;
        if (LevelingBridge.isLoaded())
        {
            // Leveling snapshot: books from every source, with their origin.
            for (LevelingBridge.SourcedItem item : LevelingBridge.spellBookSnapshot())
            {
                ItemStack stack = item.stack();
                // Empty stacks and items that are not SpellBookItem are skipped, so every entry in
                // books holds a SpellBookItem; the casts in the render and click code rely on
                // this.
                if (stack.m_41619_() || !(stack.m_41720_() instanceof SpellBookItem)) continue;
                var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // An item with no registry key gets an empty id, which still matches a selection
                // stored with an empty id.
                String itemId = id != null ? id.toString() : "";
                String origin = item.label().getString();
                books.add(new BookEntry(item.sourceId(), item.slot(), stack, itemId, origin));
                // All three fields must agree; a different book moved into the selected slot
                // leaves the flag false and clears the selection below.
                if (item.slot() == selectedBookSlot && itemId.equals(selectedBookId)
                        && item.sourceId().equals(selectedBookSource))
                    selectionStillThere = true;
            }
        }
        else
        {
            // Fallback: the player's main inventory only.
            List<ItemStack> items = f_96541_.f_91074_.m_150109_().f_35974_;
            for (int i = 0; i < items.size(); i++)
            {
                ItemStack stack = items.get(i);
                if (stack.m_41619_() || !(stack.m_41720_() instanceof SpellBookItem)) continue;
                var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                String itemId = id != null ? id.toString() : "";
                books.add(new BookEntry("", i, stack, itemId, ""));
                // Requires an empty stored source, so a selection made from a Leveling source does
                // not carry over to this path.
                if (i == selectedBookSlot && itemId.equals(selectedBookId)
                        && selectedBookSource.isEmpty())
                    selectionStillThere = true;
            }
        }
        // Clears only the main slot; the double has its own check at the end of the method.
        if (!selectionStillThere)
        {
            selectedBookSlot = -1;
            selectedBookId = "";
            selectedBookSource = "";
        }
        // Sort by name, then tier, then source and slot, so identical books stay together.
        books.sort(java.util.Comparator.comparing((BookEntry b) -> b.stack().m_41786_().getString(),
                        NAME_ORDER)
                .thenComparingInt(b -> SpellBookTierAndFusionRules.getTier(b.stack()))
                .thenComparing(BookEntry::sourceId).thenComparingInt(BookEntry::slot));
        PlayerSpellData data = spellData();
        if (data != null)
        {
            // Learned ids whose definition SpellRegistry no longer knows are left out, so the
            // right column never shows an unresolvable spell.
            for (String id : data.getLearnedSpells())
                if (SpellRegistry.isKnown(id)) knownSpells.add(id);
            // Sorts by translated name, falling back to the raw id when the definition cannot be
            // fetched.
            knownSpells.sort(java.util.Comparator.comparing(spellId ->
            {
                ISpellDefinition spell = SpellRegistry.get(spellId);
                return spell != null ? Component.m_237115_(spell.getNameKey()).getString() : spellId;
            }, NAME_ORDER));
        }
        // Drops a spell selection that is no longer among the known spells.
        if (selectedSpell != null && !knownSpells.contains(selectedSpell))
            selectedSpell = null;
        // The double is checked by slot and source only, so it survives as long as some book still
        // occupies that position.
        if (selectedDouble() == null)
        {
            selectedDoubleSlot = -1;
            selectedDoubleSource = "";
        }
    }

    /** Name order that ignores case and accents. */
    private static final java.text.Collator NAME_ORDER = nameOrder();
    private static java.text.Collator nameOrder()
    {
        // Collator.getInstance uses the default locale; PRIMARY strength makes comparisons ignore
        // case and accent differences.
        java.text.Collator collator = java.text.Collator.getInstance();
        collator.setStrength(java.text.Collator.PRIMARY);
        return collator;
    }

    /** Whether {@code b} is the book selected as the Fusion double. */
    private boolean isSelectedDouble(BookEntry b)
    {
        // Same slot-and-source identity as isSelected, so one entry can hold both roles at once.
        return b.slot() == selectedDoubleSlot && b.sourceId().equals(selectedDoubleSource);
    }

    private BookEntry selectedDouble()
    {
        // Linear scan over the current books; null once the book has left every source.
        for (BookEntry b : books) if (isSelectedDouble(b)) return b;
        return null;
    }

    /**
     * Clears both fusion roles together; selectedSpell and the scrolls are untouched.
     */
    private void clearFuseSelection()
    {
        selectedBookSlot = -1;
        selectedBookId = "";
        selectedBookSource = "";
        selectedDoubleSlot = -1;
        selectedDoubleSource = "";
    }

    /**
     * Whether the selected pair can be fused: same item, at least two copies if both slots use
     * the same entry, and a tier below the maximum.
     */
    private boolean canFuseSelected()
    {
        // Both roles must resolve to books present in the current list.
        BookEntry main = selectedBook();
        BookEntry dbl = selectedDouble();
        if (main == null || dbl == null) return false;
        // Compares the Item objects themselves, so two different book items can never be paired.
        if (main.stack().m_41720_() != dbl.stack().m_41720_()) return false;
        // When one entry plays both roles its stack must hold two copies; a single book cannot be
        // fused with itself.
        if (main == dbl && main.stack().m_41613_() < 2) return false;
        // A book already at the maximum tier cannot be fused any further; the next tier is
        // computed from the main book only.
        return SpellBookTierAndFusionRules.getTier(main.stack()) < SpellBookTierAndFusionRules.getMaxTier();
    }

    /** Click on a book line of the Fusion list: cycles the role it plays in the pair. */
    private void onFuseBookClicked(BookEntry b)
    {
        // Worked cycle: with nothing selected, clicking a stack of 3 makes it the main book;
        // clicking it again makes it the double too, since no double exists and it has two copies;
        // a third click clears both roles.
        boolean isMain = isSelected(b);
        boolean isDouble = isSelectedDouble(b);
        boolean two = b.stack().m_41613_() >= 2;
        boolean hasMain = selectedBook() != null;
        boolean hasDouble = selectedDouble() != null;
        // A book holding both roles is fully released in one click.
        if (isMain && isDouble)        { clearFuseSelection(); return; }
        if (isMain)
        {
            // A single copy that is already the main book, or a main book when a double exists, is
            // simply deselected instead.
            if (!hasDouble && two) setDouble(b);   // the 2nd copy becomes the double
            else { selectedBookSlot = -1; selectedBookId = ""; selectedBookSource = ""; }
            return;
        }
        // The mirror of the main case: a double with two copies also takes the empty main role;
        // otherwise it is released.
        if (isDouble)
        {
            if (!hasMain && two) setMain(b);       // the 2nd copy becomes the main slot
            else { selectedDoubleSlot = -1; selectedDoubleSource = ""; }
            return;
        }
        // A fresh book fills the main role first, then the double; with both roles taken it
        // replaces the main book and leaves the double in place.
        if (!hasMain)        setMain(b);
        else if (!hasDouble) setDouble(b);
        else                 setMain(b);           // both slots taken: replace the main book
    }

    private void setMain(BookEntry b)
    {
        // Stores the item id as well, so refreshTransmuteLists can detect a different item in that
        // slot later.
        selectedBookSlot = b.slot();
        selectedBookId = b.itemId();
        selectedBookSource = b.sourceId();
    }
    private void setDouble(BookEntry b)
    {
        // No item id is stored for the double; see refreshTransmuteLists for how it is validated.
        selectedDoubleSlot = b.slot();
        selectedDoubleSource = b.sourceId();
    }

    /** Book currently selected on the left ({@code null} if none, or if it was withdrawn). */
    private BookEntry selectedBook()
    {
        // Null both when nothing is selected and when the selected book is no longer in the list.
        for (BookEntry b : books) if (isSelected(b)) return b;
        return null;
    }

    private boolean isSelected(BookEntry b)
    {
        return b.slot() == selectedBookSlot && b.sourceId().equals(selectedBookSource);
    }

    private void setMode(Mode mode)
    {
        // Click again on the same button to return to the dialog.
        currentMode = (currentMode == mode) ? Mode.DIALOGUE : mode;
        confirming = false;
        resultMessage = null;
        // Refresh state (slots + purse) when entering Slots, Transmutation or Fusion.
        if (currentMode == Mode.SLOTS || currentMode == Mode.TRANSMUTE || currentMode == Mode.FUSE)
            ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.requestState());
        // Only the book pages need the book snapshot.
        if (currentMode == Mode.TRANSMUTE || currentMode == Mode.FUSE)
            LevelingBridge.requestSpellBookSnapshot();
        // Book and double selections and both scrolls reset on every call, including a toggle back
        // to the dialogue; selectedSpell is kept.
        selectedBookSlot = -1;
        selectedBookId = "";
        selectedBookSource = "";
        selectedDoubleSlot = -1;
        selectedDoubleSource = "";
        bookScroll = 0;
        spellScroll = 0;
        // Entering rankings: initial request of the general view.
        if (currentMode == Mode.RANKING)
            requestRanking("general", 0);
    }

    private void requestRanking(String view, int page)
    {
        // Marks the board as loading, which also makes clickRanking ignore clicks until the reply
        // comes.
        rankingLoaded = false;
        rankingScroll = 0;
        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.requestRanking(view, page));
    }

    /** Escape goes back to the dialogue first, and closes the screen from there. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        if (keyCode == 256)
        {
            // Going back this way bypasses setMode, so selections, scrolls and ranking data stay
            // as they were.
            if (currentMode != Mode.DIALOGUE)
            {
                currentMode = Mode.DIALOGUE;
                confirming = false;
                resultMessage = null;
            }
            else
            {
                m_7379_();
            }
            // The key is consumed in both cases, so the parent handler never sees it.
            return true;
        }
        // Every other key goes to the parent handler.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The mouse wheel scrolls the Transmutation columns (left: books, right: spells), the Fusion
     * list or the ranking; otherwise, ordinary behavior of the container.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta)
    {
        // One entry per notch in either direction, whatever the size of delta: a positive delta
        // lowers the scroll index by 1, a negative one raises it by 1.
        int step = -(int) Math.signum(delta);
        if (currentMode == Mode.TRANSMUTE)
        {
            int cx = f_97735_ + CONTENT_X;
            int colW = (CONTENT_W - 6) / 2;
            // The split sits in the middle of the 6 px gap: with colW = 139 the left column owns x
            // below content x + 142.
            if (mx < cx + colW + 3)
                bookScroll = clamp(bookScroll + step, books.size() - transVisible);
            else
                spellScroll = clamp(spellScroll + step, knownSpells.size() - transVisible);
            return true;
        }
        if (currentMode == Mode.FUSE)
        {
            // Fusion has a single list, so the whole content width scrolls the books.
            bookScroll = clamp(bookScroll + step, books.size() - transVisible);
            return true;
        }
        if (currentMode == Mode.RANKING)
        {
            // Bounded by the entries of the current page only; other pages are reached with the
            // page arrows.
            rankingScroll = clamp(rankingScroll + step, rankingEntries.size() - rankingMaxVisible);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private static int clamp(int value, int max)
    {
        // The upper bound is floored at 0, so a list shorter than the visible rows stays at the
        // top: clamp(5, 3 - 7) gives 0.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn)
    {
        // Sidebar buttons are tested first and answer on every page, before any page-specific
        // zone.
        if (isOverTall(mx, my, btnSlotsX, btnSlotsY))
        {
            setMode(Mode.SLOTS);
            return true;
        }
        if (isOverTall(mx, my, btnTransX, btnTransY))
        {
            setMode(Mode.TRANSMUTE);
            return true;
        }
        if (isOverTall(mx, my, btnFuseX, btnFuseY))
        {
            setMode(Mode.FUSE);
            return true;
        }
        if (isOverTall(mx, my, btnArchX, btnArchY))
        {
            setMode(Mode.RANKING);
            return true;
        }
        // The Notoriety hit area only exists while the gauge is shown, matching when the button is
        // drawn.
        if (showNotorietyGauge() && isOver(mx, my, btnNotorietyX, btnNotorietyY))
        {
            setMode(Mode.NOTORIETY);
            // openPage runs only when this click entered the page, not when it toggled back to the
            // dialogue.
            if (currentMode == Mode.NOTORIETY) LevelingSpellMasterNotorietyGaugeClientBridge.openPage();
            return true;
        }
        if (isOver(mx, my, btnRumorX, btnRumorY))
        {
            setMode(Mode.RUMOR);
            return true;
        }
        if (isOver(mx, my, btnCloseX, btnCloseY))
        {
            m_7379_();
            return true;
        }

        // Back button (every page except Dialogue and Rumors).
        if (currentMode != Mode.DIALOGUE && currentMode != Mode.RUMOR
                && isOver(mx, my, btnBackX, btnBackY))
        {
            currentMode = Mode.DIALOGUE;
            confirming = false;
            resultMessage = null;
            return true;
        }

        // Pages with their own clickable zones (lists, arrows); otherwise, default handling.
        switch (currentMode)
        {
            // Arrow-form cases do not fall through, so a click that misses this button ends at the
            // parent handler below.
            case SLOTS -> {
                // "Buy" button acts like "Transmute": the first click asks for confirmation, the second sends.
                if (canBuySlot() && isOver(mx, my, btnConfirmX, btnConfirmY))
                {
                    if (!confirming)
                    {
                        confirming = true;
                        resultMessage = t("confirm_hint");
                        resultColor = C_TEXT_MUTED;
                    }
                    else
                    {
                        // The slot count and price are read at send time, from the same open count
                        // and currency the Slots page shows.
                        int open = openSlots();
                        ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.buySlot(
                                open, SpellMasterService.getSlotPrice(currency, open)));
                        confirming = false;
                        resultMessage = t("pending");
                        resultColor = C_TEXT_MUTED; // replaced by receiveState once the server answers
                    }
                    return true;
                }
            }
            // Each helper returns false when the click hits nothing it owns, letting the parent
            // handler see it.
            case TRANSMUTE -> { if (clickTransmute(mx, my)) return true; }
            case FUSE -> { if (clickFuse(mx, my)) return true; }
            case RANKING -> { if (clickRanking(mx, my)) return true; }
            // Notoriety page: clicks are handled by the gauge bridge.
            case NOTORIETY -> {
                // Clicks on the notoriety page are passed to the bridge only while the gauge is
                // available.
                if (showNotorietyGauge() && LevelingSpellMasterNotorietyGaugeClientBridge.clickPage(mx, my))
                    return true;
            }
            default -> {}
        }
        return super.m_6375_(mx, my, btn);
    }

    /** Selection in the two Transmutation lists and "Transmute" button. */
    private boolean clickTransmute(double mx, double my)
    {
        // The confirm button only responds when a book, a spell and a known currency are all
        // present, the same condition under which renderTransmute draws it.
        BookEntry book = selectedBook();
        if (book != null && selectedSpell != null && currencyKnown() && isOver(mx, my, btnConfirmX, btnConfirmY))
        {
            if (!confirming)
            {
                confirming = true;
                resultMessage = t("confirm_hint");
                resultColor = C_TEXT_MUTED;
            }
            else
            {
                // The cast holds because refreshTransmuteLists only keeps SpellBookItem stacks.
                SpellBookItem item = (SpellBookItem) book.stack().m_41720_();
                // The packet carries the book's source, slot and item id alongside the spell and
                // the client-computed price from the book's rarity.
                ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.transmute(
                        book.sourceId(), book.slot(), book.itemId(), selectedSpell,
                        SpellMasterService.getTransmutationPrice(currency, item.getRarity())));
                confirming = false;
                resultMessage = t("pending");
                resultColor = C_TEXT_MUTED;
            }
            return true;
        }
        // Column geometry repeats renderTransmute's: colW = 139 and the right column starts at
        // content x + 145.
        int cx = f_97735_ + CONTENT_X;
        int colW = (CONTENT_W - 6) / 2;
        int rightX = cx + colW + 6;
        // Only rows within the visible range, measured from the listTopY of the last render, can
        // be hit.
        if (my >= listTopY && my < listTopY + transVisible * ROW_H)
        {
            // Example: with listTopY at 63, a click at y = 100 gives (100 - 63) / 18 = row 2, so
            // bookScroll + 2 is the entry hit.
            int row = (int) ((my - listTopY) / ROW_H);
            if (mx >= cx && mx <= cx + colW)
            {
                int i = bookScroll + row;
                // A row below the last entry does nothing and the click falls through.
                if (i < books.size())
                {
                    BookEntry b = books.get(i);
                    boolean same = isSelected(b);
                    // Clicking the selected book again deselects it; clicking another replaces the
                    // selection.
                    selectedBookSlot = same ? -1 : b.slot();
                    selectedBookId = same ? "" : b.itemId();
                    selectedBookSource = same ? "" : b.sourceId();
                    confirming = false;
                    resultMessage = null;
                    return true;
                }
            }
            else if (mx >= rightX && mx <= rightX + colW)
            {
                int i = spellScroll + row;
                if (i < knownSpells.size())
                {
                    String id = knownSpells.get(i);
                    // Same toggle for spells: clicking the selected spell again clears it.
                    selectedSpell = id.equals(selectedSpell) ? null : id;
                    confirming = false;
                    resultMessage = null;
                    return true;
                }
            }
        }
        // Clicks in the 6 px gap or outside both columns end up in the parent handler.
        return false;
    }

    /** Selection in the Fusion list and "Fusion" button. */
    private boolean clickFuse(double mx, double my)
    {
        // Fusion has no confirmation step: the first click on the button sends the request.
        if (canFuseSelected() && isOver(mx, my, btnConfirmX, btnConfirmY))
        {
            BookEntry main = selectedBook();
            BookEntry dbl = selectedDouble();
            SpellBookItem item = (SpellBookItem) main.stack().m_41720_();
            // The target is always one tier above the main book; canFuseSelected already ensured
            // it does not pass the maximum.
            int target = SpellBookTierAndFusionRules.getTier(main.stack()) + 1;
            ModNetwork.CHANNEL.sendToServer(SpellMasterActionPacket.fuseBooks(
                    main.sourceId(), main.slot(), main.itemId(),
                    dbl.sourceId(), dbl.slot(),
                    target, SpellBookTierAndFusionRules.getSuccessPermille(item.getRarity(), target)));
            // Cleared at once, before the reply; receiveState clears again and requests a new
            // snapshot once the result arrives.
            clearFuseSelection();
            // The result arrives through receiveState.
            resultMessage = t("pending");
            resultColor = C_TEXT_MUTED;
            return true;
        }
        // Book selection: see onFuseBookClicked.
        int cx = f_97735_ + CONTENT_X;
        // The 275 px width leaves the scrollbar strip outside the clickable rows.
        if (mx >= cx && mx <= cx + fuseListWidth() && my >= listTopY && my < listTopY + transVisible * ROW_H)
        {
            // Row index plus scroll, as in renderFuse; indices past the end are ignored below.
            int i = bookScroll + (int) ((my - listTopY) / ROW_H);
            if (i < books.size())
            {
                // Role assignment follows the rules of onFuseBookClicked.
                onFuseBookClicked(books.get(i));
                return true;
            }
        }
        return false;
    }

    /** Width of the Fusion list, leaving room for its scrollbar. */
    private static int fuseListWidth() { return 275; }

    /** Ranking board: view arrows + pagination arrows. */
    private boolean clickRanking(double mx, double my)
    {
        // While a request is pending no arrow responds, so repeated clicks cannot stack requests.
        if (!rankingLoaded) return false;
        int cx = f_97735_ + CONTENT_X;
        // Same origin as renderContent, so the view arrows line up with those drawn by
        // renderRanking.
        int cy = f_97736_ + TITLEBAR_H + 10;
        int bw = CONTENT_W;
        // Switch view: left/right arrows (title line).
        if (rankingViewKeys.size() > 1)
        {
            // View arrows sit at both ends of the title line, ARROW_W wide.
            if (isOverArrow(mx, my, cx, cy))
            {
                cycleRankingView(-1);
                return true;
            }
            if (isOverArrow(mx, my, cx + bw - ARROW_W, cy))
            {
                cycleRankingView(1);
                return true;
            }
        }
        // Change page: left/right arrows (pagination).
        if (rankingTotalPages > 1)
        {
            // The page bound checks match the enabled state renderRanking gives the arrows, so a
            // greyed arrow never sends a request.
            if (rankingPage > 0 && isOverArrow(mx, my, cx, pageNavY))
            {
                requestRanking(rankingViewKey, rankingPage - 1);
                return true;
            }
            if (rankingPage < rankingTotalPages - 1 && isOverArrow(mx, my, cx + bw - ARROW_W, pageNavY))
            {
                requestRanking(rankingViewKey, rankingPage + 1);
                return true;
            }
        }
        return false;
    }

    /** Switches to the previous or next ranking view. */
    private void cycleRankingView(int direction)
    {
        int size = rankingViewKeys.size();
        if (size <= 1) return;
        // An unknown current key counts as index 0; switching views always requests page 0.
        int index = Math.max(0, rankingViewKeys.indexOf(rankingViewKey));
        // Adding size before the modulo wraps backwards: with 4 views, index 0 and direction -1
        // give (0 - 1 + 4) % 4 = 3.
        requestRanking(rankingViewKeys.get((index + direction + size) % size), 0);
    }

    private boolean canBuySlot()
    {
        // Buying requires a known currency and a slot left to open.
        return currencyKnown() && openSlots() < EquippedSpellsData.getMaxSlots();
    }

    // -------------------------------------------------------------------------
    // Display
    // -------------------------------------------------------------------------

    // The whole background is drawn in render.
    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        // Refresh book/spell lists (books and spells can change while the screen is open).
        if (currentMode == Mode.TRANSMUTE || currentMode == Mode.FUSE) refreshTransmuteLists();

        m_280273_(g); // dark translucent background

        // l, t, w and h are the frame's position and size; every absolute coordinate below is
        // built from them.
        int l = f_97735_, t = f_97736_, w = f_97726_, h = f_97727_;

        // ── Outer frame ──────────────────────────────────────────────
        g.m_280509_(l, t, l + w, t + h, C_BG_OUTER);
        // Exterior golden border
        g.m_280509_(l,         t,         l + w, t + 1,    C_BORDER_ACC);
        g.m_280509_(l,         t + h - 1, l + w, t + h,    C_BORDER_ACC);
        g.m_280509_(l,         t,         l + 1, t + h,    C_BORDER_ACC);
        g.m_280509_(l + w - 1, t,         l + w, t + h,    C_BORDER_ACC);
        // Inner dark border
        g.m_280509_(l + 2,     t + 2,     l + w - 2, t + 3,        C_BORDER_DARK);
        g.m_280509_(l + 2,     t + h - 3, l + w - 2, t + h - 2,    C_BORDER_DARK);
        g.m_280509_(l + 2,     t + 2,     l + 3,     t + h - 2,   C_BORDER_DARK);
        g.m_280509_(l + w - 3, t + 2,     l + w - 2, t + h - 2,   C_BORDER_DARK);

        // ── Title bar ────────────────────────────────────────────────
        g.m_280509_(l + 1, t + 1, l + w - 1, t + TITLEBAR_H + 1, C_TITLEBAR);
        g.m_280509_(l + 1, t + TITLEBAR_H + 1, l + w - 1, t + TITLEBAR_H + 2, C_BORDER_ACC);

        // Centered NPC name
        String name = f_97732_.getNpcName();
        // The name is centred on the full frame width, not on the content area.
        int nameW = f_96547_.m_92895_(name);
        g.m_280056_(f_96547_, name, l + (w - nameW) / 2, t + 5, C_TEXT_TITLE, false);

        // ── Portrait parchment (left) ────────────────────────────────
        int ppX1 = l + 1;
        int ppY1 = t + TITLEBAR_H + 2;
        int ppX2 = l + PORTRAIT_W + 1;
        int ppY2 = t + h - FOOTER_H - 1;
        g.m_280509_(ppX1, ppY1, ppX2, ppY2, C_PORTRAIT_BG);
        // Vertical separator between portrait and content
        g.m_280509_(ppX2, ppY1, ppX2 + 1, ppY2, C_BORDER_ACC);

        // Living entity portrait, drawn over the parchment panel.
        if (portraitEntity != null)
        {
            // The portrait is centred horizontally and placed two thirds of the way down: with h =
            // 320 the panel spans t + 18 to t + 305, so pcy is t + 18 + 191 = t + 209.
            int pcx = ppX1 + PORTRAIT_W / 2;
            int pcy = ppY1 + (ppY2 - ppY1) * 2 / 3;
            // The two float arguments are the offsets from the drawing point to the mouse, the
            // vertical one measured 30 px above pcy.
            InventoryScreen.m_274545_(g, pcx, pcy, 24,
                    (float) pcx - mouseX, (float) (pcy - 30) - mouseY, portraitEntity);
        }

        // ── Sidebar (right) ──────────────────────────────────────────
        int sidebarX = l + w - SIDEBAR_W - 1;
        g.m_280509_(sidebarX, t + TITLEBAR_H + 2, sidebarX + 1, t + h - FOOTER_H - 1, C_BORDER_ACC);
        g.m_280509_(sidebarX + 1, t + TITLEBAR_H + 2, l + w - 1, t + h - FOOTER_H - 1, C_SIDEBAR);

        // Area of content
        renderContent(g, mouseX, mouseY);

        // Notoriety gauge: at the top of the sidebar, above the actions.
        if (showNotorietyGauge())
            LevelingSpellMasterNotorietyGaugeClientBridge.renderGauge(g, f_96547_, gaugeX, gaugeY, BTN_W);

        // Action buttons sidebar (drawn last → above content)
        renderTallBtn(g, mouseX, mouseY, btnSlotsX, btnSlotsY, t("btn.slots_line1"), t("btn.slots_line2"), currentMode == Mode.SLOTS);
        renderTallBtn(g, mouseX, mouseY, btnTransX, btnTransY, t("btn.transmute_line1"), t("btn.transmute_line2"), currentMode == Mode.TRANSMUTE);
        renderTallBtn(g, mouseX, mouseY, btnFuseX, btnFuseY, t("btn.fuse_line1"), t("btn.fuse_line2"), currentMode == Mode.FUSE);
        renderTallBtn(g, mouseX, mouseY, btnArchX, btnArchY, t("btn.archives_line1"), t("btn.archives_line2"), currentMode == Mode.RANKING);

        // Notoriety button (only when available).
        if (showNotorietyGauge())
            renderBtn(g, mouseX, mouseY, btnNotorietyX, btnNotorietyY, t("btn.notoriety"), currentMode == Mode.NOTORIETY);

        renderBtn(g, mouseX, mouseY, btnRumorX, btnRumorY, t("btn.rumors"), currentMode == Mode.RUMOR);
        renderBtn(g, mouseX, mouseY, btnCloseX, btnCloseY, t("btn.close"), false);

        // ── Footer ───────────────────────────────────────────────────
        int footerY = t + h - FOOTER_H - 1;
        g.m_280509_(l + 1, footerY, l + w - 1, footerY + 1, C_BORDER_ACC);
        g.m_280509_(l + 1, footerY + 1, l + w - 1, t + h - 1, C_FOOTER);
        // Name of NPC in footer, left aligned
        g.m_280056_(f_96547_, name, l + 8, footerY + 3, C_TEXT_GOLD, false);

        // Item tooltips last, above everything else.
        if (currentMode == Mode.TRANSMUTE) renderBookTooltip(g, mouseX, mouseY, books, books);
        // Tooltips come last so they sit above every other element.
        if (currentMode == Mode.FUSE) renderFuseTooltip(g, mouseX, mouseY);
    }

    /** Draws the active page in the content area. */
    private void renderContent(GuiGraphics g, int mouseX, int mouseY)
    {
        // Every page starts at content x and 26 px below the frame top, with the full 285 px
        // width.
        int cx = f_97735_ + CONTENT_X;
        int cy = f_97736_ + TITLEBAR_H + 10;
        int bw = CONTENT_W;

        switch (currentMode)
        {
            case SLOTS -> {
                renderSlots(g, mouseX, mouseY, cx, cy, bw);
            }
            case TRANSMUTE -> {
                renderTransmute(g, mouseX, mouseY, cx, cy, bw);
            }
            case FUSE -> {
                renderFuse(g, mouseX, mouseY, cx, cy, bw);
            }
            case RANKING -> {
                renderRanking(g, mouseX, mouseY, cx, cy, bw);
            }
            case NOTORIETY -> {
                // The page is given the height between its top and 8 px above the Back button.
                if (showNotorietyGauge())
                    LevelingSpellMasterNotorietyGaugeClientBridge.renderPage(g, f_96547_, cx, cy, bw, btnBackY - 8 - cy, mouseX, mouseY);
                // The Back button is drawn even when the gauge bridge is unavailable, so the page
                // can always be left.
                renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            }
            case DIALOGUE -> {
                // Dialogue and Rumors draw only text and no Back button; the click handler ignores
                // the Back area on those pages.
                renderWrappedText(g, t(greetingKey), cx, cy, bw, C_TEXT_MAIN);
            }
            case RUMOR -> {
                renderWrappedText(g, t("dialog.rumors"), cx, cy, bw, C_TEXT_MAIN);
            }
        }
    }

    // ──────────────── Slots ────────────────

    private void renderSlots(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw)
    {
        // Text starts at cy and the returned y sits just below its last line, plus 8 px of
        // spacing.
        int y = renderWrappedText(g, t("dialog.slots"), cx, cy, bw, C_TEXT_MAIN) + 8;

        int open = openSlots();
        int max = EquippedSpellsData.getMaxSlots();
        g.m_280509_(cx, y, cx + bw, y + 1, C_SEP);
        y += 6;
        g.m_280056_(f_96547_, t("slots.open", open, max), cx, y, C_TEXT_MAIN, false);
        y += 12;
        // A full set of slots shows the full notice; below that, the next price only appears once
        // the currency is known, though the line below moves down 12 px either way.
        if (open >= max)
            g.m_280056_(f_96547_, t("slots.full_info"), cx, y, C_GREEN, false);
        else if (currencyKnown())
            g.m_280056_(f_96547_, t("slots.next", open + 1,
                    money(SpellMasterService.getSlotPrice(currency, open))), cx, y, C_TEXT_GOLD, false);
        y += 12;
        g.m_280056_(f_96547_, t("purse", purse()), cx, y, C_TEXT_MUTED, false);

        // The result text sits 14 px above the confirm button's row.
        renderResult(g, cx, bw);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
        // Label and active color switch while a confirmation is pending.
        if (canBuySlot())
            renderBtn(g, mouseX, mouseY, btnConfirmX, btnConfirmY,
                    t(confirming ? "btn.confirm" : "btn.buy"), confirming);
    }

    // ──────────────── Transmutation ────────────────

    private void renderTransmute(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw)
    {
        // colW = (285 - 6) / 2 = 139, so the right column starts at content x + 145.
        int y = renderWrappedText(g, t("dialog.transmute"), cx, cy, bw, C_TEXT_MAIN) + 4;
        int colW = (bw - 6) / 2;
        int rightX = cx + colW + 6;

        // Column headers
        g.m_280056_(f_96547_, t("transmute.col_book"), cx, y, C_TEXT_MUTED, false);
        g.m_280056_(f_96547_, t("transmute.col_spell"), rightX, y, C_TEXT_MUTED, false);
        y += 11;
        g.m_280509_(cx, y - 2, cx + bw, y - 1, C_SEP);
        // Stored for clickTransmute and renderBookTooltip, which rebuild row positions from it.
        listTopY = y;

        // Worked example: if the text ends at frame y + 48, the list starts at y + 63 and ends at
        // y + 248 (Back at y + 278 minus 30), giving (248 - 63) / 18 = 10 rows.
        int listBottom = btnBackY - 30; // room reserved below for the preview line
        transVisible = Math.max(1, (listBottom - y) / ROW_H);

        // Re-clamped each frame because the lists can shrink while the page is open.
        bookScroll = clamp(bookScroll, books.size() - transVisible);
        spellScroll = clamp(spellScroll, knownSpells.size() - transVisible);

        if (books.isEmpty())
            g.m_280056_(f_96547_, f_96547_.m_92834_(t("transmute.no_books"), colW), cx, y + 4, C_TEXT_MUTED, false);
        for (int i = bookScroll; i < Math.min(books.size(), bookScroll + transVisible); i++)
        {
            BookEntry b = books.get(i);
            int ry = y + (i - bookScroll) * ROW_H;
            boolean selected = isSelected(b);
            // Book name drawn in its (darkened) rarity color.
            int color = ((SpellBookItem) b.stack().m_41720_()).getRarity().getColor().m_126665_();
            // Origin of the book appended to its name.
            String name = b.stack().m_41786_().getString()
                    + (b.origin().isEmpty() ? "" : " \u2014 " + b.origin());
            renderRow(g, mouseX, mouseY, cx, ry, colW, selected, name,
                    0xFF000000 | (color != 0 ? darken(color) : C_TEXT_MAIN), "");
        }

        // Right column: known spells with their level.
        PlayerSpellData data = spellData();
        if (knownSpells.isEmpty())
            g.m_280056_(f_96547_, f_96547_.m_92834_(t("transmute.no_spells"), colW), rightX, y + 4, C_TEXT_MUTED, false);
        for (int i = spellScroll; i < Math.min(knownSpells.size(), spellScroll + transVisible); i++)
        {
            String id = knownSpells.get(i);
            var spell = com.calnotia.aylelrpgspells.spell.SpellRegistry.get(id);
            int ry = y + (i - spellScroll) * ROW_H;
            // Without spell data the level column stays empty.
            String level = (data != null) ? t("level_short", data.getLevel(id)) : "";
            renderRow(g, mouseX, mouseY, rightX, ry, colW, id.equals(selectedSpell),
                    Component.m_237115_(spell.getNameKey()).getString(), C_TEXT_MAIN, level);
        }

        // Preview line once book + spell are selected (otherwise: usage hint + purse).
        BookEntry book = selectedBook();
        // The preview also needs spell data, so a missing capability shows the hint line instead.
        if (book != null && selectedSpell != null && data != null)
        {
            SpellBookItem item = (SpellBookItem) book.stack().m_41720_();
            // The XP shown comes from the selected book's stack.
            String xp = SpellMasterService.formatAmount(
                    SpellBookTierAndFusionRules.getTransmutationXp(book.stack()));
            // The price is only part of the preview when the currency is known; otherwise the
            // variant without price is used.
            String preview = currencyKnown()
                    ? t("transmute.preview", xp,
                    money(SpellMasterService.getTransmutationPrice(currency, item.getRarity())))
                    : t("transmute.preview_no_price", xp);
            preview = f_96547_.m_92834_(preview, bw);
            g.m_280056_(f_96547_, preview, cx + (bw - f_96547_.m_92895_(preview)) / 2,
                    listBottom + 2, C_TEXT_GOLD, false);
        }
        else
        {
            // Without a complete selection the line combines the usage hint with the purse,
            // centred under the lists.
            String hint = f_96547_.m_92834_(t("transmute.hint") + "  \u00b7  " + t("purse", purse()), bw);
            g.m_280056_(f_96547_, hint, cx + (bw - f_96547_.m_92895_(hint)) / 2,
                    listBottom + 2, C_TEXT_MUTED, false);
        }

        renderResult(g, cx, bw);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
        // Same condition as the click branch in clickTransmute.
        if (book != null && selectedSpell != null && currencyKnown())
            renderBtn(g, mouseX, mouseY, btnConfirmX, btnConfirmY,
                    t(confirming ? "btn.confirm" : "btn.transmute"), confirming);
    }

    // ──────────────── Fusion ────────────────

    private void renderFuse(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw)
    {
        // The slot lines start 4 px below the dialogue text.
        int y = renderWrappedText(g, t("dialog.fuse"), cx, cy, bw, C_TEXT_MAIN) + 4;

        // Main and double slots of the pair, above the book list.
        BookEntry main = selectedBook();
        BookEntry dbl = selectedDouble();
        // Each role shows either the click prompt in muted color or the chosen book's label in
        // green.
        g.m_280056_(f_96547_, f_96547_.m_92834_(t("fusion.slot_main",
                        main == null ? t("fusion.click") : bookLabel(main)), bw),
                cx, y, (main == null) ? C_TEXT_MUTED : C_GREEN, false);
        y += 11;
        g.m_280056_(f_96547_, f_96547_.m_92834_(t("fusion.slot_double",
                        dbl == null ? t("fusion.click") : bookLabel(dbl)), bw),
                cx, y, (dbl == null) ? C_TEXT_MUTED : C_GREEN, false);
        y += 13;
        g.m_280509_(cx, y - 2, cx + bw, y - 1, C_SEP);
        // Stored for clickFuse and renderFuseTooltip.
        listTopY = y;

        int listBottom = btnBackY - 30; // preview line strip
        int listW = fuseListWidth();
        // Same row count formula as Transmutation, from the list top down to 30 px above Back.
        transVisible = Math.max(1, (listBottom - y) / ROW_H);

        bookScroll = clamp(bookScroll, books.size() - transVisible);

        if (books.isEmpty())
            g.m_280056_(f_96547_, f_96547_.m_92834_(t("transmute.no_books"), bw),
                    cx, y + 4, C_TEXT_MUTED, false);
        for (int i = bookScroll; i < Math.min(books.size(), bookScroll + transVisible); i++)
        {
            BookEntry b = books.get(i);
            boolean isMain = isSelected(b);
            boolean isDouble = isSelectedDouble(b);
            // Marks the role in the pair (a book can be both if qty ≥ 2).
            String mark = (isMain && isDouble) ? "\u2666\u2666 " : (isMain || isDouble) ? "\u2666 " : "  ";
            int color = ((SpellBookItem) b.stack().m_41720_()).getRarity().getColor().m_126665_();
            // Rows are highlighted when they hold either role.
            renderRow(g, mouseX, mouseY, cx, y + (i - bookScroll) * ROW_H, listW, isMain || isDouble,
                    mark, bookLabel(b), 0xFF000000 | (color != 0 ? darken(color) : C_TEXT_MAIN), "");
        }
        // Scrollbar when the list is longer than the visible rows.
        if (books.size() > transVisible)
        {
            // Worked example: 10 visible rows of 25 books give th = 178 and thumbH = 178 * 10 / 25
            // = 71; with maxOff = 15 and bookScroll = 5 the thumb sits (178 - 71) * 5 / 15 = 35 px
            // down.
            int tx = cx + bw - 6;
            int th = transVisible * ROW_H - 2;
            g.m_280509_(tx, y, tx + 6, y + th, C_BTN_BG);
            g.m_280509_(tx, y, tx + 1, y + th, C_BTN_BORDER);
            // The thumb never gets shorter than 14 px, however long the list.
            int thumbH = Math.max(14, th * transVisible / books.size());
            int maxOff = books.size() - transVisible;
            int thumbY = y + (maxOff > 0 ? (th - thumbH) * bookScroll / maxOff : 0);
            g.m_280509_(tx + 1, thumbY, tx + 5, thumbY + thumbH, C_BTN_BORDER);
        }

        // Preview of the fusion, or the usage hint.
        String line;
        int lineColor;
        if (canFuseSelected())
        {
            SpellBookItem item = (SpellBookItem) main.stack().m_41720_();
            int tier = SpellBookTierAndFusionRules.getTier(main.stack());
            // The merged-book count sums both books, so the previewed XP reflects the books merged
            // into each side.
            int merged = SpellBookTierAndFusionRules.getMergedBooks(main.stack())
                    + SpellBookTierAndFusionRules.getMergedBooks(dbl.stack());
            // XP after fusion is computed for the main book's rarity at the next tier with that
            // merged count.
            long after = SpellBookTierAndFusionRules.getTransmutationXp(item.getRarity(), tier + 1, merged);
            line = t("fusion.preview", String.valueOf(tier), String.valueOf(tier + 1),
                    SpellBookTierAndFusionRules.formatPercent(
                            SpellBookTierAndFusionRules.getSuccessPercent(item.getRarity(), tier + 1)),
                    SpellMasterService.formatAmount(after));
            lineColor = C_TEXT_GOLD;
        }
        else
        {
            line = t("fusion.hint");
            lineColor = C_TEXT_MUTED;
        }
        // One line, centred in the strip reserved above the Back button.
        line = f_96547_.m_92834_(line, bw);
        g.m_280056_(f_96547_, line, cx + (bw - f_96547_.m_92895_(line)) / 2,
                listBottom + 2, lineColor, false);

        renderResult(g, cx, bw);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
        // Drawn only when the pair is valid, matching the click guard in clickFuse; its label has
        // no confirmation variant.
        if (canFuseSelected())
            renderBtn(g, mouseX, mouseY, btnConfirmX, btnConfirmY, t("btn.fuse"), false);
    }

    /** Label shared by the Fusion list and slots: name + ×N + origin. */
    private static String bookLabel(BookEntry b)
    {
        // The count suffix only appears for stacks above one, and the origin suffix only when it
        // is non-empty: a stack of three books from a named source shows both.
        return b.stack().m_41786_().getString()
                + (b.stack().m_41613_() > 1 ? "  \u00d7" + b.stack().m_41613_() : "")
                + (b.origin().isEmpty() ? "" : " \u2014 " + b.origin());
    }

    /** Item tooltip of the hovered book in the Fusion list. */
    private void renderFuseTooltip(GuiGraphics g, int mouseX, int mouseY)
    {
        int cx = f_97735_ + CONTENT_X;
        // Uses the same horizontal and vertical bounds as clickFuse, so a tooltip appears exactly
        // where a click would select.
        if (mouseX < cx || mouseX > cx + fuseListWidth()) return;
        if (mouseY < listTopY || mouseY >= listTopY + transVisible * ROW_H) return;
        // Same row arithmetic as the click handler, offset by the current scroll.
        int i = bookScroll + (mouseY - listTopY) / ROW_H;
        if (i >= 0 && i < books.size())
            g.m_280153_(f_96547_, books.get(i).stack(), mouseX, mouseY);
    }

    /** Darkens a rarity color so the text stays legible on the light rows. */
    private static int darken(int rgb)
    {
        // Each channel is scaled to two thirds with integer division: 0xFF5555 becomes 0xAA3838.
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // No alpha is kept; callers OR in the opaque alpha before drawing.
        return ((r * 2 / 3) << 16) | ((gr * 2 / 3) << 8) | (b * 2 / 3);
    }

    /** Row of a list (book or known spell), marked when selected. */
    private void renderRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                           boolean selected, String label, int color, String right)
    {
        // A selected row gets the diamond mark, others two spaces of equal width.
        renderRow(g, mouseX, mouseY, x, y, w, selected, selected ? "\u2666 " : "  ", label, color, right);
    }

    /** Row with explicit mark prefix (used by Fusion to distinguish the 2 slots). */
    private void renderRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                           boolean selected, String mark, String label, int color, String right)
    {
        // Hover uses the drawn 16 px height, so the 2 px gap between rows is not hovered.
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + ROW_H - 2;
        // Selection takes precedence over hover.
        int bg = selected ? C_BTN_ACTIVE : hovered ? C_BTN_HOVER : C_BTN_BG;
        g.m_280509_(x, y, x + w, y + ROW_H - 2, bg);
        g.m_280509_(x, y, x + w, y + 1, C_BTN_BORDER);
        g.m_280509_(x, y + ROW_H - 3, x + w, y + ROW_H - 2, C_BTN_BORDER);

        // Right-hand text reserves its width plus 4 px, and the label gets what remains after 8 px
        // of padding.
        int rightW = right.isEmpty() ? 0 : f_96547_.m_92895_(right) + 4;
        String text = f_96547_.m_92834_(mark + label, w - 8 - rightW);
        g.m_280056_(f_96547_, text, x + 4, y + 4, color, false);
        if (!right.isEmpty())
            g.m_280056_(f_96547_, right, x + w - f_96547_.m_92895_(right) - 3, y + 4, C_TEXT_GOLD, false);
    }

    /** Item tooltip of the hovered book in the Transmutation list. */
    private void renderBookTooltip(GuiGraphics g, int mouseX, int mouseY, List<BookEntry> left, List<BookEntry> right)
    {
        int cx = f_97735_ + CONTENT_X;
        int colW = (CONTENT_W - 6) / 2;
        int rightX = cx + colW + 6;
        // Only the visible rows, from the listTopY of the last render, can show a tooltip.
        if (mouseY < listTopY || mouseY >= listTopY + transVisible * ROW_H) return;
        int row = (mouseY - listTopY) / ROW_H;
        if (mouseX >= cx && mouseX <= cx + colW)
        {
            int i = bookScroll + row;
            if (i >= 0 && i < left.size()) g.m_280153_(f_96547_, left.get(i).stack(), mouseX, mouseY);
        }
        else if (right != left && mouseX >= rightX && mouseX <= rightX + colW)
        {
            int i = spellScroll + row;
            if (i >= 0 && i < right.size()) g.m_280153_(f_96547_, right.get(i).stack(), mouseX, mouseY);
        }
    }

    // ──────────────── Rankings ────────────────

    /** Title of the active view: the general ranking, or the spell's name. */
    private String rankingViewTitle()
    {
        // The general view uses its translated title; a spell view shows the spell's name, or the
        // raw key if the spell is unknown.
        if ("general".equals(rankingViewKey))
            return t("ranking.general");
        com.calnotia.aylelrpgspells.spell.ISpellDefinition spell =
                com.calnotia.aylelrpgspells.spell.SpellRegistry.get(rankingViewKey);
        return spell != null ? Component.m_237115_(spell.getNameKey()).getString() : rankingViewKey;
    }

    private void renderRanking(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw)
    {
        // Until the reply arrives only the loading text and the Back button are drawn.
        if (!rankingLoaded)
        {
            g.m_280056_(f_96547_, t("loading"), cx, cy + 10, C_TEXT_MUTED, false);
            renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            return;
        }

        // View arrows
        if (rankingViewKeys.size() > 1)
        {
            renderArrow(g, mouseX, mouseY, cx, cy, "<", true);
            renderArrow(g, mouseX, mouseY, cx + bw - ARROW_W, cy, ">", true);
        }
        // Title (centred)
        String title = f_96547_.m_92834_(rankingViewTitle(), bw - 2 * ARROW_W - 8);
        g.m_280056_(f_96547_, title, cx + (bw - f_96547_.m_92895_(title)) / 2, cy + 4, C_TEXT_TITLE, false);

        // The separator lies 19 px below cy, the column titles 4 px lower, and the rows start 11
        // px after those.
        int sepY = cy + TITLEBAR_H + 3;
        g.m_280509_(cx, sepY, cx + bw, sepY + 1, C_SEP);
        // Column titles
        int colY = sepY + 4;
        String colPlayer = t("ranking.col_player");
        String colLevel = t("ranking.col_level");
        g.m_280056_(f_96547_, colPlayer, cx + 18, colY, C_TEXT_MUTED, false);
        g.m_280056_(f_96547_, colLevel, cx + bw - f_96547_.m_92895_(colLevel) - 2, colY, C_TEXT_MUTED, false);
        int listY = colY + ROW_H - 7;
        g.m_280509_(cx, listY - 2, cx + bw, listY - 1, C_SEP);

        // Rows from current scroll position, as many as the vertical space allows.
        int availableH = pageNavY - 4 - listY;
        rankingMaxVisible = Math.max(1, availableH / 17);
        // Re-clamped each frame, because the visible row count is only known here.
        rankingScroll = clamp(rankingScroll, rankingEntries.size() - rankingMaxVisible);

        boolean general = "general".equals(rankingViewKey);
        if (rankingEntries.isEmpty())
        {
            g.m_280056_(f_96547_, t("ranking.empty"), cx, listY + 8, C_TEXT_MUTED, false);
        }
        else
        {
            // Draw a scrollbar when there are more entries than visible rows.
            boolean needScroll = rankingEntries.size() > rankingMaxVisible;
            int scrollbarW = 6;
            // With a scrollbar the rows stop 10 px short of the right edge.
            int listW = needScroll ? bw - scrollbarW - 4 : bw;
            // Fixed gutter (#N) so names stay aligned.
            int rankW = f_96547_.m_92895_("#" + rankingEntries.get(rankingEntries.size() - 1).rank() + " ");
            // The level column keeps room for four digits.
            int lvlColW = f_96547_.m_92895_("9999");
            int end = Math.min(rankingScroll + rankingMaxVisible, rankingEntries.size());
            int y = listY;
            for (int i = rankingScroll; i < end; i++)
            {
                var e = rankingEntries.get(i);
                // The local player's row is recognised by comparing names with the profile from
                // m_36316_.
                boolean isMe = f_96541_ != null && f_96541_.f_91074_ != null
                        && f_96541_.f_91074_.m_36316_().getName().equals(e.playerName());
                // The player's own row gets a highlight; other rows alternate between a faint
                // shade and no fill.
                g.m_280509_(cx, y, cx + listW, y + 16, isMe ? 0x33D4A800 : (i % 2 == 0) ? 0x11000000 : 0);
                g.m_280056_(f_96547_, "#" + e.rank(), cx + 2, y + 4, C_TEXT_MUTED, false);

                // General view: player • spell; a spell view shows the player only.
                String nameStr = e.playerName();
                if (general)
                {
                    com.calnotia.aylelrpgspells.spell.ISpellDefinition spell =
                            com.calnotia.aylelrpgspells.spell.SpellRegistry.get(e.spellId());
                    nameStr = nameStr + " \u2022 "
                            + (spell != null ? Component.m_237115_(spell.getNameKey()).getString() : e.spellId());
                }

                // The name is limited to what remains after the rank gutter, the level column and
                // 6 px.
                g.m_280056_(f_96547_, f_96547_.m_92834_(nameStr, listW - rankW - lvlColW - 6),
                        cx + rankW, y + 4, isMe ? C_GOLD_VAL : C_TEXT_MAIN, false);

                // Level on the right.
                String lvl = String.valueOf(e.level());
                // The level is right-aligned within listW, so it stays left of the scrollbar.
                g.m_280056_(f_96547_, lvl, cx + listW - f_96547_.m_92895_(lvl) - 2, y + 4, C_TEXT_GOLD, false);
                // The 17 px step matches the divisor used for rankingMaxVisible.
                y += 17;
            }

            // Scrollbar (only when there is more content)
            if (needScroll)
            {
                // The scrollbar spans the whole row area down to 4 px above the page arrows.
                int tx = cx + bw - scrollbarW;
                int ty = listY;
                int th = availableH;
                g.m_280509_(tx, ty, tx + scrollbarW, ty + th, C_BTN_BG);
                g.m_280509_(tx, ty, tx + 1, ty + th, C_BTN_BORDER); // 1px left accent
                // Same thumb formula as the Fusion list, with a 14 px minimum.
                int thumbH = Math.max(14, th * rankingMaxVisible / rankingEntries.size());
                int maxOff = rankingEntries.size() - rankingMaxVisible;
                int thumbY = ty + (maxOff > 0 ? (th - thumbH) * rankingScroll / maxOff : 0);
                g.m_280509_(tx + 1, thumbY, tx + scrollbarW - 1, thumbY + thumbH, C_BTN_BORDER);
            }
        }

        // Page arrows + indicator (pagination)
        if (rankingTotalPages > 1)
        {
            // Arrows only appear with several pages, and each one is disabled at its end.
            renderArrow(g, mouseX, mouseY, cx, pageNavY, "<", rankingPage > 0);
            renderArrow(g, mouseX, mouseY, cx + bw - ARROW_W, pageNavY, ">", rankingPage < rankingTotalPages - 1);
        }
        // The page label shows even for a single page, counting from 1.
        String pageLabel = t("ranking.page", rankingPage + 1, rankingTotalPages);
        g.m_280056_(f_96547_, pageLabel, cx + (bw - f_96547_.m_92895_(pageLabel)) / 2,
                pageNavY + 4, C_TEXT_MAIN, false);
        // The total entry count is printed 11 px above the pagination row.
        String totalLabel = t("ranking.total", rankingTotal);
        g.m_280056_(f_96547_, totalLabel, cx + (bw - f_96547_.m_92895_(totalLabel)) / 2,
                pageNavY - 11, C_TEXT_MUTED, false);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
    }

    /** Last server reply (centered above the buttons), if any. */
    private void renderResult(GuiGraphics g, int cx, int bw)
    {
        // Shared by Slots, Transmutation and Fusion; nothing is drawn while the message is null.
        if (resultMessage == null) return;
        // Centred in the content area at 14 px above the confirm button row.
        String msg = f_96547_.m_92834_(resultMessage, bw);
        g.m_280056_(f_96547_, msg, cx + (bw - f_96547_.m_92895_(msg)) / 2,
                btnConfirmY - 14, resultColor, false);
    }

    // -------------------------------------------------------------------------
    // Drawing utilities
    // -------------------------------------------------------------------------

    private boolean isOver(double mx, double my, int bx, int by)
    {
        // Bounds are inclusive on both ends, so the hit area is one pixel wider and taller than
        // the drawn button.
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + BTN_H;
    }

    private boolean isOverTall(double mx, double my, int bx, int by)
    {
        // Same test as isOver, with the tall button's 26 px height.
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + BTN_H_TALL;
    }

    private boolean isOverArrow(double mx, double my, int bx, int by)
    {
        // Arrows share the button height but are only 14 px wide.
        return mx >= bx && mx <= bx + ARROW_W && my >= by && my <= by + BTN_H;
    }

    private void renderBtn(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String label, boolean active)
    {
        // Hover uses the same inclusive bounds as isOver, so a highlighted button always accepts
        // the click.
        boolean hovered = mouseX >= bx && mouseX <= bx + BTN_W && mouseY >= by && mouseY <= by + BTN_H;
        int bg = active ? C_BTN_ACTIVE : (hovered ? C_BTN_HOVER : C_BTN_BG);

        // Filled rectangle + golden border 1px
        g.m_280509_(bx, by, bx + BTN_W, by + BTN_H, bg);
        g.m_280509_(bx, by, bx + BTN_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H - 1, bx + BTN_W, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx + BTN_W - 1, by, bx + BTN_W, by + BTN_H, C_BTN_BORDER);

        int tw = f_96547_.m_92895_(label);
        // The label is centred horizontally, 4 px below the button's top.
        g.m_280056_(f_96547_, label, bx + (BTN_W - tw) / 2, by + 4, C_TEXT_MAIN, false);
    }

    /** Tall button (2 centered lines) used for the 4 action buttons of the sidebar. */
    private void renderTallBtn(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String line1, String line2, boolean active)
    {
        // Hover follows isOverTall's bounds; the active page color overrides hover.
        boolean hov = mouseX >= bx && mouseX <= bx + BTN_W && mouseY >= by && mouseY <= by + BTN_H_TALL;
        int bg = active ? C_BTN_ACTIVE : (hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + BTN_W, by + BTN_H_TALL, bg);
        g.m_280509_(bx, by, bx + BTN_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H_TALL - 1, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx + BTN_W - 1, by, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        int w1 = f_96547_.m_92895_(line1);
        g.m_280056_(f_96547_, line1, bx + (BTN_W - w1) / 2, by + 4, C_TEXT_MAIN, false);
        int w2 = f_96547_.m_92895_(line2);
        g.m_280056_(f_96547_, line2, bx + (BTN_W - w2) / 2, by + 14, C_TEXT_MAIN, false);
    }

    /** < or > navigation button (1 character centered). */
    private void renderArrow(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String label, boolean enabled)
    {
        // A disabled arrow never shows hover and draws its label muted; clickRanking applies the
        // same limits separately.
        boolean hov = enabled && isOverArrow(mouseX, mouseY, bx, by);
        int bg = hov ? C_BTN_HOVER : C_BTN_BG;
        g.m_280509_(bx, by, bx + ARROW_W, by + BTN_H, bg);
        g.m_280509_(bx, by, bx + ARROW_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H - 1, bx + ARROW_W, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx + ARROW_W - 1, by, bx + ARROW_W, by + BTN_H, C_BTN_BORDER);
        int tw = f_96547_.m_92895_(label);
        g.m_280056_(f_96547_, label, bx + (ARROW_W - tw) / 2, by + 4, enabled ? C_TEXT_MAIN : C_TEXT_MUTED, false);
    }

    /**
     * Greedy word wrap on single spaces, 11 px per line; it returns the y just below the last
     * line, so three lines starting at 26 return 59.
     */
    private int renderWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth, int color)
    {
        StringBuilder line = new StringBuilder();
        int currentY = y;
        // An empty text yields one empty word, leaves the line empty, draws nothing and returns y
        // unchanged.
        for (String word : text.split(" "))
        {
            String test = line.isEmpty() ? word : line + " " + word;
            // The non-empty check keeps a first word that is wider than maxWidth on its own line
            // instead of emitting an empty line before it.
            if (f_96547_.m_92895_(test) > maxWidth && !line.isEmpty())
            {
                g.m_280056_(f_96547_, line.toString(), x, currentY, color, false);
                currentY += 11;
                line = new StringBuilder(word);
            }
            else
            {
                line = new StringBuilder(test);
            }
        }
        // The last partial line is flushed after the loop, since only overflow draws inside it.
        if (!line.isEmpty())
        {
            g.m_280056_(f_96547_, line.toString(), x, currentY, color, false);
            currentY += 11;
        }
        return currentY;
    }
}

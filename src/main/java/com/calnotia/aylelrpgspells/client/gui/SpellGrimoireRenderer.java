package com.calnotia.aylelrpgspells.client.gui;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.EquipSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the spell half of the open book.
 *
 * <p>Left page is the compendium: the selected spell's portrait, element,
 * level/xp bar and the scaled numbers for the player's current level. The
 * right page is the working half: a grid of learned spells (click to select),
 * milestone progress, and drag-to-assign onto the HUD bar.
 *
 * <p>This class owns only the spell half's content plus the drag/selection state.
 */
@OnlyIn(Dist.CLIENT)
public final class SpellGrimoireRenderer {

    public static final SpellGrimoireRenderer INSTANCE = new SpellGrimoireRenderer();

    // Palette.
    private static final int C_TITLE = 0xFF4A2800;
    private static final int C_TEXT = 0xFF3A2000;
    private static final int C_MUTED = 0xFF8B7050;
    private static final int C_GREEN = 0xFF1A6B00;
    private static final int C_SEPARATOR = 0xFFC4A35A;
    private static final int C_BORDER = 0xFF8B6914;
    private static final int C_ORNAMENT = 0xFFA07830;
    private static final int C_GOLD = 0xFFC8860A;
    private static final int C_XP_BG = 0xFFD4B483;
    private static final int C_XP_FILL = 0xFFC8860A;
    private static final int C_PORT_BG = 0xFFC8A878;

    /** Portrait display size (screen px) and its source texture size. */
    private static final int PORT_W = 160;
    private static final int PORT_H = 160;
    private static final int PORT_TEX_SIZE = 512;
    /** Icon size drawn inside the portrait frame when no portrait texture exists. */
    private static final int PORT_FALLBACK_ICON = 96;

    /** Grid cell size and spacing on the right page, and the drag-ghost icon size. */
    private static final int GRID_ICON = 20;
    private static final int GRID_GAP = 6;
    private static final int DRAG_ICON = 16;

    /** Page draw origin in screen px and its scale, cached from the last layout pass. */
    private float drawX = 0f, drawY = 0f, scale = 1f;

    /** Selected spell for the left page. */
    private String selectedSpellId = null;
    /** Set while a grid icon is being dragged (toward a hotbar slot). */
    private String draggingSpellId = null;
    private int draggingFromSlot = -1;
    private double dragMouseX = 0, dragMouseY = 0;

    /** Clickable grid icon bounds (in the page's local space) + their spell ids, rebuilt each frame. */
    private final List<int[]> gridBounds = new ArrayList<>();
    private final List<String> gridSpells = new ArrayList<>();

    private final Map<String, Optional<ResourceLocation>> portraitCache = new HashMap<>();

    private SpellGrimoireRenderer() {}

    /** Cache the current spread's draw transform. */
    public void setTransform(float drawX, float drawY, float scale) {
        this.drawX = drawX;
        this.drawY = drawY;
        this.scale = scale <= 0 ? 1f : scale;
    }

    /** Reset drag state when the book (re)opens. */
    public void onOpened() {
        draggingSpellId = null;
        draggingFromSlot = -1;
        SpellBarHUD.draggingSlot = -1;
    }

    /**
     * The player's learned spells, excluding ones locked to a class other than
     * the active one, sorted by rarity ordinal ascending.
     *
     * @return the visible spell ids.
     */
    private List<String> visibleSpells(PlayerSpellData data) {
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        String activeClass = LevelingBridge.isLoaded() ? LevelingBridge.getActiveClassIdClient() : null;
        for (String id : data.getLearnedSpells()) {
            ISpellDefinition spell = SpellRegistry.get(id);
            if (spell == null) continue;
            // Skip spells locked to classes that don't include the active one (or with no class active).
            if (LevelingBridge.isLoaded() && !spell.getAllowedCardIds().isEmpty()
                    && (activeClass == null || !spell.getAllowedCardIds().contains(activeClass))) continue;
            out.add(id);
        }
        // Spells without a book item sort last.
        out.sort(Comparator.comparingInt(SpellGrimoireRenderer::rarityRank));
        return out;
    }

    private static int rarityRank(String id) {
        ISpellDefinition spell = SpellRegistry.get(id);
        return (spell != null && spell.getSpellItem() instanceof SpellBookItem book)
                ? book.getRarity().ordinal() : Integer.MAX_VALUE;
    }

    // =========================================================================
    // LEFT PAGE — selected-spell compendium
    // =========================================================================

    public void renderLeft(GuiGraphics g, int lx, int winY, int leftW, int winH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Font font = mc.f_91062_;
        int cx = lx - 10 + leftW / 2; // spread-relative x = lx-10; center of the page
        int bw = leftW - 24;
        int y = winY + 10;

        PlayerSpellData data = mc.f_91074_.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        List<String> spells = visibleSpells(data);
        if (spells.isEmpty()) {
            String key = (LevelingBridge.isLoaded()
                    && LevelingBridge.getActiveClassIdClient() == null && data != null
                    && !data.getLearnedSpells().isEmpty())
                    ? "spell.aylelrpgspells.grimoire.no_class"
                    : "spell.aylelrpgspells.grimoire.none";
            drawCenteredWrapped(g, font, Component.m_237115_(key), cx, y + 40, bw, C_MUTED);
            return;
        }

        if (selectedSpellId == null || !spells.contains(selectedSpellId)) {
            selectedSpellId = spells.get(0);
        }
        ISpellDefinition spell = SpellRegistry.get(selectedSpellId);
        if (spell == null) return;
        int level = data.getLevel(selectedSpellId);

        // Name (centered, rarity-colored), element, level, xp bar.
        String name = Component.m_237115_(spell.getNameKey()).getString();
        g.m_280056_(font, name, cx - font.m_92895_(name) / 2, y, nameColor(spell), false);
        y += 11;
        String element = Component.m_237110_("spell.aylelrpgspells.grimoire.element",
                Component.m_237115_(spell.getElement().getTranslationKey())).getString();
        g.m_280056_(font, element, cx - font.m_92895_(element) / 2, y, spell.getElement().getParchmentColor(), false);
        y += 11;

        String lvl = Component.m_237110_("spell.aylelrpgspells.grimoire.level", level).getString();
        g.m_280056_(font, lvl, cx - font.m_92895_(lvl) / 2, y, C_MUTED, false);
        y += 12;
        double xp = data.getXp(selectedSpellId);
        double next = SpellProgressionManager.getXpForNextLevel(level);
        drawBar(g, lx, y, bw, 6, xp / next);
        y += 8;
        String xpLine = Component.m_237110_("spell.aylelrpgspells.grimoire.xp", fmt(xp), fmt(next)).getString();
        g.m_280056_(font, xpLine, cx - font.m_92895_(xpLine) / 2, y, C_MUTED, false);
        y += 14;

        // Portrait frame.
        int portX = cx - PORT_W / 2;
        g.m_280509_(portX, y, portX + PORT_W, y + PORT_H, C_PORT_BG);
        ResourceLocation portrait = portraitFor(spell);
        if (portrait != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(portX, y, 0);
            float s = (float) PORT_W / PORT_TEX_SIZE;
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280163_(portrait, 0, 0, 0, 0, PORT_TEX_SIZE, PORT_TEX_SIZE, PORT_TEX_SIZE, PORT_TEX_SIZE);
            g.m_280168_().m_85849_();
        } else {
            drawIcon(g, spell, portX + (PORT_W - PORT_FALLBACK_ICON) / 2,
                    y + (PORT_H - PORT_FALLBACK_ICON) / 2, PORT_FALLBACK_ICON, 0xFF);
        }
        drawBorder(g, portX, y, PORT_W, PORT_H);
        drawCorners(g, portX, y, PORT_W, PORT_H);
        y += PORT_H + 10;

        // Divider + stats.
        g.m_280509_(lx, y, lx + bw, y + 1, C_SEPARATOR);
        y += 7;
        for (Component line : statLines(spell, level)) {
            for (FormattedCharSequence wrapped : font.m_92923_(line, bw)) {
                g.m_280649_(font, wrapped, lx, y, C_TEXT, false);
                y += 10;
            }
            y += 1;
        }
        y += 5;
        // Flavor / usage note.
        Component desc = Component.m_237110_(spell.getGrimoireDescriptionKey(),
                spell.getDescriptionArgs(level));
        for (FormattedCharSequence wrapped : font.m_92923_(desc, bw)) {
            if (y > winY + winH - 40) break; // clamp to the page
            g.m_280649_(font, wrapped, lx, y, C_MUTED, false);
            y += 10;
        }

        // Footer — where it's slotted (if anywhere).
        int slot = mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .map(eq -> eq.getSlotOf(selectedSpellId)).orElse(-1);
        String foot = slot >= 0
                ? Component.m_237110_("spell.aylelrpgspells.grimoire.slot", slot + 1).getString()
                : Component.m_237115_("spell.aylelrpgspells.grimoire.unassigned").getString();
        g.m_280056_(font, foot, cx - font.m_92895_(foot) / 2, winY + winH - 30,
                slot >= 0 ? C_ORNAMENT : C_MUTED, false);
    }

    /**
     * The scaled-stat summary for {@code spell} at {@code level}, as one line
     * per stat. Damage stats show the current value at this level next to its
     * per-level growth; spells that don't deal damage omit those lines. When
     * leveling is not loaded the page falls back to the standalone flat numbers.
     */
    private List<Component> statLines(ISpellDefinition spell, int level) {
        List<Component> lines = new ArrayList<>();

        // --- Damage ---
        if (spell.dealsDamage()) {
            if (LevelingBridge.isLoaded()) {
                Component stat = Component.m_237115_(spell.isPhysical()
                        ? "spell.aylelrpgspells.grimoire.attack_physical"
                        : "spell.aylelrpgspells.grimoire.attack_magic");
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.damage_scaled",
                        fmtStat(spell.getBaseDamage(level)),
                        fmtStat(spell.getRatioPercent(level)), stat));
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.per_level",
                        fmtStat(spell.getBaseDamagePerLevel()),
                        fmtStat(spell.getRatioPercentPerLevel())));
                // Hybrid spells also deal a secondary component scaled by the other attack stat.
                if (spell.isHybrid()) {
                    Component secStat = Component.m_237115_(spell.isPhysical()
                            ? "spell.aylelrpgspells.grimoire.attack_magic"
                            : "spell.aylelrpgspells.grimoire.attack_physical");
                    lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.damage_secondary",
                            fmtStat(spell.getSecondaryBaseDamage(level)),
                            fmtStat(spell.getSecondaryRatioPercent(level)), secStat));
                    if (spell.getSecondaryBaseDamagePerLevel() > 0
                            || spell.getSecondaryRatioPercentPerLevel() > 0) {
                        lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.per_level_secondary",
                                secStat,
                                fmtStat(spell.getSecondaryBaseDamagePerLevel()),
                                fmtStat(spell.getSecondaryRatioPercentPerLevel())));
                    }
                }
            } else {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.damage_flat",
                        fmtStat(spell.getStandaloneDamage(level))));
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.per_level_flat",
                        fmtStat(spell.getBaseDamagePerLevel())));
            }
            // Channeled spells: how many strikes per second the held beam lands.
            if (spell.isChanneled()) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.channel_strikes",
                        fmtStat(20.0 / spell.getChannelTickIntervalTicks())));
            }
            // Area spells: a secondary hit on everything in a radius around the first.
            if (spell.getSplashRadius() > 0 && spell.getSplashDamagePercent() > 0) {
                lines.add(Component.m_237110_(spell.getSplashDescriptionKey(),
                        fmt(spell.getSplashDamagePercent()), fmt(spell.getSplashRadius())));
            }
        }
        // Spell-specific extras the generic model doesn't own, before the cost/cooldown rows.
        lines.addAll(spell.getExtraGrimoireStatLines(level));
        // Targeted spells: scaled reach.
        double range = spell.getProjectileRange(level);
        if (range > 0) {
            lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.range", fmt(range)));
            double rangePerLevel = spell.getProjectileRangePerLevel();
            if (rangePerLevel > 0) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.range_per_level",
                        fmt(rangePerLevel)));
            }
        }
        // Cost. Channels show a mana percentage per strike instead of a one-shot
        // cost; other spells show the flat cost to cast.
        if (spell.isChanneled()) {
            if (LevelingBridge.isLoaded()) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.cost_mana_percent_per_strike",
                        fmtStat(spell.getChannelManaPercentPerTick())));
            }
            int grace = spell.getChannelNoTargetGraceTicks();
            if (grace > 0) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.channel_no_target",
                        fmtStat(grace / 20.0)));
            }
        } else {
            String costKey = !LevelingBridge.isLoaded()
                    ? "spell.aylelrpgspells.grimoire.cost_hunger"
                    : (spell.usesEndurance() ? "spell.aylelrpgspells.grimoire.cost_endurance"
                    : "spell.aylelrpgspells.grimoire.cost_mana");
            int cost = LevelingBridge.isLoaded() ? spell.getManaCost() : spell.getHungerCost();
            lines.add(Component.m_237110_(costKey, cost));
        }
        // Cast time.
        int castTicks = spell.getCastTimeTicks();
        lines.add(castTicks > 0
                ? Component.m_237110_("spell.aylelrpgspells.grimoire.cast_time", fmt(castTicks / 20.0))
                : Component.m_237115_("spell.aylelrpgspells.grimoire.cast_instant"));
        lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.cooldown",
                fmt(spell.getCooldownTicks() / 20.0)));

        // --- Upkeep / sustain ---
        addUpkeepLines(lines, spell, level);

        // --- XP granted on cast ---
        double castXp = spell.getCastXp() * spell.getXpMultiplier();
        if (castXp > 0) {
            lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.cast_xp", fmt(castXp)));
        }
        return lines;
    }

    /**
     * The sustain model of a spell:
     *
     * <ul>
     *   <li><b>Duration</b> — the maximum duration, when set. A spell with a
     *       drain but no duration shows as <em>unlimited duration</em>.</li>
     *   <li><b>Upkeep</b> — the periodic resource drain. With leveling it drains
     *       mana/endurance and lists its per-level reduction.</li>
     * </ul>
     *
     * <p>When leveling is not loaded, the hunger drain is shown instead.
     */
    private static void addUpkeepLines(List<Component> lines, ISpellDefinition spell, int level) {
        boolean leveling = LevelingBridge.isLoaded();
        double amount;
        int interval;
        String upkeepKey;
        if (leveling) {
            amount = spell.getManaDrainAmount(level);
            interval = spell.getManaDrainIntervalTicks();
            upkeepKey = spell.usesEndurance()
                    ? "spell.aylelrpgspells.grimoire.upkeep_endurance"
                    : "spell.aylelrpgspells.grimoire.upkeep_mana";
        } else {
            amount = spell.getHungerDrainAmount();
            interval = spell.getHungerDrainIntervalTicks();
            upkeepKey = "spell.aylelrpgspells.grimoire.upkeep_hunger";
        }
        // Only a positive amount over a positive interval counts as upkeep.
        boolean drains = amount > 0 && interval > 0;

        // Duration — only listed when it is a real, finite timer.
        int ticks = spell.getMaxDurationTicks(level);
        if (ticks > 0) {
            lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.duration", fmt(ticks / 20.0)));
            double leveling_per = spell.getMaxDurationTicksPerLevel();
            if (leveling_per > 0) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.duration_per_level",
                        fmt(leveling_per / 20.0)));
            }
        } else if (drains) {
            // No duration cap: it runs as long as the upkeep is paid.
            lines.add(Component.m_237115_("spell.aylelrpgspells.grimoire.duration_unlimited"));
        }

        if (drains) {
            lines.add(Component.m_237110_(upkeepKey, fmt(amount), fmt(interval / 20.0)));
            // The per-level reduction is only listed under leveling.
            double reduction = spell.getManaDrainReductionPerLevel();
            if (leveling && reduction > 0) {
                lines.add(Component.m_237110_("spell.aylelrpgspells.grimoire.upkeep_per_level",
                        fmt(reduction), fmt(spell.getManaDrainMinAmount())));
            }
        }
    }

    // =========================================================================
    // RIGHT PAGE — learned-spell grid + milestones + drag
    // =========================================================================

    public void renderRight(GuiGraphics g, int rx, int winY, int rightW, int winH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Font font = mc.f_91062_;
        int bw = rightW - 20;
        int rcx = rx + bw / 2;
        int y = winY + 14;

        // Title.
        String title = Component.m_237115_("spell.aylelrpgspells.grimoire.title").getString();
        float s = 1.5f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rcx, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280056_(font, title, -font.m_92895_(title) / 2, 0, C_TITLE, false);
        g.m_280168_().m_85849_();
        y += (int) (9 * s) + 8; // 9 = font line height
        g.m_280509_(rx, y, rx + bw, y + 1, C_SEPARATOR);
        y += 8;

        PlayerSpellData data = mc.f_91074_.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        List<String> spells = visibleSpells(data);

        // Grid of learned-spell icons (click to select, drag onto the HUD bar).
        gridBounds.clear();
        gridSpells.clear();
        int per = Math.max(1, (bw + GRID_GAP) / (GRID_ICON + GRID_GAP));
        for (int i = 0; i < spells.size(); i++) {
            String id = spells.get(i);
            ISpellDefinition spell = SpellRegistry.get(id);
            if (spell == null) continue;
            int col = gridSpells.size() % per;
            int row = gridSpells.size() / per;
            int ix = rx + col * (GRID_ICON + GRID_GAP);
            int iy = y + row * (GRID_ICON + GRID_GAP);
            g.m_280509_(ix, iy, ix + GRID_ICON, iy + GRID_ICON, C_PORT_BG);
            if (!id.equals(draggingSpellId)) drawIcon(g, spell, ix + 2, iy + 2, DRAG_ICON, 0xFF);
            if (id.equals(selectedSpellId)) {
                drawBorder(g, ix - 1, iy - 1, GRID_ICON + 2, GRID_ICON + 2, C_XP_FILL);
                drawBorder(g, ix, iy, GRID_ICON, GRID_ICON, C_XP_FILL);
            } else {
                drawBorder(g, ix, iy, GRID_ICON, GRID_ICON, C_BORDER);
            }
            gridBounds.add(new int[]{ix, iy, gridSpells.size()});
            gridSpells.add(id);
        }
        int rows = (gridSpells.size() + per - 1) / per;
        y += Math.max(1, rows) * (GRID_ICON + GRID_GAP) + 4;

        // Milestones of the selected spell.
        ISpellDefinition sel = selectedSpellId != null ? SpellRegistry.get(selectedSpellId) : null;
        if (sel != null && data != null) {
            g.m_280509_(rx, y, rx + bw, y + 1, C_SEPARATOR);
            y += 8;
            String mh = "✦ " + Component.m_237115_("spell.aylelrpgspells.grimoire.milestones").getString();
            g.m_280056_(font, mh, rx, y, C_GOLD, false);
            g.m_280056_(font, mh, rx + 1, y, C_GOLD, false); // faux-bold
            y += 14;
            int lvl = data.getLevel(selectedSpellId);
            Map<Integer, String> milestones = sel.getMilestones();
            if (milestones.isEmpty()) {
                for (FormattedCharSequence w : font.m_92923_(
                        Component.m_237115_("spell.aylelrpgspells.grimoire.milestones_none"), bw - 4)) {
                    g.m_280649_(font, w, rx + 4, y, C_MUTED, false);
                    y += 10;
                }
            } else {
                for (var m : milestones.entrySet()) {
                    if (y > winY + winH - 50) break; // clamp to the page
                    boolean unlocked = lvl >= m.getKey();
                    Component line = Component.m_237110_(unlocked
                            ? "spell.aylelrpgspells.grimoire.milestone_unlocked"
                            : "spell.aylelrpgspells.grimoire.milestone_locked",
                            m.getKey(), sel.getMilestoneDescription(m.getValue()));
                    for (FormattedCharSequence w : font.m_92923_(line, bw - 4)) {
                        g.m_280649_(font, w, rx + 4, y, unlocked ? C_GREEN : C_MUTED, false);
                        y += 10;
                    }
                    y += 2;
                }
            }
        }

        // Hint.
        String hint = Component.m_237115_("spell.aylelrpgspells.grimoire.hint").getString();
        g.m_280056_(font, hint, rcx - font.m_92895_(hint) / 2, winY + winH - 44, C_MUTED, false);

        // Drag ghost on top of everything.
        drawDragIcon(g);
    }

    // =========================================================================
    // Input — selection + drag-to-hotbar
    // =========================================================================

    /**
     * Handle a left-click inside the screen. Returns true if the spell book
     * consumed it (grabbed an equipped slot, or selected a spell and grabbed it to drag).
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        EquippedSpellsData eq = mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);

        // 1. An equipped slot on the HUD bar "grabs" its spell to drag it elsewhere.
        //    The slots are hit-tested in screen space.
        if (eq != null) {
            int[][] slots = SpellBarHUD.getSlotBounds(eq.getSlotCount());
            for (int i = 0; i < slots.length; i++) {
                if (!inside(mx, my, slots[i][0], slots[i][1], slots[i][2], slots[i][3])) continue;
                if (eq.getSpellInSlot(i) != null) {
                    draggingFromSlot = i;
                    SpellBarHUD.draggingSlot = i;
                    dragMouseX = mx;
                    dragMouseY = my;
                    return true;
                }
            }
        }
        // 2. A grid icon selects the spell and grabs it for drag onto the bar. The
        //    grid bounds are in the page's local space.
        double lmx = (mx - drawX) / scale, lmy = (my - drawY) / scale;
        for (int[] b : gridBounds) {
            if (inside(lmx, lmy, b[0], b[1], GRID_ICON, GRID_ICON)) {
                String id = gridSpells.get(b[2]);
                selectedSpellId = id;
                draggingSpellId = id;
                dragMouseX = mx;
                dragMouseY = my;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        if (draggingFromSlot != -1 || draggingSpellId != null) {
            dragMouseX = mx;
            dragMouseY = my;
            return true;
        }
        return false;
    }

    /**
     * Handle a left-button release: dropping a dragged spell onto a hotbar slot
     * assigns it; releasing a slot-drag anywhere off the bar clears that slot.
     *
     * @return true if a drag was in progress and consumed.
     */
    public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        EquippedSpellsData eq = mc.f_91074_ == null ? null
                : mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);

        if (draggingFromSlot != -1) {
            // Dragging an equipped slot: release off the bar clears it.
            if (eq != null && slotUnder(mx, my, eq.getSlotCount()) < 0)
                ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(draggingFromSlot, ""));
            draggingFromSlot = -1;
            SpellBarHUD.draggingSlot = -1;
            return true;
        }
        if (draggingSpellId != null) {
            // Dragging a grid icon: release on a bar slot assigns it.
            if (eq != null) {
                int slot = slotUnder(mx, my, eq.getSlotCount());
                if (slot >= 0) ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(slot, draggingSpellId));
            }
            draggingSpellId = null;
            return true;
        }
        return false;
    }

    /** Index of the HUD bar slot under the cursor ({@code -1} = not on the bar). */
    private static int slotUnder(double mx, double my, int slotCount) {
        int[][] slots = SpellBarHUD.getSlotBounds(slotCount);
        for (int i = 0; i < slots.length; i++)
            if (inside(mx, my, slots[i][0], slots[i][1], slots[i][2], slots[i][3])) return i;
        return -1;
    }

    private static boolean inside(double mx, double my, double x, double y, double w, double h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    // =========================================================================
    // Drag ghost
    // =========================================================================

    private void drawDragIcon(GuiGraphics g) {
        String id = draggingSpellId;
        if (id == null && draggingFromSlot != -1) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null)
                id = mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                        .map(eq -> eq.getSpellInSlot(draggingFromSlot)).orElse(null);
        }
        if (id == null) return;
        ISpellDefinition spell = SpellRegistry.get(id);
        if (spell == null) return;
        // Draw the ghost in the page's local space, centered on the cursor.
        int dx = (int) ((dragMouseX - drawX) / scale) - DRAG_ICON / 2;
        int dy = (int) ((dragMouseY - drawY) / scale) - DRAG_ICON / 2;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        drawIcon(g, spell, dx, dy, DRAG_ICON, 0xCC);
        drawBorder(g, dx, dy, DRAG_ICON, DRAG_ICON, C_BORDER);
        g.m_280168_().m_85849_();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /** Per-spell portrait texture, or null (→ icon fallback). Looks up {@code textures/gui/spell_portrait_<id>.png}. */
    private ResourceLocation portraitFor(ISpellDefinition spell) {
        return portraitCache.computeIfAbsent(spell.getId(), id -> {
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
                    "aylelrpgspells", "textures/gui/spell_portrait_" + id + ".png");
            return Minecraft.m_91087_().m_91098_().m_213713_(loc)
                    .map(r -> loc).map(Optional::of).orElse(Optional.empty());
        }).orElse(null);
    }

    /** The spell's rarity color (from its rarity-tagged book item), falling back to the title color. */
    private static int nameColor(ISpellDefinition spell) {
        if (spell.getSpellItem() instanceof SpellBookItem book) {
            Integer rgb = book.getRarity().getColor().m_126665_();
            if (rgb != null) return 0xFF000000 | rgb;
        }
        return C_TITLE;
    }

    /** The spell's icon, or a flat element-colored square if it has none. */
    private static void drawIcon(GuiGraphics g, ISpellDefinition spell, int x, int y, int size, int alpha) {
        ResourceLocation icon = spell.getIconTexture();
        if (icon != null) {
            g.m_280163_(icon, x, y, 0, 0, size, size, size, size);
        } else {
            int rgb = spell.getElement().getColor();
            g.m_280509_(x, y, x + size, y + size, (alpha << 24) | (rgb & 0x00FFFFFF));
        }
    }

    private static void drawBar(GuiGraphics g, int x, int y, int w, int h, double ratio) {
        g.m_280509_(x, y, x + w, y + h, C_XP_BG);
        int filled = (int) (w * Math.max(0, Math.min(1, ratio)));
        if (filled > 0) g.m_280509_(x, y, x + filled, y + h, C_XP_FILL);
        drawBorder(g, x, y, w, h, 0x66000000);
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, C_BORDER);
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static void drawCorners(GuiGraphics g, int x, int y, int w, int h) {
        int n = 6, c = C_ORNAMENT;
        g.m_280509_(x + 3, y + 3, x + 3 + n, y + 4, c);
        g.m_280509_(x + 3, y + 3, x + 4, y + 3 + n, c);
        g.m_280509_(x + w - 3 - n, y + 3, x + w - 3, y + 4, c);
        g.m_280509_(x + w - 4, y + 3, x + w - 3, y + 3 + n, c);
        g.m_280509_(x + 3, y + h - 4, x + 3 + n, y + h - 3, c);
        g.m_280509_(x + 3, y + h - 3 - n, x + 4, y + h - 3, c);
        g.m_280509_(x + w - 3 - n, y + h - 4, x + w - 3, y + h - 3, c);
        g.m_280509_(x + w - 4, y + h - 3 - n, x + w - 3, y + h - 3, c);
    }

    private static void drawCenteredWrapped(GuiGraphics g, Font font, Component text, int cx, int y, int width, int color) {
        for (FormattedCharSequence l : font.m_92923_(text, width)) {
            g.m_280649_(font, l, cx - font.m_92724_(l) / 2, y, color, false);
            y += 10;
        }
    }

    /** Format a value to one decimal, trimming ".0" so 4 reads as "4" and 0.1 as "0.1". */
    private static String fmt(double v) {
        double r = Math.round(v * 10.0) / 10.0;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.format(Locale.ROOT, "%.1f", r);
    }

    /**
     * Format a stat to up to three decimals, trimming trailing zeros:
     * 4→"4", 1.5→"1.5", 9.3→"9.3".
     */
    private static String fmtStat(double v) {
        double r = Math.round(v * 1000.0) / 1000.0;
        if (r == Math.floor(r)) return String.valueOf((long) r);
        String s = String.format(Locale.ROOT, "%.3f", r);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s;
    }
}

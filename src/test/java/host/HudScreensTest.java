/*
 * Checks what the client draws and sends: the HUD spell bar and cast bar, the spell book with its
 * grimoire page and dragging onto the bar, the disguise and poison food choice screens, the player
 * renderer's spell layers, and a renderer for each of the mod's entity types. Most tests render
 * one frame through Host.frame and search the returned Drawn records by kind, text, colour and
 * position. sweep looks in BufferUploader.DRAWN for triangle fans, which the tests take as a
 * cooldown or charge sweep. gridIcon and castFill find elements by their drawn geometry, so a
 * change to those sizes must be mirrored there.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.client.gui.DisguiseChoiceScreen;
import com.calnotia.aylelrpgspells.client.gui.PoisonFoodChoiceScreen;
import com.calnotia.aylelrpgspells.client.gui.SpellBarHUD;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.gui.SpellGrimoirePage;
import com.calnotia.aylelrpgspells.network.DisguiseChoicePacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.PoisonFoodChoicePacket;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** HUD spell bar and cast bar, the spell book and its grimoire page, the choice screens, and every entity renderer. */
class HudScreensTest {

    /**
     * True when any drawn text contains the part; translation keys show with their arguments in
     * brackets, as in grimoire.level[2].
     */
    private static boolean text(List<Drawn> drawn, String part) {
        return drawn.stream().anyMatch(d -> d.kind().equals("text") && d.text().contains(part));
    }

    /**
     * Reports whether any uploaded buffer used the triangle fan mode; a fan is taken as the sweep
     * drawn over a slot.
     */
    private static boolean sweep() {
        return BufferUploader.DRAWN.stream().anyMatch(b -> b.mode() == VertexFormat.Mode.TRIANGLE_FAN);
    }

    /** Centre of the grid icon (16 px blit on the right page) of a spell in the open book. */
    private static int[] gridIcon(List<Drawn> drawn, String spellId) {
        // Takes the first blit exactly 16 px wide, starting right of x 490 and textured with the
        // spell's icon file; the width and x bounds limit the match to the grid on the right page,
        // and the returned point is that icon's centre.
        Drawn d = drawn.stream().filter(b -> b.kind().equals("blit") && b.x2() - b.x() == 16 && b.x() > 490
                && b.text().endsWith("/" + spellId + ".png")).findFirst().orElseThrow();
        return new int[] {d.x() + 8, d.y() + 8};
    }

    private static String slot0() throws Exception {
        // Reads bar slot 0 from Dev's server-side equipped data, so the result is what the server
        // stored; null means the slot is empty.
        return ((EquippedSpellsData) HostFixture.host().player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .orElse(null)).getSpellInSlot(0);
    }

    @Test
    void hudShowsEquippedSpellCastBarInProgressThenCooldownSweep() throws Exception {
        Host h = HostFixture.host();
        HostFixture.learnAndEquip("fireball", 3, 0);
        // First slot position from SpellBarHUD.getSlotBounds(1); the equipped icon is expected 2
        // px in from that corner.
        int[] slot = SpellBarHUD.getSlotBounds(1)[0];
        List<Drawn> idle = h.frame(false);
        assertTrue(idle.stream().anyMatch(d -> d.kind().equals("blit") && d.x() == slot[0] + 2 && d.y() == slot[1] + 2
                && d.text().endsWith("fireball.png")));
        // No sweep before any cast, while the spell is ready.
        assertFalse(sweep());

        // Four ticks into the fireball's cast the bar shows its name; eight ticks later the fill
        // must be wider, proving the bar tracks progress.
        HostFixture.run("summon zombie 0 0 8", "look 0 1 8", "key R", "tick 4");
        List<Drawn> early = h.frame(false);
        assertTrue(text(early, "spell.aylelrpgspells.fireball.name"));
        int earlyFill = castFill(early);
        HostFixture.run("tick 8");
        assertTrue(castFill(h.frame(false)) > earlyFill);

        // After 40 more ticks the cast is over, the name is gone and the cooldown sweep is drawn.
        HostFixture.run("tick 40");
        assertFalse(text(h.frame(false), "spell.aylelrpgspells.fireball.name"));
        assertTrue(sweep());
    }

    /** Width of the cast bar's fill: the rectangle drawn right after its dark frame. */
    private static int castFill(List<Drawn> drawn) {
        // Scans consecutive draw calls: the frame is a fill 102 px wide in 0xCC000000 and the call
        // right after it is read as the fill, so both must stay drawn back to back; without such a
        // frame the test fails with no cast bar.
        for (int i = 0; i < drawn.size() - 1; i++) {
            Drawn d = drawn.get(i);
            if (d.kind().equals("fill") && d.color() == 0xCC000000 && d.x2() - d.x() == 102) {
                return drawn.get(i + 1).x2() - drawn.get(i + 1).x();
            }
        }
        throw new AssertionError("no cast bar");
    }

    @Test
    void multiChargeSpellShowsChargesLeftAndSpendsOneOnCast() throws Exception {
        Host h = HostFixture.host();
        HostFixture.learnAndEquip("arcane_coprin", 3, 0);
        int[] slot = SpellBarHUD.getSlotBounds(1)[0];
        // learnt with one charge of three: the count shows with the light sweep toward the next one
        assertTrue(h.frame(false).stream().anyMatch(d -> d.kind().equals("text") && d.text().equals("1")
                && d.x() == slot[0] + 2 && d.color() == 0xFFFFFFFF));
        assertTrue(sweep());
        // The press spends the only charge; with none left the white count text no longer appears
        // at the slot, while the sweep toward the next charge is still drawn.
        HostFixture.run("key R", "tick 20");
        assertFalse(h.frame(false).stream().anyMatch(d -> d.kind().equals("text") && d.text().equals("1")
                && d.x() == slot[0] + 2));
        assertTrue(sweep());
    }

    @Test
    void spellBookOpensListsPagesThroughDragsToTheBarAndCloses() throws Exception {
        Host h = HostFixture.host();
        // Both spells are learnt by admin command only, not equipped; key C then opens the book.
        HostFixture.run("/aylelrpgspells niveau Dev frost_bolt 4", "/aylelrpgspells niveau Dev gust 2");
        assertTrue(HostFixture.logged(HostFixture.run("key C"), "[screen] SpellBookScreen"));
        List<Drawn> book = h.frame(false);
        int[] gust = gridIcon(book, "gust");
        int[] frost = gridIcon(book, "frost_bolt");

        // Clicking an icon's centre opens its page: gust at level 2 with xp starting at 0, then
        // frost_bolt at level 4; the xp check stops at the comma so the second argument need not
        // be known.
        HostFixture.run("click " + gust[0] + " " + gust[1]);
        List<Drawn> page = h.frame(false);
        assertTrue(text(page, "spell.aylelrpgspells.gust.name"));
        assertTrue(text(page, "spell.aylelrpgspells.grimoire.level[2]"));
        assertTrue(text(page, "spell.aylelrpgspells.grimoire.xp[0, "));
        HostFixture.run("click " + frost[0] + " " + frost[1]);
        page = h.frame(false);
        assertTrue(text(page, "spell.aylelrpgspells.frost_bolt.name"));
        assertTrue(text(page, "spell.aylelrpgspells.grimoire.level[4]"));

        int[] slot = SpellBarHUD.getSlotBounds(1)[0];
        // Dragging gust from its grid icon to 10 px inside the first bar slot sends
        // EquipSpellPacket; the server answers with SyncEquippedSpellsPacket, and slot0 then reads
        // gust from the server's data.
        List<String> log = HostFixture.run("drag " + gust[0] + " " + gust[1] + " " + (slot[0] + 10) + " " + (slot[1] + 10));
        assertTrue(HostFixture.logged(log, "client -> server EquipSpellPacket"));
        assertTrue(HostFixture.logged(log, "server -> client SyncEquippedSpellsPacket"));
        assertEquals("gust", slot0());
        // The page shows the slot with argument 1 for the spell held in slot index 0.
        assertTrue(text(h.frame(false), "spell.aylelrpgspells.grimoire.slot[1]"));

        HostFixture.run("esc");
        // Escape leaves no screen open.
        assertNull(h.mc.f_91080_);
    }

    @Test
    void draggingTheEquippedSlotOffTheBarClearsItAndAGridIconDroppedOffTheBarSendsNothing() throws Exception {
        Host h = HostFixture.host();
        HostFixture.learnAndEquip("gust", 2, 0);
        HostFixture.run("key C");
        int[] icon = gridIcon(h.frame(false), "gust");
        // A grid icon dropped at 100, 100, away from the bar, sends no packet and leaves gust
        // equipped.
        assertFalse(HostFixture.logged(HostFixture.run("drag " + icon[0] + " " + icon[1] + " 100 100"), "EquipSpellPacket"));
        assertEquals("gust", slot0());

        int[] slot = SpellBarHUD.getSlotBounds(1)[0];
        // Dragging from the slot itself to the same point does send a packet, and the server then
        // holds nothing in slot 0.
        assertTrue(HostFixture.logged(HostFixture.run("drag " + (slot[0] + 10) + " " + (slot[1] + 10) + " 100 100"),
                "client -> server EquipSpellPacket"));
        assertNull(slot0());
        HostFixture.run("esc");
    }

    @Test
    void grimoireTabWithLevelingHidesClassLockedSpellsWhileNoClassIsActive() throws Exception {
        Host h = HostFixture.host();
        HostFixture.run("/aylelrpgspells niveau Dev fireball 3");
        // Adding the leveling mod's id to the loaded list makes the page behave as if that mod
        // were present; the finally block removes it so later tests in this JVM see it absent even
        // when an assertion fails.
        ModList.LOADED.add("aylelrpgleveling");
        try {
            GuiGraphics g = new GuiGraphics(h.mc, h.mc.m_91269_().m_110104_());
            SpellGrimoirePage.INSTANCE.setScreenTransform(0, 0, 1);
            // Both pages are drawn straight into a fresh GuiGraphics with the transform set to 0,
            // 0, 1, without opening the book; its drawn list is then searched for icons.
            SpellGrimoirePage.INSTANCE.renderLeft(g, 0, 10, 0, 220, 490);
            SpellGrimoirePage.INSTANCE.renderRight(g, 0, 242, 0, 210, 490);
            PlayerSpellData data = h.mc.f_91074_.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
            for (String id : data.getLearnedSpells()) {
                boolean shown = g.drawn.stream().anyMatch(d -> d.kind().equals("blit") && d.text().endsWith("/" + id + ".png"));
                // With no class active, an icon may show only for spells whose allowed card id
                // list is empty; class-locked spells must be absent.
                assertEquals(SpellRegistry.get(id).getAllowedCardIds().isEmpty(), shown, id);
            }
        } finally {
            ModList.LOADED.remove("aylelrpgleveling");
        }
    }

    @Test
    void choiceScreensDrawTheirEntriesAndSendTheChoice() throws Exception {
        Host h = HostFixture.host();
        // The open packet goes from the server to Dev so the client's handler opens the screen
        // with one entry named Alex.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> h.player),
                DisguiseChoicePacket.open(List.of(new DisguiseChoicePacket.Entry(UUID.randomUUID(), "Alex", true, ""))));
        assertInstanceOf(DisguiseChoiceScreen.class, h.mc.f_91080_);
        Drawn alex = h.frame(false).stream().filter(d -> "Alex".equals(d.text())).findFirst().orElseThrow();
        // Clicking at the position where the name was drawn sends the choice and closes the
        // screen.
        assertTrue(HostFixture.logged(HostFixture.run("click " + alex.x() + " " + alex.y()), "client -> server DisguiseChoicePacket"));
        assertNull(h.mc.f_91080_);

        // Opens the poison screen with two doses and one entry of three items; each click on that
        // entry sends a choice and lowers the doses from 2 to 1, and the second click closes the
        // screen.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> h.player), PoisonFoodChoicePacket.open(false, 27, 2,
                List.of(new PoisonFoodChoicePacket.Entry(4, new ItemStack(Items.f_42406_, 3)))));
        assertInstanceOf(PoisonFoodChoiceScreen.class, h.mc.f_91080_);
        List<Drawn> drawn = h.frame(false);
        assertTrue(text(drawn, "screen.aylelrpgspells.poisoning.doses[2]"));
        Drawn bread = drawn.stream().filter(d -> d.kind().equals("item")).findFirst().orElseThrow();
        // 4 px inside the item's corner, so the click lands on the item.
        String click = "click " + (bread.x() + 4) + " " + (bread.y() + 4);
        assertTrue(HostFixture.logged(HostFixture.run(click), "client -> server PoisonFoodChoicePacket"));
        assertTrue(text(h.frame(false), "screen.aylelrpgspells.poisoning.doses[1]"));
        HostFixture.run(click);
        assertNull(h.mc.f_91080_);
    }

    @Test
    void spellLayersOnThePlayerRendererDrawTheKnightsLanceDuringItsGesture() throws Exception {
        Host h = HostFixture.host();
        HostFixture.learnAndEquip("knight_lance", 10, 0);
        HostFixture.run("summon zombie 0 0 4", "look 0 1 4", "key R hold", "tick 4");
        int[] buffers = {0};
        // Counts every buffer the renderer asks for and returns an empty consumer, so the layers
        // run without a real render target and the count shows whether they drew.
        MultiBufferSource counting = type -> {
            buffers[0]++;
            return new VertexConsumer() {};
        };
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) h.mc.m_91290_().m_114382_(h.mc.f_91074_);
        // A positive count shows the layers asked for buffers while the lance gesture is held,
        // four ticks in.
        renderer.m_7392_(h.mc.f_91074_, 0F, 1F, new PoseStack(), counting, 15728880);
        assertTrue(buffers[0] > 0);
        // Releasing the key and ticking 100 lets the gesture end so it does not carry into the
        // next test.
        HostFixture.run("key R release", "tick 100");
    }

    @Test
    void everyEntityTypeHasARendererThatDrawsItWithoutError() throws Exception {
        Host h = HostFixture.host();
        int types = 0;
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            // Only types in the mod's own namespace are counted and drawn.
            if (!key.m_135827_().equals(Host.MOD_ID)) continue;
            types++;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            assertTrue(h.mc.m_91290_().renderers.containsKey(type), key.toString());
            // Each type is summoned at 2 0 2, drawn, ticked five times and drawn again, so a
            // renderer that fails on a fresh or a ticked entity fails the test; entities of that
            // type are removed before the next one.
            HostFixture.run("summon " + key.m_135815_() + " 2 0 2");
            h.frame(false);
            HostFixture.run("tick 5");
            h.frame(false);
            for (Entity e : h.level.entityList()) if (e.m_6095_() == type) e.m_146870_();
        }
        // 41 must equal the number of entity types the mod registers; adding or removing a type
        // means changing this number.
        assertEquals(41, types);
    }
}

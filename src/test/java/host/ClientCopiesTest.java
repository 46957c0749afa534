/*
 * Counts the death skulls the server marks as waiting after a cast and checks that the HUD shows
 * that count by slot 1. After a zombie is placed and the key is pressed again, the count drops by
 * exactly one.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.entity.DeathSkullEntity;

import net.minecraft.client.gui.GuiGraphics.Drawn;

/** The client's own copies of the server's entities: their client-side ticks and synced data reach the HUD. */
class ClientCopiesTest {

    /**
     * Matches only a drawn text element at x 577, which these tests read as slot 1's counter,
     * whose text equals the count exactly.
     */
    private static boolean countAtSlot1(List<Drawn> drawn, long count) {
        return drawn.stream().anyMatch(d -> d.kind().equals("text") && d.x() == 577 && d.text().equals(String.valueOf(count)));
    }

    @Test
    void waitingDeathSkullsCountedByTheirClientCopiesShowOnTheBar() throws Exception {
        Host h = HostFixture.host();
        HostFixture.learnAndEquip("death_skulls", 5, 0);
        HostFixture.run("key R", "tick 50");
        // The expected number comes from the skulls in the level that are in waiting state, not
        // from a fixed ring size.
        long waiting = h.level.entityList().stream().filter(e -> e instanceof DeathSkullEntity s && s.isWaiting()).count();
        assertTrue(waiting > 1, "the ring is summoned on the server");
        assertTrue(countAtSlot1(h.frame(false), waiting), "each client copy counts itself on its client tick");
        HostFixture.zombie(0, 8);
        HostFixture.run("key R", "tick 2");
        assertTrue(countAtSlot1(h.frame(false), waiting - 1), "a launched skull's synced state leaves the count");
    }
}

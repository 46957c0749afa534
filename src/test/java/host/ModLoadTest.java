/*
 * Boots the host and checks three things: the mod's load log reports 88 spells, every spell book
 * item names a known spell with as many books as registered spells, and three default config files
 * exist and are non-empty.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import net.minecraftforge.registries.RegistryObject;

class ModLoadTest {
    @Test
    void modLoadsWithEverySpellItsBookAndTheDefaultConfigs() throws Exception {
        HostFixture.host();
        assertTrue(Log.LINES.stream().anyMatch(l -> l.startsWith("[host] loaded aylelrpgspells") && l.contains(" 88 spells")));
        int books = 0;
        for (RegistryObject<?> entry : ModItems.ITEMS.getEntries()) {
            if (entry.get() instanceof SpellBookItem book) {
                books++;
                // The spell id doubles as the failure message, so a book with an unknown spell
                // reports which one.
                assertTrue(SpellRegistry.isKnown(book.getSpellId()), book.getSpellId());
            }
        }
        // If two books named the same spell, the counts could still match while another spell had
        // no book.
        assertEquals(SpellRegistry.getAll().size(), books);
        for (String file : new String[] {"spell_definitions.json", "spell_system.json", "spell_drop_rates.json"}) {
            // The path resolves against the working directory. A missing file makes Files.size
            // throw rather than fail the assertion.
            assertTrue(Files.size(Path.of("config", "aylelrpgspells", file)) > 0, file);
        }
    }
}

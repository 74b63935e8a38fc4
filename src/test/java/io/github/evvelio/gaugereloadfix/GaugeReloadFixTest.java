/*
 * Checks the gauge reload fix against stub Create classes after its mixins are applied. One test
 * checks that loadConfig turns "yes" into false and -5 into 0, and writes those values back to the
 * file. The other checks that a new gauge's ticks are held back and the stale summary is then
 * evicted.
 */
package io.github.evvelio.gaugereloadfix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.UUID;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class GaugeReloadFixTest {

    @BeforeAll
    static void load() {
        // This runs in @BeforeAll so that the transformer is installed before
        // FactoryPanelBehaviour is first loaded in a test.
        StandInLoader.start("gauge_reload_fix.mixins.json");
    }

    @Test
    void loadConfigNormalisesAndSaves(@TempDir Path dir) throws Exception {
        Path file = dir.resolve(GaugeReloadFix.MOD_ID + ".properties");
        Files.writeString(file, "enabled=yes\ngraceTicks= -5 \n");
        GaugeReloadFix.loadConfig(dir);
        assertFalse(GaugeReloadFix.enabled);
        assertEquals(0, GaugeReloadFix.graceTicks);
        String saved = Files.readString(file);
        assertTrue(saved.contains("enabled=false") && saved.contains("graceTicks=0"));
    }

    @Test
    void freshGaugeWaitsThenDropsStaleSummary() {
        GaugeReloadFix.enabled = true;
        GaugeReloadFix.graceTicks = 40;
        FactoryPanelBehaviour gauge = new FactoryPanelBehaviour();
        gauge.network = UUID.randomUUID();
        LogisticsManager.SUMMARIES.put(gauge.network, "stale");
        // With graceTicks 40, ticks 1 to 39 are held back and the summary stays cached. Tick 40
        // evicts the summary and is still held back, so requests is 0. Tick 41 reaches the stub's
        // counter.
        for (int i = 0; i < 39; i++)
            gauge.tickRequests();
        assertNotNull(LogisticsManager.SUMMARIES.getIfPresent(gauge.network));
        gauge.tickRequests();
        assertNull(LogisticsManager.SUMMARIES.getIfPresent(gauge.network));
        assertEquals(0, gauge.requests);
        gauge.tickRequests();
        assertEquals(1, gauge.requests);

        // When the fix is disabled, the first tick on a new gauge already reaches the counter.
        GaugeReloadFix.enabled = false;
        gauge = new FactoryPanelBehaviour();
        gauge.tickRequests();
        assertEquals(1, gauge.requests);
    }
}

/*
 * Mod entry point that, on construction, loads the gauge settings from a properties file in the
 * config directory and then checks that the Create method the mixin hooks is present. Loading runs
 * first, so the static settings are in place before any gauge ticks. FactoryPanelBehaviourMixin
 * reads the enabled and graceTicks fields on every tick.
 */
package io.github.evvelio.gaugereloadfix;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(GaugeReloadFix.MOD_ID)
public class GaugeReloadFix {

    public static final String MOD_ID = "gauge_reload_fix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Factory Gauge Reload Fix");

    /**
     * Static and mutable so the mixin sees whatever loadConfig last set.
     */
    public static boolean enabled = true;
    public static int graceTicks = 40;

    public GaugeReloadFix() {
        loadConfig(FMLPaths.CONFIGDIR.get());
        checkTarget();
    }

    // Looks up the method the mixin hooks into and warns when this Create
    // version does not have it, since the fix then does nothing.
    private static void checkTarget() {
        try {
            // Passing false loads the class without running its static initialisers.
            Class<?> panel = Class.forName(
                    "com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour",
                    false, GaugeReloadFix.class.getClassLoader());
            panel.getDeclaredMethod("tickRequests");
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("This Create version has no FactoryPanelBehaviour.tickRequests; "
                    + "the fix is inactive ({})", e.toString());
        }
    }

    /**
     * If the file is missing, defaults are used and the file is created. A read error returns
     * early, keeping the current field values and leaving the file untouched.
     */
    static void loadConfig(Path configDir) {
        Path file = configDir.resolve(MOD_ID + ".properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                LOGGER.warn("Could not read {}, using defaults", file, e);
                return;
            }
        }

        // Any value other than a case-insensitive "true" disables the fix, so "yes" becomes false.
        enabled = Boolean.parseBoolean(props.getProperty("enabled", "true"));
        try {
            // Surrounding spaces are trimmed and negative values are clamped, so " -5 " gives 0
            // and gauges never wait.
            graceTicks = Math.max(0, Integer.parseInt(props.getProperty("graceTicks", "40").trim()));
        } catch (NumberFormatException e) {
            graceTicks = 40;
        }

        // Writing the effective values back adds any missing keys and replaces invalid ones, such
        // as "abc" becoming 40.
        props.setProperty("enabled", Boolean.toString(enabled));
        props.setProperty("graceTicks", Integer.toString(graceTicks));
        try {
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, "Factory Gauge Reload Fix. graceTicks: how long a freshly loaded "
                        + "factory gauge waits before it may order.");
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }
}

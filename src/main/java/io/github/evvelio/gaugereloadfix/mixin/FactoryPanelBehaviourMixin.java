package io.github.evvelio.gaugereloadfix.mixin;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import io.github.evvelio.gaugereloadfix.GaugeReloadFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class FactoryPanelBehaviourMixin {

    /**
     * This is static, so it is shared by every gauge and the warning appears once per run.
     */
    @Unique
    private static boolean gauge_reload_fix$warned;

    /**
     * This is a per-instance counter that starts at 0 for each new behaviour object.
     */
    @Unique
    private int gauge_reload_fix$age;

    // require = 0 keeps any Create version that lacks this method from failing to
    // launch; GaugeReloadFix.checkTarget() reports why in that case.
    @Inject(method = "tickRequests", at = @At("HEAD"), cancellable = true, require = 0)
    private void gauge_reload_fix$waitAfterLoad(CallbackInfo ci) {
        if (!GaugeReloadFix.enabled)
            return;

        // Hold every order until the gauge has been alive for graceTicks ticks.
        if (gauge_reload_fix$age < GaugeReloadFix.graceTicks) {
            gauge_reload_fix$age++;

            // This runs once per instance. With graceTicks 40, calls 1 to 40 are cancelled, the
            // cache is dropped on call 40, and call 41 runs normally. With 0 it never runs.
            if (gauge_reload_fix$age == GaugeReloadFix.graceTicks) {
                // The wait is over: drop the cached stock summary of the network so
                // the first request counts the stock afresh.
                try {
                    // The cast goes through Object because the mixin class is not a
                    // FactoryPanelBehaviour at compile time.
                    FactoryPanelBehaviour self = (FactoryPanelBehaviour) (Object) this;
                    if (self.network != null)
                        LogisticsManager.SUMMARIES.invalidate(self.network);
                } catch (LinkageError e) {
                    // Create versions without this cache: warn only once.
                    if (!gauge_reload_fix$warned) {
                        gauge_reload_fix$warned = true;
                        GaugeReloadFix.LOGGER.warn(
                                "Could not refresh the network stock count on this Create version ({})",
                                e.toString());
                    }
                }
            }

            // The call that drops the cache is also cancelled.
            ci.cancel();
        }
    }
}

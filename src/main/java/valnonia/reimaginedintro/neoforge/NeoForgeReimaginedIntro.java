/*
 * Mod entry point: the constructor subscribes sound registration on the mod bus for every side,
 * and on the client alone also wires keybinds, a config screen that opens the pack marketplace,
 * and the shared client init.
 */
package valnonia.reimaginedintro.neoforge;

import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.registries.RegisterEvent;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.pack.gui.IntroPackSelectionScreen;

@Mod("reimagined_intro")
public class NeoForgeReimaginedIntro {
    public static final String MOD_ID = "reimagined_intro";

    public NeoForgeReimaginedIntro(IEventBus modEventBus, ModContainer modContainer) {
        // Register intro sound on mod bus
        modEventBus.addListener(this::register);

        // Client-only wiring — keybind registration via mod bus,
        // config screen factory on the container.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClientKeybinds.init(modEventBus);
            // NeoForge calls this factory when the mod's config button is used, passing the screen
            // to return to.
            modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                    (client, parentScreen) -> IntroPackSelectionScreen.marketplace(parentScreen));
            ReimaginedIntro.init();
        }
    }

    private void register(RegisterEvent event) {
        // RegisterEvent fires once per registry; this lambda runs only for the sound event
        // registry, so the log line prints once.
        event.register(Registries.SOUND_EVENT, helper -> {
            helper.register(ReimaginedIntro.INTRO_SOUND_ID, ReimaginedIntro.INTRO_SOUND_EVENT);
            ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Registered sound events (NeoForge).");
        });
    }
}

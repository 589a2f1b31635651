// Example start, standing in for NeoForge's loader (NeoForge is not available here): with the
// working directory as the game dir, it does NeoForge's part for this one client mod (bus,
// container, constructor, the two registration events, the config screen) and prints the outcome.
package net.neoforged.fml.loading;

import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.registries.RegisterEvent;

import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.neoforge.NeoForgeReimaginedIntro;

public final class ExampleStart {
    private ExampleStart() {
    }

    public static void main(String[] args) {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(NeoForgeReimaginedIntro.MOD_ID);
        // Called directly here; NeoForge finds the class by its @Mod annotation and builds it.
        new NeoForgeReimaginedIntro(modBus, container);

        // Only the sound-event registry gets a RegisterEvent here; NeoForge posts one per
        // registry.
        RegisterEvent sounds = modBus.post(new RegisterEvent(Registries.SOUND_EVENT));
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        Minecraft minecraft = Minecraft.getInstance();
        // The parent is null here; NeoForge's mod list passes itself.
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(minecraft, null);
        minecraft.gui.setScreen(screen);

        System.out.println("sounds registered: " + sounds.getRegistered().keySet());
        keys.getCategories().forEach(category -> System.out.println("key category: " + category.id()));
        keys.getMappings().forEach(mapping -> System.out.println("key mapping: " + mapping.getName()));
        for (IntroPack pack : IntroPackManager.getAvailablePacks()) {
            System.out.println("intro pack: " + pack.getName() + " (" + pack.getId() + ")"
                    + (pack == IntroPackManager.getActivePack() ? " [active]" : ""));
        }
        Screen shown = minecraft.gui.screen();
        System.out.println("screen shown: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle().getString() + "\" "
                + shown.children().stream().filter(AbstractWidget.class::isInstance)
                        .map(w -> ((AbstractWidget) w).getMessage().getString()).filter(s -> !s.isEmpty())
                        .collect(Collectors.joining(" | ", "[", "]")));
    }
}

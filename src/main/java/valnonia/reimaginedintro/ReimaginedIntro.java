/*
 * Holds the mod's shared namespace, logger and intro sound event. Its entry point runs the legacy
 * migration check before it sets up the intro pack manager.
 */
package valnonia.reimaginedintro;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import valnonia.reimaginedintro.client.migration.LegacyMigrationHandler;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReimaginedIntro {
    public static final String MOD_ID = "reimagined-intro";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The sound event is built from this identifier, so both name the same "intro" sound in the
     * mod's namespace.
     */
    public static final Identifier INTRO_SOUND_ID = id("intro");
    public static final SoundEvent INTRO_SOUND_EVENT = SoundEvent.createVariableRangeEvent(INTRO_SOUND_ID);

    public static void init() {
        LegacyMigrationHandler.checkAndPrompt();
        IntroPackManager.init();
    }

    /**
     * Builds an identifier in the mod namespace; for example, id("intro") gives
     * reimagined-intro:intro.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}

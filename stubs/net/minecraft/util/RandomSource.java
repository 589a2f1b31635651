// Stand-in for Minecraft's RandomSource (the game is not available here).
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    public static RandomSource create() {
        return new RandomSource();
    }
}

// Stand-in for Minecraft's Mth (the game is not available here): the two helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clampedMap(float value, float fromMin, float fromMax, float toMin, float toMax) {
        float t = clamp((value - fromMin) / (fromMax - fromMin), 0.0f, 1.0f);
        return toMin + t * (toMax - toMin);
    }
}

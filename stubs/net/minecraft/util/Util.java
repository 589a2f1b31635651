// Stand-in for Minecraft's Util (the game is not available here): the clock and the I/O pool.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static Executor nonCriticalIoPool() {
        return ForkJoinPool.commonPool();
    }
}

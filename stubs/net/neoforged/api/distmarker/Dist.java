// Stand-in for NeoForge's Dist (NeoForge is not available here).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}

// Stand-in for the game's RenderPipeline (the game is not available here): only a name.
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {
}

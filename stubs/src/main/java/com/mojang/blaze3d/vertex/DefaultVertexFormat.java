// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    private DefaultVertexFormat() {}
}

package com.belsator.client;

import java.lang.reflect.Method;

/** Optional Iris detection without a hard dependency; if the API cannot be queried, a shader pack is assumed active. */
public final class ShaderPackCompatibility {
    /**
     * Looked up once when the class loads.
     */
    private static final Access IRIS = discover();

    private ShaderPackCompatibility() {}

    private static Access discover() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return new Access(instance, api.getMethod("isShaderPackInUse"));
        } catch (ClassNotFoundException notLoaded) {
            // Iris is absent, so no shader pack is ever reported.
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            // Iris is present but its API is unusable. The null method makes isActive report true.
            return new Access(null, null);
        }
    }

    /** Whether an Iris shader pack is in use. */
    public static boolean isActive() {
        if (IRIS == null) return false;
        if (IRIS.active == null) return true;
        try {
            return Boolean.TRUE.equals(IRIS.active.invoke(IRIS.instance));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            return true;
        }
    }

    /**
     * Raises the block (low 16 bits) and sky (high 16 bits) parts of a packed light value
     * toward 240, using strength clamped to 0-1 as the blend weight.
     */
    public static int light(int packedLight, float strength) {
        // NaN and infinite strengths count as 0 and leave the value unchanged.
        float amount = Float.isFinite(strength) ? Math.max(0.0f, Math.min(1.0f, strength)) : 0.0f;
        if (amount == 0.0f) return packedLight;
        // Each part is clamped to 240 before blending. For example block 0, sky 240 and strength
        // 0.5 give block 120 and sky 240.
        int block = Math.min(240, packedLight & 0xffff);
        int sky = Math.min(240, packedLight >>> 16 & 0xffff);
        return Math.round(block + (240 - block) * amount)
                | (Math.round(sky + (240 - sky) * amount) << 16);
    }

    private record Access(Object instance, Method active) { }
}

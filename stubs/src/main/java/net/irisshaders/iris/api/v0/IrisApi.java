// Stand-in for the Iris shader mod's API, which is another mod and not served: the console switches its answer.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;
    private IrisApi() {}
    public static IrisApi getInstance() { return INSTANCE; }
    public boolean isShaderPackInUse() { return shaderPackInUse; }
    public void setShaderPackInUse(boolean value) { shaderPackInUse = value; }
}

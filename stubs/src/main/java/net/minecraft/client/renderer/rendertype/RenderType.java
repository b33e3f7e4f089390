// Stand-in for Minecraft's RenderType: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing geometry: pipeline plus bound textures. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }
}

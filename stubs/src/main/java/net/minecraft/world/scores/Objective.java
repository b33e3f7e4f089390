// Stand-in for Minecraft's Objective: only the members Fenvilia uses.
package net.minecraft.world.scores;

/** A scoreboard objective: its name, what it counts and how it is shown. */
public class Objective {
    private final String name;
    private final net.minecraft.world.scores.criteria.ObjectiveCriteria criteria;
    private final net.minecraft.network.chat.Component displayName;
    private final net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType renderType;

    public Objective(String name, net.minecraft.world.scores.criteria.ObjectiveCriteria criteria,
                     net.minecraft.network.chat.Component displayName, net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType renderType) {
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
    }

    /** What the objective counts. */
    public net.minecraft.world.scores.criteria.ObjectiveCriteria getCriteria() {
        return criteria;
    }
}

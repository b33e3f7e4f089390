// Stand-in for Minecraft's ServerScoreboard: only the members Fenvilia uses.
package net.minecraft.server;

/** The server's scoreboard: objectives by name and each holder's score in them. */
public class ServerScoreboard {
    private final java.util.Map<String, net.minecraft.world.scores.Objective> objectives = new java.util.LinkedHashMap<>();
    /**
     * Scores are keyed by UUID here, while Minecraft keys them by the scoreboard name, which for a
     * player is its name.
     */
    private final java.util.Map<net.minecraft.world.scores.Objective, java.util.Map<java.util.UUID, Score>> scores = new java.util.HashMap<>();

    private static final class Score implements net.minecraft.world.scores.ReadOnlyScoreInfo, net.minecraft.world.scores.ScoreAccess {
        private int value;

        @Override
        public int value() {
            return value;
        }

        @Override
        public int get() {
            return value;
        }

        @Override
        public void set(int value) {
            this.value = value;
        }
    }

    /** Hands the holder's score in each objective that counts {@code criteria} to the action. */
    public void forAllObjectives(net.minecraft.world.scores.criteria.ObjectiveCriteria criteria, net.minecraft.world.entity.Entity holder,
            java.util.function.Consumer<net.minecraft.world.scores.ScoreAccess> action) {
        for (net.minecraft.world.scores.Objective objective : objectives.values())
            if (objective.getCriteria() == criteria) action.accept(getOrCreatePlayerScore(holder, objective));
    }

    public net.minecraft.world.scores.Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** Adds an objective; a name may be used once. */
    public net.minecraft.world.scores.Objective addObjective(String name, net.minecraft.world.scores.criteria.ObjectiveCriteria criteria,
            net.minecraft.network.chat.Component displayName, net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType renderType,
            boolean displayAutoUpdate, net.minecraft.network.chat.numbers.NumberFormat numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        // The display auto-update flag and number format are dropped, while Minecraft's objective
        // keeps both.
        net.minecraft.world.scores.Objective objective = new net.minecraft.world.scores.Objective(name, criteria, displayName, renderType);
        objectives.put(name, objective);
        return objective;
    }

    /** The holder's score in the objective, or null when it has none. */
    public net.minecraft.world.scores.ReadOnlyScoreInfo getPlayerScoreInfo(net.minecraft.world.entity.Entity holder, net.minecraft.world.scores.Objective objective) {
        java.util.Map<java.util.UUID, Score> inObjective = scores.get(objective);
        return inObjective == null ? null : inObjective.get(holder.getUUID());
    }

    /** The holder's score in the objective, made (at 0) when it has none. */
    public net.minecraft.world.scores.ScoreAccess getOrCreatePlayerScore(net.minecraft.world.entity.Entity holder, net.minecraft.world.scores.Objective objective) {
        return scores.computeIfAbsent(objective, o -> new java.util.HashMap<>()).computeIfAbsent(holder.getUUID(), id -> new Score());
    }
}

// Stand-in for Palladium's DataContext: only the members Fenvilia uses.
package net.threetag.palladium.logic.context;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

public class DataContext {
    private static final ContextKey<PowerInstance> POWER_INSTANCE = new ContextKey<>(Identifier.fromNamespaceAndPath("palladium", "power_instance"));

    private final Map<ContextKey<?>, Object> values = new HashMap<>();

    private DataContext() {
    }

    /** An empty context. */
    public static DataContext create() {
        return new DataContext();
    }

    /** A context for an entity (and its level). */
    public static DataContext forEntity(Entity entity) {
        return create().with(DataContextKeys.ENTITY, entity);
    }

    /** A context for an entity running an ability: the entity and the ability's power. */
    public static DataContext forAbility(LivingEntity entity, AbilityInstance<?> ability) {
        return forEntity(entity).with(POWER_INSTANCE, ability == null ? null : ability.getPowerInstance());
    }

    /** Sets (or with null removes) a value; returns this context. */
    public <T> DataContext with(ContextKey<T> key, T value) {
        if (value == null) this.values.remove(key);
        else this.values.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) this.values.get(key);
    }

    /** An independent copy with the same values. */
    public DataContext copy() {
        DataContext copy = new DataContext();
        copy.values.putAll(this.values);
        return copy;
    }

    public Entity getEntity() {
        return this.get(DataContextKeys.ENTITY);
    }

    public LivingEntity getLivingEntity() {
        return this.getEntity() instanceof LivingEntity living ? living : null;
    }

    public Player getPlayer() {
        return this.getEntity() instanceof Player player ? player : null;
    }

    public Entity getSource() {
        return this.get(DataContextKeys.SOURCE);
    }

    public BlockPos getBlockPos() {
        return this.get(DataContextKeys.BLOCK_POS);
    }

    /** The entity's level. */
    public Level getLevel() {
        Entity entity = this.getEntity();
        return entity == null ? null : entity.level();
    }

    public PowerInstance getPowerInstance() {
        return this.get(POWER_INSTANCE);
    }
}

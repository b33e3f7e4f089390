// Stand-in for Palladium's AbilityInstance: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;

public class AbilityInstance<T extends Ability> {
    private boolean prevEnabled;

    /** Whether the ability was enabled before the last tick (so enabled and not prev-enabled is its first tick). */
    public boolean wasPrevEnabled() {
        return this.prevEnabled;
    }

    /** The ability's animation timer, or null when its properties give it none. */
    public AnimationTimer getAnimationTimer() {
        return this.ability.getProperties().getAnimationTimer() > 0 ? new AnimationTimer() : null;
    }

    /** A view of this instance's animation timer: its value and maximum, and moving it. */
    public final class AnimationTimer {
        public int value() {
            return animationTimer;
        }

        public int max() {
            return ability.getProperties().getAnimationTimer();
        }

        /** Sets the timer (within 0 to max). */
        public AnimationTimer set(int value) {
            animationTimer = Math.max(0, Math.min(max(), value));
            return this;
        }

        /** Steps the timer once: up while the ability is enabled, down while not. */
        public AnimationTimer tick() {
            return set(animationTimer + (enabled ? 1 : -1));
        }
    }

    /** The animation timer progress, eased in and out (smoothstep), for smoother motion. */
    public float getAnimationTimerProgressEased(float partialTick) {
        float progress = getAnimationTimerProgress(partialTick);
        return progress * progress * (3.0F - 2.0F * progress);
    }


    private final T ability;
    private final PowerInstance powerInstance;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private Object state;
    private boolean enabled;
    private boolean unlocked;
    private int enabledTicks;
    private int animationTimer;
    /** On a client's copy, whether the ability's first tick has run for the enabled state the server sent. */
    private boolean clientEnabled;

    /** The running instance of an ability inside a power instance, with its starting data components. */
    public AbilityInstance(T ability, PowerInstance powerInstance) {
        this.ability = ability;
        this.powerInstance = powerInstance;
        DataComponentMap.Builder builder = new DataComponentMap.Builder();
        ability.registerDataComponents(builder);
        DataComponentMap map = builder.build();
        for (DataComponentType<?> type : map.keySet()) this.components.put(type, map.get(type));
    }

    public T getAbility() {
        return this.ability;
    }

    public PowerInstance getPowerInstance() {
        return this.powerInstance;
    }

    /** The reference "power#key" that finds this instance again. */
    public AbilityReference getReference() {
        return new AbilityReference(this.powerInstance == null ? null : this.powerInstance.getPowerId(), this.ability.getKey());
    }

    /** The ability's own per-instance state, made by {@link Ability#createState()} on first use. */
    public Object getState() {
        if (this.state == null) this.state = this.ability.createState();
        return this.state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isUnlocked() {
        return this.unlocked;
    }

    /** Ticks since the ability was last enabled; 0 while disabled. */
    public int getEnabledTicks() {
        return this.enabledTicks;
    }

    /** Current animation timer value: counts up to the ability's animation timer while enabled, down while not. */
    public int getAnimationTimerValue() {
        return this.animationTimer;
    }

    /** The animation timer as a fraction of its maximum (0 when the ability has none). */
    public float getAnimationTimerProgress(float partialTick) {
        int max = this.ability.getProperties().getAnimationTimer();
        if (max <= 0) return 0.0F;
        float previous = this.animationTimer + (this.enabled ? -1 : 1);
        previous = Math.max(0, Math.min(max, previous));
        return (previous + (this.animationTimer - previous) * partialTick) / max;
    }

    /** Takes the state the server's instance has (this is a client's copy): unlocked, enabled, ticks enabled and the animation timer. */
    public void setSyncedState(boolean unlocked, boolean enabled, int enabledTicks, int animationTimer) {
        this.prevEnabled = this.enabled;
        this.unlocked = unlocked;
        this.enabled = enabled;
        this.enabledTicks = enabledTicks;
        this.animationTimer = animationTimer;
    }

    /** The types of the data components this instance holds. */
    public java.util.Set<DataComponentType<?>> getComponentTypes() {
        return java.util.Set.copyOf(this.components.keySet());
    }

    @SuppressWarnings("unchecked")
    public <V> V get(DataComponentType<V> type) {
        return (V) this.components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <V> V getOrDefault(DataComponentType<V> type, V fallback) {
        Object value = this.components.get(type);
        return value == null ? fallback : (V) value;
    }

    public <V> void set(DataComponentType<V> type, V value) {
        if (value == null) this.components.remove(type);
        else this.components.put(type, value);
    }

    /**
     * One game tick: refreshes unlocked/enabled from the state manager, runs first/last tick on a
     * change, ticks the ability and steps the animation timer. With {@code enabled} false the
     * ability may not be on this tick, whatever its handlers say.
     */
    public void tick(LivingEntity entity, boolean enabled) {
        if (entity.level().isClientSide()) {
            // A client's copy follows the state the server sent: first and last tick where it changed.
            if (this.enabled != this.clientEnabled) {
                this.clientEnabled = this.enabled;
                if (this.enabled) this.ability.firstTick(entity, this);
                else this.ability.lastTick(entity, this);
            }
            this.ability.tick(entity, this, this.enabled);
            return;
        }
        this.prevEnabled = this.enabled;
        DataContext context = DataContext.forAbility(entity, this);
        AbilityStateManager manager = this.ability.getStateManager();
        this.unlocked = manager.getUnlockingHandler().check(entity, this, context);
        // Energy-bar usages find no energy in the stand-in, so such abilities stay off.
        boolean shouldEnable = enabled && this.unlocked && this.ability.getEnergyBarUsages().isEmpty()
                && manager.getEnablingHandler().check(entity, this, context);
        if (shouldEnable && !this.enabled) {
            this.enabled = true;
            this.enabledTicks = 0;
            this.ability.firstTick(entity, this);
        } else if (!shouldEnable && this.enabled) {
            this.enabled = false;
            this.ability.lastTick(entity, this);
            this.enabledTicks = 0;
        }
        manager.getEnablingHandler().tick(entity, this, this.enabled);
        this.ability.tick(entity, this, this.enabled);
        if (this.enabled) this.enabledTicks++;
        int max = this.ability.getProperties().getAnimationTimer();
        this.animationTimer = Math.max(0, Math.min(max, this.animationTimer + (this.enabled ? 1 : -1)));
    }

}

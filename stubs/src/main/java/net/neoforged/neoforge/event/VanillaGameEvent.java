// Stand-in for NeoForge's VanillaGameEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/** A vanilla game event (step, block placed, ...) about to be sent to listeners; cancelling stops it. */
public class VanillaGameEvent {
    private final Level level;
    private final Holder<GameEvent> vanillaEvent;
    private final Vec3 position;
    private final GameEvent.Context context;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Vec3 position, GameEvent.Context context) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.position = position;
        this.context = context;
    }

    public Level getLevel() { return level; }
    public Holder<GameEvent> getVanillaEvent() { return vanillaEvent; }
    public Vec3 getEventPosition() { return position; }
    public GameEvent.Context getContext() { return context; }
    /** The entity that caused the event, or null. */
    public Entity getCause() { return context.sourceEntity(); }
}

// Stand-in for Palladium's LeapAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;

/** Launches the context's entity along its look direction with the given velocity. */
public class LeapAction extends Action {
    private static final ActionSerializer<LeapAction> SERIALIZER = new ActionSerializer<>() {
        @Override
        public MapCodec<LeapAction> codec() {
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    FloatValueHolder.CODEC.fieldOf("velocity").forGetter(a -> a.velocity)
            ).apply(i, LeapAction::new));
        }
    };

    private final FloatValueHolder velocity;

    public LeapAction(FloatValueHolder velocity) {
        this.velocity = velocity;
    }

    @Override
    public boolean execute(DataContext context) {
        Entity entity = context.getEntity();
        if (entity == null) return false;
        float strength = this.velocity.get(context);
        Vec3 look = entity.getLookAngle();
        entity.setDeltaMovement(look.x * strength, Math.max(entity.getDeltaMovement().y, look.y * strength + 0.2D * strength), look.z * strength);
        entity.hurtMarked = true;
        return true;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}

// Stand-in for Palladium's NightCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.Level;
import net.threetag.palladium.logic.context.DataContext;

public class NightCondition implements Condition {
    public static final NightCondition INSTANCE = new NightCondition();
    private static final ConditionSerializer<NightCondition> SERIALIZER = new ConditionSerializer<>() {
        @Override
        public MapCodec<NightCondition> codec() {
            return MapCodec.unit(INSTANCE);
        }
    };

    /** Night in the context's level: ticks 13000 to 23000 of every 24000 (the opposite of DayCondition). */
    @Override
    public boolean test(DataContext context) {
        Level level = context.getLevel();
        if (level == null) return false;
        long time = level.getDayTime() % 24000L;
        return time >= 13000L && time < 23000L;
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}

// Stand-in for Palladium's DayCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.Level;
import net.threetag.palladium.logic.context.DataContext;

public class DayCondition implements Condition {
    public static final DayCondition INSTANCE = new DayCondition();
    private static final ConditionSerializer<DayCondition> SERIALIZER = new ConditionSerializer<>() {
        @Override
        public MapCodec<DayCondition> codec() {
            return MapCodec.unit(INSTANCE);
        }
    };

    /** Day in the context's level: the first 13000 of every 24000 ticks, and the last 1000 (dawn). */
    @Override
    public boolean test(DataContext context) {
        Level level = context.getLevel();
        if (level == null) return false;
        long time = level.getDayTime() % 24000L;
        return time < 13000L || time >= 23000L;
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}

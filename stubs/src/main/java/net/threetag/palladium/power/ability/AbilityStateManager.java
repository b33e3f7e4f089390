// Stand-in for Palladium's AbilityStateManager: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.unlocking.UnlockingHandler;

/** How an ability gets unlocked ("unlocking") and enabled ("enabling"); without either it is always unlocked and on. */
public class AbilityStateManager {

    private static final EnablingHandler ALWAYS_ENABLED = new EnablingHandler() {
        private final EnablingHandlerSerializer<EnablingHandler> serializer = new EnablingHandlerSerializer<>() {
            @Override
            public MapCodec<EnablingHandler> codec() {
                return MapCodec.unit(ALWAYS_ENABLED);
            }
        };

        @Override
        public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
            return true;
        }

        @Override
        public EnablingHandlerSerializer<?> getSerializer() {
            return this.serializer;
        }
    };

    private static final UnlockingHandler ALWAYS_UNLOCKED = new UnlockingHandler() {
        @Override
        public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
            return true;
        }
    };

    public static final AbilityStateManager DEFAULT = new AbilityStateManager(ALWAYS_UNLOCKED, ALWAYS_ENABLED);

    public static final Codec<AbilityStateManager> CODEC = RecordCodecBuilder.create(i -> i.group(
            UnlockingHandler.CODEC.optionalFieldOf("unlocking", ALWAYS_UNLOCKED).forGetter(AbilityStateManager::getUnlockingHandler),
            EnablingHandler.CODEC.optionalFieldOf("enabling", ALWAYS_ENABLED).forGetter(AbilityStateManager::getEnablingHandler)
    ).apply(i, AbilityStateManager::new));

    private final UnlockingHandler unlockingHandler;
    private final EnablingHandler enablingHandler;

    public AbilityStateManager(UnlockingHandler unlockingHandler, EnablingHandler enablingHandler) {
        this.unlockingHandler = unlockingHandler;
        this.enablingHandler = enablingHandler;
    }

    public UnlockingHandler getUnlockingHandler() {
        return this.unlockingHandler;
    }

    public EnablingHandler getEnablingHandler() {
        return this.enablingHandler;
    }
}

// Stand-in for Palladium's condition on the mode a mode-switch ability has selected.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Holds when the context power's mode switch "ability" has one of "modes" selected ("palladium:selected_mode"). */
public record SelectedModeCondition(String ability, List<String> modes) implements Condition {
    @Override
    public boolean test(DataContext context) {
        var power = context.getPowerInstance();
        var instance = power == null ? null : power.getAbilities().get(this.ability);
        return instance != null && this.modes.contains(ModeSwitchAbility.getActiveKey(instance));
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:selected_mode" with its "ability" and "modes". */
    public static final class Serializer extends ConditionSerializer<SelectedModeCondition> {
        static final Serializer INSTANCE = new Serializer();

        static {
            PalladiumRegistries.CONDITION_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "selected_mode"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<SelectedModeCondition> codec() {
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.STRING.fieldOf("ability").forGetter(SelectedModeCondition::ability),
                    Codec.STRING.listOf().fieldOf("modes").forGetter(SelectedModeCondition::modes)
            ).apply(i, SelectedModeCondition::new));
        }
    }
}

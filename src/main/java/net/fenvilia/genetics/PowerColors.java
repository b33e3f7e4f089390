/*
 * Keeps an entity's power colors valid on the server. The main color must match a registered color
 * value, and every color target attachment that is missing or zero takes the main color.
 */
package net.fenvilia.genetics;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** Lifecycle helper for the generic color registry and shared power-color target registry. */
public final class PowerColors {
    public static final String MAIN = "fenvilia:genetics/main_color";

    private PowerColors() {
    }

    public static Optional<RegistryEntries.PowerColor> definition(int value) {
        // Returns the first registered color whose value matches, or empty, which initialize
        // treats as an invalid main color.
        return FenviliaRegistries.COLORS.entries().values().stream().filter(color -> color.value() == value).findFirst();
    }

    /** Ensures a valid main color, falling back to the legacy laser color or a random one, then fills unset targets with it. */
    public static void initialize(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        int main = GenomeData.read(entity, GeneticTrait.MAIN_COLOR);
        if (definition(main).isEmpty()) {
            AttachmentType<Integer> legacy = PlayerAttachments.type("fenvilia:laser_vision/color");
            int previous = entity.hasData(legacy) ? entity.getData(legacy) : 0;
            List<RegistryEntries.PowerColor> colors = FenviliaRegistries.COLORS.entries().values().stream().toList();
            // A registered legacy laser color wins; otherwise a random registered color is picked,
            // which needs a non-empty color registry.
            main = definition(previous).isPresent() ? previous : colors.get(entity.getRandom().nextInt(colors.size())).value();
            PlayerAttachments.set(entity, MAIN, main);
        }
        for (var target : FenviliaRegistries.COLOR_TARGETS.entries().values()) {
            AttachmentType<Integer> type = PlayerAttachments.type(target.attachment());
            // Zero counts as unset, so targets already holding any other value keep it.
            if (!entity.hasData(type) || entity.getData(type) == 0) {
                entity.setData(type, main);
            }
        }
    }
}

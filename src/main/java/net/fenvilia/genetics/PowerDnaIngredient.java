/*
 * A recipe ingredient that accepts DNA stacks whose special power either equals one named power id
 * or belongs to one named crafting group, and exactly one of the two must be set. test reads the
 * power from a stack with PowerDna.read and passes it to the shared matches check. items and
 * display run every registered special power through that same check to list the matching category
 * items and example DNA stacks. The ingredient type sits in a deferred register, which register
 * must attach to the mod event bus before getType can resolve it.
 */
package net.fenvilia.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public record PowerDnaIngredient(Optional<Identifier> power, Optional<String> group) implements ICustomIngredient {
    /**
     * Both fields are optional when serialized, so data with both or neither still decodes and
     * then fails the constructor check, which throws.
     */
    private static final MapCodec<PowerDnaIngredient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("power").forGetter(PowerDnaIngredient::power),
            Codec.STRING.optionalFieldOf("group").forGetter(PowerDnaIngredient::group)
    ).apply(i, PowerDnaIngredient::new));

    private static final DeferredRegister<IngredientType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.INGREDIENT_TYPES, "fenvilia");
    private static final DeferredHolder<IngredientType<?>, IngredientType<PowerDnaIngredient>> TYPE =
            TYPES.register("power_dna", () -> new IngredientType<>(CODEC));

    public PowerDnaIngredient {
        // Equal presence means both or neither: with no power and no group, false == false holds
        // and the ingredient is rejected.
        if (power.isPresent() == group.isPresent()) {
            throw new IllegalArgumentException("DNA ingredient requires exactly one of power or group");
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * A power with null or non-extractable dna never matches. When a power id is set, its toString
     * is compared with the power's string id. Otherwise the group is present by the constructor
     * rule, so orElseThrow cannot throw.
     */
    private boolean matches(RegistryEntries.SpecialPower power) {
        return power.dna() != null
                && power.dna().extractable()
                && this.power.map(id -> power.power().equals(id.toString()))
                .orElseGet(() -> power.dna().craftingGroups().contains(group.orElseThrow()));
    }

    @Override
    public boolean test(ItemStack stack) {
        return PowerDna.read(stack).map(entry -> matches(entry.power())).orElse(false);
    }

    @Override
    public Stream<Holder<Item>> items() {
        // Several powers may share one category item, so distinct removes repeated ids before
        // lookup. Ids that do not resolve in the item registry give an empty stream and are
        // skipped.
        return FenviliaRegistries.SPECIAL_POWERS.entries().values().stream()
                .filter(this::matches)
                .map(power -> FenviliaRegistries.categoryOf(power).item())
                .distinct()
                .flatMap(id -> BuiltInRegistries.ITEM.get(Identifier.parse(id)).stream())
                .map(h -> (Holder<Item>) h);
    }

    @Override
    public SlotDisplay display() {
        // Builds one example stack per matching power, using PowerDna.create, for recipe viewers.
        return new SlotDisplay.Composite(FenviliaRegistries.SPECIAL_POWERS.entries().values().stream()
                .filter(this::matches)
                .map(power -> (SlotDisplay) new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(PowerDna.create(power))))
                .toList());
    }

    @Override
    public boolean isSimple() {
        // Not simple because matching depends on data read from the stack by PowerDna, not only on
        // the item type.
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return TYPE.get();
    }
}

/*
 * Static lookups keyed by assembly model identifiers. The model sets are kept in lists: models
 * sharing the Mark II rig, modern models and heavy models. Each model also maps to its Palladium
 * power id, its armor and toughness values and its display name. The stack helpers read SuitParts
 * data and return false when it is absent. powerForPart links the other pieces: it picks the slot
 * from ExosuitStand.SLOTS, checks SuitParts.operating, then resolves the model's power id on the
 * entity's power handler. powerId, armor and toughness throw for models they do not list. name
 * instead falls back to "Mark I".
 */
package net.fenvilia.power.exosuit;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

/** Per-model data and lookups for exosuit assemblies. */
public final class SuitModels {
    /** Models that share the Mark II rig. */
    public static final List<Identifier> RIG_MODELS = List.of(
            AssemblyDefinitions.MARK2, AssemblyDefinitions.MARK3, AssemblyDefinitions.HEAVY1);

    /** Models built on the modern rig; the primitive suit is not included. */
    public static final List<Identifier> MODERN_MODELS = List.of(
            AssemblyDefinitions.MARK2, AssemblyDefinitions.MARK3, AssemblyDefinitions.MARK4,
            AssemblyDefinitions.MARK5, AssemblyDefinitions.MARK6, AssemblyDefinitions.HEAVY1);

    /** Heavy assault models. */
    public static final List<Identifier> HEAVY_MODELS = List.of(AssemblyDefinitions.HEAVY1);

    public static boolean heavy(Identifier model) {
        return HEAVY_MODELS.contains(model);
    }

    /**
     * False for stacks with no SuitParts data, so any ordinary item is safe to pass.
     */
    public static boolean heavy(ItemStack part) {
        SuitParts.Data d = part.get(SuitParts.DATA.get());
        return d != null && heavy(d.model());
    }

    public static boolean modern(Identifier model) {
        return MODERN_MODELS.contains(model);
    }

    public static boolean sharesMark2Rig(Identifier model) {
        return RIG_MODELS.contains(model);
    }

    /**
     * Requires three things: SuitParts data, a model in MODERN_MODELS, and SuitParts.valid for the
     * given part index. Primitive-suit parts therefore return false.
     */
    public static boolean validRigPart(ItemStack stack, int part) {
        SuitParts.Data d = stack.get(SuitParts.DATA.get());
        return d != null && modern(d.model()) && SuitParts.valid(stack, part, d.model());
    }

    /**
     * Covers the primitive suit as well as every modern model, which is why powerId works for any
     * model in MODERN_MODELS.
     */
    private static final Map<Identifier, Identifier> POWER_IDS = Map.of(
            AssemblyDefinitions.PRIMITIVE, Identifier.parse("fenvilia:items/exosuit/primitive"),
            AssemblyDefinitions.MARK2, Identifier.parse("fenvilia:items/exosuit/mark2"),
            AssemblyDefinitions.MARK3, Identifier.parse("fenvilia:items/exosuit/mark3"),
            AssemblyDefinitions.MARK4, Identifier.parse("fenvilia:items/exosuit/mark4"),
            AssemblyDefinitions.MARK5, Identifier.parse("fenvilia:items/exosuit/mark5"),
            AssemblyDefinitions.MARK6, Identifier.parse("fenvilia:items/exosuit/mark6"),
            AssemblyDefinitions.HEAVY1, Identifier.parse("fenvilia:items/exosuit/heavy_assault_mark1"));

    /**
     * An unlisted model fails here with its identifier in the message, instead of passing a null
     * id to the power handler.
     */
    public static Identifier powerId(Identifier model) {
        Identifier id = POWER_IDS.get(model);
        if (id == null)
            throw new IllegalArgumentException("Unknown suit model: " + model);
        return id;
    }

    /** Returns the Palladium power instance of the operating suit part worn in the
     * given part slot, or null if there is none. */
    public static PowerInstance powerForPart(LivingEntity entity, int part) {
        // Part indexes 0 to 3 select a slot from ExosuitStand.SLOTS. Out-of-range indexes return
        // null before the array is indexed.
        if (entity == null || part < 0 || part >= 4)
            return null;
        ItemStack stack = entity.getItemBySlot(ExosuitStand.SLOTS[part]);
        SuitParts.Data d = stack.get(SuitParts.DATA.get());
        // Returns null when the stack has no suit data or the part is not operating. Otherwise the
        // model's power id is looked up, which throws for a model missing from POWER_IDS.
        return d == null || !SuitParts.operating(stack, part) ? null
                : PowerUtil.getPowerHandler(entity).getPowerInstance(powerId(d.model()));
    }

    /**
     * True as soon as any of the four slots holds a valid part of the given model.
     */
    public static boolean active(LivingEntity entity, Identifier model) {
        for (int p = 0; p < 4; p++)
            if (SuitParts.valid(entity.getItemBySlot(ExosuitStand.SLOTS[p]), p, model))
                return true;
        return false;
    }

    /**
     * Only models checked here have values. The primitive suit and unknown models throw.
     */
    public static double armor(Identifier model) {
        if (model.equals(AssemblyDefinitions.HEAVY1)) return 90;
        if (model.equals(AssemblyDefinitions.MARK6)) return 90;
        if (model.equals(AssemblyDefinitions.MARK5)) return 52.5;
        if (model.equals(AssemblyDefinitions.MARK2)) return 60;
        if (model.equals(AssemblyDefinitions.MARK3)) return 67.5;
        if (model.equals(AssemblyDefinitions.MARK4)) return 75;
        throw new IllegalArgumentException("Not a shared-rig suit");
    }

    /**
     * Mark III and Mark IV share 12. Models not listed throw, as in armor.
     */
    public static double toughness(Identifier model) {
        if (model.equals(AssemblyDefinitions.HEAVY1)) return 13;
        if (model.equals(AssemblyDefinitions.MARK6)) return 13;
        if (model.equals(AssemblyDefinitions.MARK5)) return 11;
        if (model.equals(AssemblyDefinitions.MARK2)) return 11;
        if (model.equals(AssemblyDefinitions.MARK3) || model.equals(AssemblyDefinitions.MARK4)) return 12;
        throw new IllegalArgumentException("Not a shared-rig suit");
    }

    /**
     * Any model not matched, the primitive suit included, falls through to "Mark I" rather than
     * throwing.
     */
    public static String name(Identifier model) {
        return model.equals(AssemblyDefinitions.HEAVY1) ? "Heavy Assault Exosuit Mark I"
                : model.equals(AssemblyDefinitions.MARK6) ? "Mark VI"
                : model.equals(AssemblyDefinitions.MARK5) ? "Mark V"
                : model.equals(AssemblyDefinitions.MARK4) ? "Mark IV"
                : model.equals(AssemblyDefinitions.MARK3) ? "Mark III"
                : model.equals(AssemblyDefinitions.MARK2) ? "Mark II" : "Mark I";
    }

    public static boolean mark5(ItemStack part) {
        SuitParts.Data d = part.get(SuitParts.DATA.get());
        return d != null && d.model().equals(AssemblyDefinitions.MARK5);
    }

    public static boolean mark6(ItemStack part) {
        SuitParts.Data d = part.get(SuitParts.DATA.get());
        return d != null && d.model().equals(AssemblyDefinitions.MARK6);
    }

    private SuitModels() {
    }
}

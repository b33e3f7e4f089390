/*
 * Holds one `ContentRegistry` per kind of content and offers lookups across them. `initialize`
 * cross-checks powers, categories and serums, throwing `IllegalArgumentException` at the first
 * broken reference, so it belongs after those registries are filled. The lookup helpers scan
 * entries in order and return the first match. `registerCyberneticAddon` derives a numeric value
 * from a namespace and local id and checks slot availability before adding an addon cybernetic.
 */
package net.fenvilia.registry;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.fenvilia.cybernetics.psychosis.Episode;

/** Container for all content registries. */
public final class FenviliaRegistries {
    /**
     * Each registry takes a name, its entry class, and the function that reads the key from an
     * entry.
     */
    public static final ContentRegistry<RegistryEntries.MaterialEntitySource> MATERIAL_ENTITY_SOURCES = new ContentRegistry<>("material_entity_sources", RegistryEntries.MaterialEntitySource.class, RegistryEntries.MaterialEntitySource::id);
    public static final ContentRegistry<RegistryEntries.Material> MATERIALS = new ContentRegistry<>("materials", RegistryEntries.Material.class, RegistryEntries.Material::id);
    public static final ContentRegistry<RegistryEntries.ClairvoyanceQuery> CLAIRVOYANCE = new ContentRegistry<>("clairvoyance", RegistryEntries.ClairvoyanceQuery.class, RegistryEntries.ClairvoyanceQuery::id);
    public static final ContentRegistry<RegistryEntries.PowerColor> COLORS = new ContentRegistry<>("colors", RegistryEntries.PowerColor.class, RegistryEntries.PowerColor::id);
    public static final ContentRegistry<RegistryEntries.ColorTarget> COLOR_TARGETS = new ContentRegistry<>("color_targets", RegistryEntries.ColorTarget.class, RegistryEntries.ColorTarget::id);
    public static final ContentRegistry<RegistryEntries.PowerCategory> POWER_CATEGORIES = new ContentRegistry<>("power_categories", RegistryEntries.PowerCategory.class, RegistryEntries.PowerCategory::id);
    public static final ContentRegistry<RegistryEntries.SpecialPower> SPECIAL_POWERS = new ContentRegistry<>("special_powers", RegistryEntries.SpecialPower.class, RegistryEntries.SpecialPower::id);
    public static final ContentRegistry<RegistryEntries.Weakness> WEAKNESSES = new ContentRegistry<>("weaknesses", RegistryEntries.Weakness.class, RegistryEntries.Weakness::id);
    public static final ContentRegistry<RegistryEntries.GeneticDefect> GENETIC_DEFECTS = new ContentRegistry<>("genetic_defects", RegistryEntries.GeneticDefect.class, RegistryEntries.GeneticDefect::id);
    public static final ContentRegistry<RegistryEntries.CyberneticSlot> CYBERNETIC_SLOTS = new ContentRegistry<>("cybernetic_slots", RegistryEntries.CyberneticSlot.class, RegistryEntries.CyberneticSlot::id);
    public static final ContentRegistry<RegistryEntries.Cybernetic> CYBERNETICS = new ContentRegistry<>("cybernetics", RegistryEntries.Cybernetic.class, RegistryEntries.Cybernetic::id);
    public static final ContentRegistry<RegistryEntries.Implant> IMPLANTS = new ContentRegistry<>("implants", RegistryEntries.Implant.class, RegistryEntries.Implant::id);
    public static final ContentRegistry<RegistryEntries.Serum> SERUMS = new ContentRegistry<>("serums", RegistryEntries.Serum.class, RegistryEntries.Serum::id);
    public static final ContentRegistry<RegistryEntries.ResearchGame> RESEARCH_GAMES = new ContentRegistry<>("research_games", RegistryEntries.ResearchGame.class, RegistryEntries.ResearchGame::id);
    public static final ContentRegistry<RegistryEntries.Weapon> WEAPONS = new ContentRegistry<>("weapons", RegistryEntries.Weapon.class, RegistryEntries.Weapon::id);
    public static final ContentRegistry<RegistryEntries.AmmunitionForm> AMMUNITION_FORMS = new ContentRegistry<>("ammunition_forms", RegistryEntries.AmmunitionForm.class, RegistryEntries.AmmunitionForm::id);
    public static final ContentRegistry<RegistryEntries.Bullet> BULLETS = new ContentRegistry<>("bullets", RegistryEntries.Bullet.class, RegistryEntries.Bullet::id);
    public static final ContentRegistry<Episode> CYBERPSYCHOSIS = new ContentRegistry<>("cyberpsychosis", Episode.class, Episode::id);

    private FenviliaRegistries() {}

    /**
     * Only the entries present at call time are checked; anything registered afterwards is never
     * validated here.
     */
    public static void initialize() { validate(SPECIAL_POWERS, POWER_CATEGORIES, SERUMS); }

    /**
     * The registries are passed in rather than read from the static fields, so any set of
     * registries can be checked. Each power's category must exist, and each serum's extra
     * requirements and predecessor must name some other existing serum.
     */
    static void validate(ContentRegistry<RegistryEntries.SpecialPower> powers,
            ContentRegistry<RegistryEntries.PowerCategory> categories,
            ContentRegistry<RegistryEntries.Serum> serums) {
        for (var p : powers.entries().values()) if (categories.byId(p.powerCategory()).isEmpty())
            throw new IllegalArgumentException("Unknown category for " + p.id() + ": " + p.powerCategory());
        for (var s : serums.entries().values()) {
            var previous = s.research().previous();
            // A requirement is rejected both when it names no known serum and when it names the
            // serum itself.
            for (var required : s.research().requiresUnlocked())
                if (serums.byId(required).isEmpty() || required.equals(s.id()))
                    throw new IllegalArgumentException("Invalid extra research requirement for " + s.id() + ": " + required);
            // An empty predecessor string means the serum starts its own research sequence.
            if (!previous.isEmpty() && (serums.byId(previous).isEmpty() || previous.equals(s.id())))
                throw new IllegalArgumentException("Invalid research predecessor for " + s.id());
            // Walks backward through predecessors and stops at a serum whose predecessor is empty.
            // If an id is seen twice, the sequence loops. Example: A→B→A adds A, then B, then
            // fails adding A again and throws.
            var seen = new HashSet<String>(); var current = s;
            while (!current.research().previous().isEmpty()) {
                if (!seen.add(current.id()))
                    throw new IllegalArgumentException("Cyclic research sequence: " + s.id());
                current = serums.byId(current.research().previous()).orElseThrow();
            }
        }
    }

    /**
     * Unlike `byId`, this throws for an unknown category instead of returning an empty `Optional`.
     */
    public static RegistryEntries.PowerCategory categoryOf(RegistryEntries.SpecialPower power) {
        return POWER_CATEGORIES.byId(power.powerCategory()).orElseThrow(() -> new IllegalArgumentException("Unknown category for " + power.id() + ": " + power.powerCategory()));
    }

    public static List<Integer> randomlyAssignablePowerIds() {
        // Registry keys are parsed as ints, so any special-power key that is not a decimal number
        // throws `NumberFormatException`. The list follows the iteration order of `entries()`.
        return SPECIAL_POWERS.entries().entrySet().stream().filter(e -> e.getValue().randomlyAssignable()).map(e -> Integer.parseInt(e.getKey())).toList();
    }

    public static List<Integer> copyablePowerIds() {
        return SPECIAL_POWERS.entries().entrySet().stream().filter(e -> e.getValue().copyable()).map(e -> Integer.parseInt(e.getKey())).toList();
    }

    public static Optional<RegistryEntries.Serum> serumByItem(String item) {
        // If several serums share an item string, `entries()` iteration order decides which one is
        // returned.
        return SERUMS.entries().values().stream().filter(s -> s.item().equals(item)).findFirst();
    }

    public static Optional<RegistryEntries.Cybernetic> cyberneticByItem(String item) {
        return CYBERNETICS.entries().values().stream().filter(c -> c.item().equals(item)).findFirst();
    }

    public static List<RegistryEntries.Cybernetic> cyberneticsForSlot(String slot) {
        return CYBERNETICS.entries().values().stream().filter(c -> c.slots().contains(slot)).toList();
    }

    public static Optional<RegistryEntries.Cybernetic> cyberneticBySlotAndValue(String slot, int value) {
        // Matches the given value against each cybernetic's `score` and takes the first one in
        // that slot.
        return cyberneticsForSlot(slot).stream().filter(c -> c.score() == value).findFirst();
    }

    public static void registerCyberneticAddon(String namespace, int localId, RegistryEntries.Cybernetic definition) {
        var value = ContentRegistry.addonId(namespace, localId);
        // Every listed slot must exist and have no cybernetic whose score equals the derived
        // value. All checks finish before anything is registered, so a failure leaves
        // `CYBERNETICS` unchanged.
        for (var slot : definition.slots()) if (CYBERNETIC_SLOTS.get(slot).isEmpty() || cyberneticBySlotAndValue(slot, value).isPresent())
            throw new IllegalArgumentException("Unknown slot or occupied value: " + slot);
        // The entry is rebuilt with the derived value in place of the definition's first field and
        // stored under `namespace:id`, so addons using the same local id in different namespaces
        // get distinct keys.
        CYBERNETICS.register(namespace + ":" + definition.id(), new RegistryEntries.Cybernetic(value, definition.id(), definition.name(), definition.color(), definition.item(), definition.superpower(), definition.slots(), definition.type(), definition.subtype(), definition.stability(), definition.empResistant(), definition.description()));
    }
}

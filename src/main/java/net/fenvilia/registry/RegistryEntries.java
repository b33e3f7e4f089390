/*
 * Holds immutable records that describe registry data entries such as materials, powers, weapons,
 * ammunition, implants, cybernetics and serums. Each compact or canonical constructor turns absent
 * optional fields into defaults, copies collections into unmodifiable ones, and rejects
 * out-of-range values with IllegalArgumentException, so a record that exists has already passed
 * these checks. Gson's SerializedName marks the JSON keys that differ from component names.
 * Ammunition records can point at another registered bullet, and their trait accessors read that
 * base entry through FenviliaRegistries each time they are called, so the registry must already
 * hold it by then.
 */
package net.fenvilia.registry;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import net.fenvilia.destruction.DestructionFalloff;
import net.fenvilia.research.SerumResearch;

public final class RegistryEntries {
    /**
     * The private constructor blocks instances; the class only groups the nested record types.
     */
    private RegistryEntries() {}
    public record MaterialEntitySource(String id, String entityType, String cyberneticSlot, String cybernetic, boolean kill, Map<String, Integer> yields) {
        /**
         * Map.copyOf throws on a null map, key or value, so yields is required, and every yield
         * must be at least 1. Exactly one of entityType and cybernetic must be set, a slot needs a
         * cybernetic, and kill is allowed only with an entity type. For example, entityType
         * "zombie" with kill true passes, while cybernetic plus kill true is rejected.
         */
        public MaterialEntitySource { yields = Map.copyOf(yields); if (yields.isEmpty() || yields.values().stream().anyMatch(value -> value < 1) || (entityType == null) == (cybernetic == null) || (cyberneticSlot != null && cybernetic == null) || (kill && cybernetic != null)) throw new IllegalArgumentException("Invalid material entity source"); }}

    /**
     * Cost must be at least 1 and count must lie in 1 to 64 inclusive; advanced is not checked.
     */
    public record MaterialProduct(int cost, boolean advanced, int count) { public MaterialProduct { if (cost < 1 || count < 1 || count > 64) throw new IllegalArgumentException("Invalid material product"); }}

    public record Material(String id, String attachment, int maximum, Map<String, Integer> inputs, Map<String, Integer> itemTags, Map<String, Integer> blockTags, Map<String, MaterialProduct> products, String absorptionPower, Map<Integer, Double> absorptionScales) {
        public Material {
            // The inputs, itemTags, blockTags and products maps are required, because Map.copyOf
            // throws on null; the copies cannot be modified by callers.
            inputs = Map.copyOf(inputs);
            itemTags = Map.copyOf(itemTags);
            blockTags = Map.copyOf(blockTags);
            products = Map.copyOf(products);
            // Only absorptionScales is optional: null becomes an empty map rather than failing the
            // copy.
            absorptionScales = absorptionScales == null ? Map.of() : Map.copyOf(absorptionScales);
            // The attachment and absorptionPower strings are not checked here; only the maximum
            // must be 1 or more.
            if (maximum < 1) throw new IllegalArgumentException("Material maximum must be positive");
        }
    }
    public record ClairvoyanceQuery(String id, String ability, int maxRange, int staminaCost) {
        /**
         * The range is 0 to 10000 inclusive, and a stamina cost of zero is allowed, which makes
         * the query free.
         */
        public ClairvoyanceQuery { if (maxRange < 0 || maxRange > 10000 || staminaCost < 0) throw new IllegalArgumentException("Invalid clairvoyance query"); }
    }
    public record SpecialPower(String id, String name, String power, String tag, String color, boolean randomlyAssignable, boolean copyable, Map<String, Integer> stats, Map<String, Integer> initialValues, Map<String, Integer> minimumValues, boolean hasUnportedRemovalEffects, @SerializedName("power_category") String powerCategory, Dna dna, String skillpointsAttachment, @SerializedName("mob_inheritable") Boolean mobInheritable, String projectileProgressionAttachment) {
        public SpecialPower {
            // All three maps are required and copied; stat() below relies on stats never being
            // null.
            stats = Map.copyOf(stats); initialValues = Map.copyOf(initialValues); minimumValues = Map.copyOf(minimumValues);
            // mobInheritable is a boxed Boolean so that a missing JSON key arrives as null and
            // becomes true instead of false.
            if (mobInheritable == null) mobInheritable = true;
            // A bare id gets the fenvilia namespace, so "speed" becomes
            // "fenvilia:speed/skillpoints" while "mod:speed" becomes "mod:speed/skillpoints". The
            // id must not be null at this point.
            if (skillpointsAttachment == null) skillpointsAttachment = (id.contains(":") ? id : "fenvilia:" + id) + "/skillpoints";
            // An empty string, not null, marks that there is no projectile progression attachment.
            if (projectileProgressionAttachment == null) projectileProgressionAttachment = "";
        }
        /**
         * A stat missing from the map reads as 0, so callers need no null check.
         */
        public int stat(String name) { return stats.getOrDefault(name, 0); }
    }

    public record PowerCategory(String id, String name, String item, String color, String description) {}
    /**
     * The item must be a lowercase namespaced id such as "mod:gem", and both colors must be
     * "#RRGGBB". The value may be negative but not zero, and charges must be at least 1.
     * messageRgb drops the '#' and parses the rest as hex, so "#FF8000" gives 16744448.
     */
    public record PowerColor(String id, String name, String item, String color, String messageColor, int value, int charges) { public PowerColor { if (id == null || id.isBlank() || name == null || item == null || !item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || color == null || !color.matches("#[0-9a-fA-F]{6}") || messageColor == null || !messageColor.matches("#[0-9a-fA-F]{6}") || value == 0 || charges < 1) throw new IllegalArgumentException("Invalid power color"); } public int messageRgb() { return Integer.parseInt(messageColor.substring(1), 16); } }
    /**
     * The command may contain only ASCII letters, digits and underscores, the attachment must be a
     * namespaced id like the item check in PowerColor, and damage may be zero but not negative.
     */
    public record ColorTarget(String id, String name, String command, String attachment, int damage) { public ColorTarget { if (id == null || id.isBlank() || name == null || command == null || !command.matches("[a-zA-Z0-9_]+") || attachment == null || !attachment.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || damage < 0) throw new IllegalArgumentException("Invalid color target"); } }
    public record Dna(boolean extractable, int integrationCost, Boolean integratable, List<String> craftingGroups) { public Dna {
        if (integrationCost < 0) throw new IllegalArgumentException("Invalid power DNA definition");
        // When integratable is not given, it follows extractable, so DNA that can be extracted can
        // also be integrated unless the data says otherwise.
        if (integratable == null) integratable = extractable;
        // Null crafting groups become an empty list; a given list is copied, so a null element
        // throws.
        craftingGroups = craftingGroups == null ? List.of() : List.copyOf(craftingGroups);
    } public Dna(boolean extractable, int integrationCost, Boolean integratable) { this(extractable, integrationCost, integratable, List.of()); } public Dna(boolean extractable, int integrationCost) { this(extractable, integrationCost, null, List.of()); }}

    /**
     * A null group becomes an empty string, and the five-argument constructor passes "" itself, so
     * the group can be compared without null checks.
     */
    public record Weakness(String id, String name, String power, int geneticPoints, String color, String group) { public Weakness { group = group == null ? "" : group; } public Weakness(String id, String name, String power, int geneticPoints, String color) { this(id, name, power, geneticPoints, color, ""); } }
    /**
     * The canonical constructor is written out because it replaces arguments before it assigns
     * fields: a null damageByForm becomes an empty map, a volume of exactly 0 becomes 1.0, and a
     * missing family becomes "bullet". Because the defaults run first, a JSON entry that omits
     * shotVolume is treated as full volume. The fire rate must be 0 to 20 and the magazine 1 to
     * 256; the cycle may be null.
     */
    public record Weapon(String id, String item, float damage, int magazine, int reloadTicks, int cooldown, int burstSize, int burstInterval, float recoil, float velocity, float gravity, int lifetime, int boltTicks, String sound, String baseMode, String alternateMode, String aimingAbility, float inaccuracy, String ammunitionFamily, String emptySound, String reloadSound, int shotsPerSecond, WeaponCycle cycle, Map<String, Float> damageByForm, float shotVolume) { public Weapon(String id, String item, float damage, int magazine, int reloadTicks, int cooldown, int burstSize, int burstInterval, float recoil, float velocity, float gravity, int lifetime, int boltTicks, String sound, String baseMode, String alternateMode, String aimingAbility, float inaccuracy, String ammunitionFamily, String emptySound, String reloadSound, int shotsPerSecond, WeaponCycle cycle, Map<String, Float> damageByForm, float shotVolume) { if (damageByForm == null) damageByForm = Map.of(); else damageByForm = Map.copyOf(damageByForm); if (shotVolume == 0.0F) shotVolume = 1.0F; if (aimingAbility == null) aimingAbility = ""; if (ammunitionFamily == null) ammunitionFamily = "bullet"; if (emptySound == null) emptySound = ""; if (reloadSound == null) reloadSound = ""; if (shotsPerSecond < 0 || shotsPerSecond > 20) throw new IllegalArgumentException("Invalid fire rate: " + id); if (magazine < 1 || magazine > 256 || reloadTicks < 1 || cooldown < 1 || burstSize < 1 || burstInterval < 1 || damage < 0.0F || velocity <= 0.0F || lifetime < 1) throw new IllegalArgumentException("Invalid weapon " + id); this.id = id; this.item = item; this.damage = damage; this.magazine = magazine; this.reloadTicks = reloadTicks; this.cooldown = cooldown; this.burstSize = burstSize; this.burstInterval = burstInterval; this.recoil = recoil; this.velocity = velocity; this.gravity = gravity; this.lifetime = lifetime; this.boltTicks = boltTicks; this.sound = sound; this.baseMode = baseMode; this.alternateMode = alternateMode; this.aimingAbility = aimingAbility; this.inaccuracy = inaccuracy; this.ammunitionFamily = ammunitionFamily; this.emptySound = emptySound; this.reloadSound = reloadSound; this.shotsPerSecond = shotsPerSecond; this.cycle = cycle; this.damageByForm = damageByForm; this.shotVolume = shotVolume; } }
    /**
     * The ticks must run in order: startTick is at least 0, eject comes after start, return is not
     * before eject, and end comes after return and is at most 100. So 0, 5, 5, 10 passes while 0,
     * 5, 4, 10 fails.
     */
    public record WeaponCycle(int startTick, int ejectTick, int returnTick, int endTick, float travel, String sound) { public WeaponCycle { if (startTick < 0 || ejectTick <= startTick || returnTick < ejectTick || endTick <= returnTick || endTick > 100 || travel <= 0.0F) throw new IllegalArgumentException("Invalid weapon cycle"); } }
    /**
     * Projectiles range from 1 to 32, spread from 0 to 45 degrees and lifetime from 1 to 1200.
     * Velocity must be positive and gravity not negative.
     */
    public record AmmunitionForm(String id, int projectiles, float spreadDegrees, float velocity, float gravity, int lifetime) { public AmmunitionForm { if (projectiles < 1 || projectiles > 32 || spreadDegrees < 0.0F || spreadDegrees > 45.0F || velocity <= 0.0F || gravity < 0.0F || lifetime < 1 || lifetime > 1200) throw new IllegalArgumentException("Invalid ammunition form " + id); } }
    /**
     * Float.isFinite rejects NaN and infinities, which plain comparisons would let through. The
     * bypass lies in [0, 1], retention in (0, 1], blocks in 0 to 16 and targets in 1 to 16.
     */
    public record BulletPenetration(float armorReductionBypass, float maxBlockHardness, int maxBlocks, int maxTargets, float damageRetention) { public BulletPenetration { if (!Float.isFinite(armorReductionBypass) || armorReductionBypass < 0.0F || armorReductionBypass > 1.0F || !Float.isFinite(maxBlockHardness) || maxBlockHardness < 0.0F || maxBlocks < 0 || maxBlocks > 16 || maxTargets < 1 || maxTargets > 16 || !Float.isFinite(damageRetention) || damageRetention <= 0.0F || damageRetention > 1.0F) throw new IllegalArgumentException("Invalid bullet penetration"); } }
    public record BulletEffect(String effect, int duration, int level) {}
    // A bullet with a variant takes its damage and effect traits from the base bullet it names.
    public record Bullet(String id, String item, float multiplier, float bonus, boolean bypassBulletproof, boolean depowerBeforeDamage, List<BulletEffect> effects, int fireSeconds, float explosionDamage, float explosionRadius, float blockRadius, float blockStrength, String breakBlockTag, boolean ricochet, DestructionFalloff destructionFalloff, String trail, BulletPenetration penetration, String ammunitionFamily, String projectile, String ammunitionForm, String variant) { public Bullet(String id, String item, float multiplier, float bonus, boolean bypassBulletproof, boolean depowerBeforeDamage, List<BulletEffect> effects, int fireSeconds, float explosionDamage, float explosionRadius, float blockRadius, float blockStrength, String breakBlockTag, boolean ricochet, DestructionFalloff destructionFalloff, String trail, BulletPenetration penetration, String ammunitionFamily, String projectile, String ammunitionForm, String variant) { if (ammunitionFamily == null) ammunitionFamily = "bullet"; if (projectile == null) projectile = "bullet"; if (ammunitionForm == null) ammunitionForm = ""; if (variant == null) variant = ""; if (variant.equals(id)) throw new IllegalArgumentException("Self-referencing ammunition variant"); if (!List.of("bullet", "impact_grenade", "timed_grenade").contains(projectile)) throw new IllegalArgumentException("Unknown ammunition projectile"); if (destructionFalloff == null) destructionFalloff = DestructionFalloff.NONE; effects = effects == null ? List.of() : List.copyOf(effects); if (multiplier < 0.0F || explosionDamage < 0.0F || explosionRadius < 0.0F || blockRadius < 0.0F || blockRadius > 16.0F) throw new IllegalArgumentException("Invalid bullet " + id); this.id = id; this.item = item; this.multiplier = multiplier; this.bonus = bonus; this.bypassBulletproof = bypassBulletproof; this.depowerBeforeDamage = depowerBeforeDamage; this.effects = effects; this.fireSeconds = fireSeconds; this.explosionDamage = explosionDamage; this.explosionRadius = explosionRadius; this.blockRadius = blockRadius; this.blockStrength = blockStrength; this.breakBlockTag = breakBlockTag; this.ricochet = ricochet; this.destructionFalloff = destructionFalloff; this.trail = trail; this.penetration = penetration; this.ammunitionFamily = ammunitionFamily; this.projectile = projectile; this.ammunitionForm = ammunitionForm; this.variant = variant; } private Bullet traits() { if (variant.isBlank()) return this; Bullet base = FenviliaRegistries.BULLETS.get(variant).or(() -> FenviliaRegistries.BULLETS.byId(variant)).orElseThrow(() -> new IllegalArgumentException("Unknown ammunition variant " + variant)); if (!base.variant.isBlank()) throw new IllegalArgumentException("Nested ammunition variants are not supported: " + id); return base; } public float multiplier() { return traits().multiplier; } public float bonus() { return traits().bonus; } public boolean bypassBulletproof() { return traits().bypassBulletproof; } public boolean depowerBeforeDamage() { return traits().depowerBeforeDamage; } public List<BulletEffect> effects() { return traits().effects; } public int fireSeconds() { return traits().fireSeconds; } public float explosionDamage() { return traits().explosionDamage; } public float explosionRadius() { return traits().explosionRadius; } public float blockRadius() { return traits().blockRadius; } public float blockStrength() { return traits().blockStrength; } public String breakBlockTag() { return traits().breakBlockTag; } public boolean ricochet() { return traits().ricochet; } public DestructionFalloff destructionFalloff() { return traits().destructionFalloff; } public String trail() { return traits().trail; } public BulletPenetration penetration() { return traits().penetration; } }
    public record GeneticDefect(String id, String name, String power, String color) {}
    /**
     * Every identifying string must be non-blank. The warning is optional and becomes "".
     * Selection may be positive or negative but not zero.
     */
    public record Implant(String id, String name, String item, String power, String attachment, int selection, String warning) { public Implant { if (id == null || id.isBlank() || name == null || name.isBlank() || item == null || item.isBlank() || power == null || power.isBlank() || attachment == null || attachment.isBlank()) throw new IllegalArgumentException("Implants require an id, name, item, power and attachment"); if (warning == null) warning = ""; if (selection == 0) throw new IllegalArgumentException("Implant selection must be nonzero"); } }
    /**
     * A durationTicks of 0 means not set and becomes 220 before the 1 to 1200 check, while a
     * negative value is rejected. A null animation reuses the slot id. The three-argument form
     * sets the GUI position to 8, 20, with no required slot, no finish attachment and no instant
     * operation.
     */
    public record CyberneticSlot(String id, String name, String attachment, String animation, int durationTicks, String requiresSlot, int guiX, int guiY, String finishAttachment, boolean instant) { public CyberneticSlot { if (animation == null) animation = id; if (durationTicks == 0) durationTicks = 220; if (durationTicks < 1 || durationTicks > 1200) throw new IllegalArgumentException("Invalid cybernetic operation duration"); } public CyberneticSlot(String id, String name, String attachment) { this(id, name, attachment, id, 220, null, 8, 20, null, false); } }
    /**
     * Only the slots list and the description are normalized; the other components are stored as
     * given.
     */
    public record Cybernetic(int score, String id, String name, String color, String item, String superpower, List<String> slots, String type, String subtype, int stability, boolean empResistant, String description) {
        /**
         * List.copyOf requires a non-null slots list with no null entries.
         */
        public Cybernetic { slots = List.copyOf(slots); if (description == null) description = ""; }
        /**
         * The shorter constructors chain downward: the eleven-argument form supplies an empty
         * description, and the ten-argument form also sets empResistant to false.
         */
        public Cybernetic(int score, String id, String name, String color, String item, String superpower, List<String> slots, String type, String subtype, int stability, boolean empResistant) { this(score, id, name, color, item, superpower, slots, type, subtype, stability, empResistant, ""); }
        public Cybernetic(int score, String id, String name, String color, String item, String superpower, List<String> slots, String type, String subtype, int stability) { this(score, id, name, color, item, superpower, slots, type, subtype, stability, false); }
    }
    /**
     * Instructions default to "" before validation, so only the id, name and instrument must be
     * non-blank. The three-argument constructor leaves the instructions empty.
     */
    public record ResearchGame(String id, String name, String instrument, String instructions) { public ResearchGame { if (instructions == null) instructions = ""; if (id == null || id.isBlank() || name == null || name.isBlank() || instrument == null || instrument.isBlank()) throw new IllegalArgumentException("Invalid research game"); } public ResearchGame(String id, String name, String instrument) { this(id, name, instrument, ""); } }
    public record Serum(String id, String name, String description, String color, String item, String replacementItem, String type, List<String> outcomes, SerumResearch research, String vialItem, String recipeHint, SerumBehavior behavior) {
        /**
         * outcomes must be a non-null list with no null entries. A missing research or behavior
         * becomes the NONE constant of its type, and the vial item and recipe hint become "", so
         * consumers never see null in these fields.
         */
        public Serum { outcomes = List.copyOf(outcomes); if (research == null) research = SerumResearch.NONE; if (vialItem == null) vialItem = ""; if (recipeHint == null) recipeHint = ""; if (behavior == null) behavior = SerumBehavior.NONE; }
    }
}

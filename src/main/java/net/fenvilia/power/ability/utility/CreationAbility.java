/*
 * Turns a per-slot item selection into a real item placed in an empty hand after a timed cast,
 * charging stamina by how long the item's identifier is. The player first stores a choice with
 * select, which finds the main-hand CreationAbility for that slot through configured and saves the
 * item id string in a player attachment. On activation, firstTick reads that attachment, runs
 * valid and records a Pending plan for the ability instance. tick counts enabled ticks, and
 * lastTick checks the plan again before creating the item and spending stamina. Settings holds the
 * power id, attachment prefix, unlock node names and limits that all these checks share.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class CreationAbility extends Ability {
    public static final String POWER = "fenvilia:special_power/creation";
    public static final String PREFIX = "fenvilia:creation/";
    /**
     * Default blocked tag id, used only as Settings.DEFAULT.blockedTag; allowed builds its TagKey
     * from whatever blockedTag the settings carry.
     */
    private static final TagKey<Item> BLOCKED = TagKey.create(Registries.ITEM, Identifier.parse("fenvilia:creation_blocked"));

    /**
     * Per-ability configuration: proficiencyLimits maps an ability key in the power to the
     * complexity limit that key grants once unlocked, and costMultiplier scales complexity into
     * stamina.
     */
    public record Settings(Identifier power, String dataPrefix, String slotUnlockPattern, Map<String, Integer> proficiencyLimits,
                           int baseLimit, int costMultiplier, List<String> allowedNamespaces, Identifier blockedTag) {
        /**
         * With these defaults, a user with the expert and intermediate nodes unlocked gets limit
         * max(5, 14, 7) = 14, and one with none unlocked keeps the base of 5.
         */
        public static final Settings DEFAULT = new Settings(Identifier.parse(POWER), PREFIX, "creation_slot{slot}_dummy", Map.of(
                "creation_mastery_dummy", 1000, "creation_expert_dummy", 14, "creation_advanced_dummy", 9,
                "creation_intermediate_dummy", 7), 5, 2, List.of("minecraft", "fenvilia", "palladium"), BLOCKED.location());
        /**
         * Any field left out falls back to the DEFAULT value; limits are capped at 100000 and the
         * cost multiplier at 10000, so negative values fail to decode.
         */
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("power", DEFAULT.power).forGetter(Settings::power),
                Codec.STRING.optionalFieldOf("data_prefix", PREFIX).forGetter(Settings::dataPrefix),
                Codec.STRING.optionalFieldOf("slot_unlock_pattern", DEFAULT.slotUnlockPattern).forGetter(Settings::slotUnlockPattern),
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 100000)).optionalFieldOf("proficiency_limits", DEFAULT.proficiencyLimits).forGetter(Settings::proficiencyLimits),
                Codec.intRange(0, 100000).optionalFieldOf("base_limit", 5).forGetter(Settings::baseLimit),
                Codec.intRange(0, 10000).optionalFieldOf("cost_multiplier", 2).forGetter(Settings::costMultiplier),
                Codec.STRING.listOf().optionalFieldOf("allowed_namespaces", DEFAULT.allowedNamespaces).forGetter(Settings::allowedNamespaces),
                Identifier.CODEC.optionalFieldOf("blocked_tag", DEFAULT.blockedTag).forGetter(Settings::blockedTag)).apply(i, Settings::new));
        public Settings {
            // Fails early if the prefix cannot form a valid attachment id
            Identifier.parse(dataPrefix + "slot_item1");
            if (slotUnlockPattern.isBlank()) throw new IllegalArgumentException("Creation slot unlock pattern is required");
            // Both collections are stored as immutable copies, so later changes to the decoded map
            // or list cannot alter the settings.
            proficiencyLimits = Map.copyOf(proficiencyLimits);
            allowedNamespaces = List.copyOf(allowedNamespaces);
        }
        /**
         * With the default prefix, slot 3 gives "fenvilia:creation/slot_item3".
         */
        String itemAttachment(int slot) { return dataPrefix + "slot_item" + slot; }
        /**
         * Replaces {slot} in the pattern with the slot number (slot 2 gives "creation_slot2_dummy"
         * by default) and requires that node to exist in the configured power and be unlocked;
         * lacking the power or having the GENETIC_DESTABILIZER effect yields false.
         */
        boolean available(Player user, int slot) { PowerInstance p = PowerUtil.getPowerHandler(user).getPowerInstance(power); AbilityInstance<?> node = p == null ? null : p.getAbilities().get(slotUnlockPattern.replace("{slot}", Integer.toString(slot))); return node != null && node.isUnlocked() && !user.hasEffect(SerumEffects.GENETIC_DESTABILIZER); }
        /**
         * Returns 0 when the user lacks the power; otherwise starts from baseLimit and raises it
         * to the largest limit of any unlocked proficiency node, so it never drops below
         * baseLimit.
         */
        int limit(Player user) { PowerInstance p = PowerUtil.getPowerHandler(user).getPowerInstance(power); if (p == null) return 0; int result = baseLimit; for (var entry : proficiencyLimits.entrySet()) { AbilityInstance<?> node = p.getAbilities().get(entry.getKey()); if (node != null && node.isUnlocked()) result = Math.max(result, entry.getValue()); } return result; }
        /**
         * Rejects empty stacks, items in the blocked tag and every spawn egg, then requires the
         * item's registry namespace to be listed and its path not to contain "dna_"; for example
         * "minecraft:stone" passes unless it is tagged as blocked.
         */
        boolean allowed(ItemStack item) { if (item.isEmpty() || item.is(TagKey.create(Registries.ITEM, blockedTag)) || item.getItem() instanceof SpawnEggItem) return false; Identifier id = BuiltInRegistries.ITEM.getKey(item.getItem()); return allowedNamespaces.contains(id.getNamespace()) && !id.getPath().contains("dna_"); }
    }

    /**
     * slot is required and limited to 1..1000; hand decodes as any string but the constructor
     * accepts only "mainhand" or "offhand", and encoding maps the enum back to those two strings.
     */
    public static final MapCodec<CreationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1000).fieldOf("slot").forGetter(a -> a.slot),
            Codec.STRING.optionalFieldOf("hand", "mainhand").forGetter(a -> a.hand == InteractionHand.MAIN_HAND ? "mainhand" : "offhand"),
            Codec.intRange(1, 1200).optionalFieldOf("cast_ticks", 8).forGetter(a -> a.castTicks),
            Settings.CODEC.optionalFieldOf("settings", Settings.DEFAULT).forGetter(a -> a.settings),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, CreationAbility::new));
    private final int slot;
    private final int castTicks;
    private final InteractionHand hand;
    private final Settings settings;
    /**
     * The item fixed when the cast starts, plus how many enabled ticks have passed since.
     */
    private static final class Pending { final Identifier item; int ticks; Pending(Identifier item) { this.item = item; } }
    /**
     * One plan per ability instance; weak keys let plans for discarded instances be collected
     * without explicit removal.
     */
    private final Map<AbilityInstance<?>, Pending> pending = new WeakHashMap<>();

    public CreationAbility(int slot, String hand, int castTicks, Settings settings, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        if (!hand.equals("mainhand") && !hand.equals("offhand")) throw new IllegalArgumentException("Unknown Creation hand");
        this.slot = slot;
        this.hand = hand.equals("mainhand") ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        this.castTicks = castTicks;
        this.settings = settings;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.CREATION.get(); }
    // Legacy complexity: identifier length minus nine, never below one
    public static int complexity(Identifier id) { return Math.max(1, id.toString().length() - 9); }
    /**
     * Uses the default settings, not those of any configured ability.
     */
    public static boolean allowed(ItemStack item) { return Settings.DEFAULT.allowed(item); }
    public static boolean available(Player user, int slot) { CreationAbility configured = configured(user, slot); return configured != null && configured.settings.available(user, slot); }
    /**
     * The limit is taken from the slot 1 ability's settings; with no such ability the result is 0.
     */
    public static int limit(Player user) { CreationAbility configured = configured(user, 1); return configured == null ? 0 : configured.settings.limit(user); }
    /**
     * Searches only the default POWER id, not settings.power, and returns the first
     * CreationAbility with the given slot and the main hand, so off-hand abilities are never
     * returned here.
     */
    public static CreationAbility configured(Player user, int slot) {
        PowerInstance power = PowerUtil.getPowerHandler(user).getPowerInstance(Identifier.parse(POWER));
        if (power == null) return null;
        return power.getAbilities().values().stream().map(a -> a.getAbility()).filter(a -> a instanceof CreationAbility c && c.slot == slot && c.hand == InteractionHand.MAIN_HAND).map(a -> (CreationAbility) a).findFirst().orElse(null);
    }
    public int staminaCost(Identifier item) { return complexity(item) * settings.costMultiplier; }
    /**
     * Fails without writing anything if there is no configured ability, the slot is not unlocked,
     * the id is not a registered item, the item is not allowed or its complexity exceeds the
     * current limit. On success it stores the id string for the slot and the current limit under
     * the prefix plus "magnitude".
     */
    public static boolean select(Player user, int slot, Identifier item) { CreationAbility configured = configured(user, slot); if (configured == null || !configured.settings.available(user, slot) || !BuiltInRegistries.ITEM.containsKey(item) || !configured.settings.allowed(new ItemStack(BuiltInRegistries.ITEM.getValue(item))) || complexity(item) > configured.settings.limit(user)) return false; PlayerAttachments.set(user, configured.settings.itemAttachment(slot), item.toString()); PlayerAttachments.set(user, configured.settings.dataPrefix + "magnitude", configured.settings.limit(user)); return true; }
    /**
     * Shared by firstTick and lastTick so every condition is checked both when the cast starts and
     * when it ends; stamina only has to be nonnegative here, it is not compared with the cost.
     */
    private boolean valid(Player user, Identifier item) { return user.isAlive() && settings.available(user, slot) && user.getItemInHand(hand).isEmpty() && BuiltInRegistries.ITEM.containsKey(item) && settings.allowed(new ItemStack(BuiltInRegistries.ITEM.getValue(item))) && complexity(item) <= settings.limit(user) && ((Integer) PlayerAttachments.get(user, "fenvilia:stamina")).intValue() >= 0; }
    /**
     * Runs only on the server and only for players; when the stored selection does not parse or
     * fails valid, no plan is recorded, so the later lastTick does nothing, and a server player
     * gets a red failure message.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) { if (entity.level().isClientSide() || !(entity instanceof Player user)) return; Identifier item = Identifier.tryParse((String) PlayerAttachments.get(user, settings.itemAttachment(slot))); if (item != null && valid(user, item)) pending.put(instance, new Pending(item)); else if (user instanceof ServerPlayer player) player.sendSystemMessage(Component.literal("Creation failed: check the selected item, empty hand, complexity limit and stamina.").withStyle(ChatFormatting.RED)); }
    /**
     * Counts only ticks where the ability is enabled and a plan exists, and always returns true.
     */
    @Override public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) { Pending plan = pending.get(instance); if (enabled && plan != null) plan.ticks++; return true; }
    // Only creates the item if the cast ran long enough and the selection is unchanged and still valid
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { Pending plan = pending.remove(instance); if (plan == null || plan.ticks < castTicks || entity.level().isClientSide() || !(entity instanceof Player user) || !valid(user, plan.item)) return; if (!plan.item.toString().equals(PlayerAttachments.get(user, settings.itemAttachment(slot)))) return; int cost = staminaCost(plan.item); user.setItemInHand(hand, new ItemStack(BuiltInRegistries.ITEM.getValue(plan.item))); StaminaAccounting.spend(user, cost, settings.dataPrefix + "progression"); user.level().playSound(null, user.blockPosition(), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:flesh_transformation")), SoundSource.PLAYERS, 0.2F, 1.0F); }

    /**
     * Provides the codec and the documentation text for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<CreationAbility> {
        public MapCodec<CreationAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, CreationAbility> b, HolderLookup.Provider p) {
            b.add("slot", SettingType.simple("Integer"), "Slot used by this operation.");
            b.addOptional("hand", SettingType.simple("String"), "Hand used for the operation.");
            b.addOptional("cast_ticks", SettingType.simple("Integer"), "Ticks spent casting before creating the item.");
            b.setDescription("Materialize one default item from a selected attachment. Legacy complexity is max(1, item ID length - 9). Blocked tags, namespace, proficiency, slot unlock, empty hand and nonnegative pre-payment stamina are checked again on completion. Cancelled casts never consume stamina or produce items. /creation retains the five legacy slots.");
            b.addOptional("settings", SettingType.simple("object"), "Configure power, data_prefix, slot_unlock_pattern ({slot}), proficiency_limits (ability key -> complexity limit), base_limit, cost_multiplier, allowed_namespaces and blocked_tag. Declare string slot_itemN, integer progression/magnitude and the required unlock nodes under your data prefix. Spawn eggs and DNA remain excluded.", "legacy defaults");
        }
    }
}

/*
 * Moves a living entity's equipment into a per-entity map of item lists and back, gated by
 * abilities of one power. transfer checks the gates and builds a string key from slot, type, bank
 * and dynamic name. It then edits a copy of the ITEMS attachment map, writes it back, spends
 * stamina and plays a sound. Settings supplies the power, key patterns, limits and namespace, and
 * the shorter overloads use DEFAULT. register adds the attachment type and a command that names
 * the two dynamic banks; transfer needs that name before using a bank.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class DimensionalStorage {
	public static final String POWER = "fenvilia:special_power/dimensional_storage";
	public static final String PREFIX = "fenvilia:dimensional_storage/";
	/**
	 * Empty stacks are allowed in a list, so each stored entry keeps one position per equipment
	 * slot even where that slot was empty.
	 */
	public static final Codec<Map<String, List<ItemStack>>> CODEC = Codec.<String, List<ItemStack>>unboundedMap(
		Codec.STRING, ItemStack.OPTIONAL_CODEC.listOf());
	private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
		NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
	/**
	 * Defaults to an empty immutable map and is copied to the new player on death, so stored items
	 * outlive respawn.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, List<ItemStack>>>> ITEMS = TYPES
		.register("dimensional_storage/items", () -> AttachmentType.<Map<String, List<ItemStack>>>builder(Map::of)
			.serialize(CODEC.fieldOf("items"))
			.copyOnDeath()
			.build());

	private DimensionalStorage() {
	}

    public record Settings(Identifier power, String dataPrefix, String slotSelector, String typeSelector, String slotUnlockPattern,
            String typeUnlockPattern, String dynamicUnlockPattern, int maxSlots, int staminaCost, String storageNamespace) {
        /**
         * The placeholders {slot}, {type} and {bank} are replaced in transfer to form ability
         * keys, e.g. storage_slot_3 or dynamic_slot2_dummy.
         */
        public static final Settings DEFAULT = new Settings(Identifier.parse(POWER), PREFIX, "storage_slot", "storage_type",
                "storage_slot_{slot}", "storage_type_{type}", "dynamic_slot{bank}_dummy", 5, 10, "");
        /**
         * Missing fields fall back to the defaults; max_slots must lie in 1..1000 and stamina_cost
         * in 0..100000.
         */
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(i -> i.group(Identifier.CODEC.optionalFieldOf("power", DEFAULT.power).forGetter(Settings::power),
                Codec.STRING.optionalFieldOf("data_prefix", PREFIX).forGetter(Settings::dataPrefix), Codec.STRING.optionalFieldOf("slot_selector", "storage_slot").forGetter(Settings::slotSelector),
                Codec.STRING.optionalFieldOf("type_selector", "storage_type").forGetter(Settings::typeSelector), Codec.STRING.optionalFieldOf("slot_unlock_pattern", DEFAULT.slotUnlockPattern).forGetter(Settings::slotUnlockPattern),
                Codec.STRING.optionalFieldOf("type_unlock_pattern", DEFAULT.typeUnlockPattern).forGetter(Settings::typeUnlockPattern), Codec.STRING.optionalFieldOf("dynamic_unlock_pattern", DEFAULT.dynamicUnlockPattern).forGetter(Settings::dynamicUnlockPattern),
                Codec.intRange(1, 1000).optionalFieldOf("max_slots", 5).forGetter(Settings::maxSlots), Codec.intRange(0, 100_000).optionalFieldOf("stamina_cost", 10).forGetter(Settings::staminaCost),
                Codec.STRING.optionalFieldOf("storage_namespace", "").forGetter(Settings::storageNamespace)).apply(i, Settings::new));
        public Settings {
            // Parsing throws when the prefix plus toggle is not a valid identifier; the result is
            // used only for that check.
            Identifier.parse(dataPrefix + "toggle");
            // The namespace may be empty; otherwise it is limited to lowercase letters, digits and
            // the characters _ . : / -.
            if (slotSelector.isBlank() || typeSelector.isBlank() || slotUnlockPattern.isBlank() || typeUnlockPattern.isBlank() || dynamicUnlockPattern.isBlank() || !storageNamespace.matches("[a-z0-9_.:/-]*")) throw new IllegalArgumentException("Invalid storage settings");
        }
    }

	public static void register(IEventBus bus) {
		TYPES.register(bus);
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
			var root = Commands.literal("dimensionalStorage");
			// Builds the slot1 and slot2 subcommands; selected is a per-iteration copy the lambda
			// can capture.
			for (int bank = 1; bank <= 2; bank++) {
				int selected = bank;
				root.then(Commands.literal("slot" + bank)
					.then(Commands.argument("storageName", StringArgumentType.string()).executes(context -> {
						ServerPlayer user = context.getSource().getPlayerOrException();
						String name = StringArgumentType.getString(context, "storageName");
						// Unlock is checked against DEFAULT settings, and names must be 1 to 128
						// characters.
						if (!unlocked(user, "dynamic_slot" + selected + "_dummy") || name.isBlank() || name.length() > 128) {
							context.getSource().sendFailure(
								Component.literal("Unlock this dynamic slot and choose a name of 1-128 characters."));
							return 0;
						}
						// transfer reads this name under settings.dataPrefix, which matches PREFIX
						// only for settings that keep the default prefix.
						PlayerAttachments.set(user, PREFIX + "dynamic_name" + selected, name);
						context.getSource().sendSuccess(
							() -> Component.literal("Dynamic storage " + selected + ": " + name).withColor(0x57A3B6), false);
						return 1;
					})));
			}
			event.getDispatcher().register(root);
		});
	}

	public static boolean unlocked(LivingEntity user, String key) {
		return unlocked(user, key, Settings.DEFAULT);
	}

	private static boolean unlocked(LivingEntity user, String key, Settings settings) {
		EntityPowerHandler handler = PowerUtil.getPowerHandler(user);
		PowerInstance power = handler == null ? null : handler.getPowerInstance(settings.power);
		AbilityInstance<?> ability = power == null ? null : power.getAbilities().get(key);
		// All four must hold: the ability exists, it is unlocked, the genetic destabilizer effect
		// is absent, and the toggle attachment under the settings prefix equals 0.
		return ability != null && ability.isUnlocked() && !user.hasEffect(SerumEffects.GENETIC_DESTABILIZER) && (Integer) PlayerAttachments.get(user, settings.dataPrefix + "toggle") == 0;
	}

	/**
	 * Slot 2, type armor, bank 0 gives slot/2/armor; slot 3, bank 1, name tools gives
	 * dynamic/3/1/tools, where type is ignored.
	 */
	public static String key(int slot, String type, int bank, String name) {
		return bank == 0 ? "slot/" + slot + "/" + type : "dynamic/" + slot + "/" + bank + "/" + name;
	}

	/**
	 * Stored lists follow this slot order, so armor entries hold head, chest, legs and feet in
	 * that order; unknown types throw.
	 */
	public static List<EquipmentSlot> equipment(String type) {
		return switch (type) {
			case "mainhand" -> List.of(EquipmentSlot.MAINHAND);
			case "offhand" -> List.of(EquipmentSlot.OFFHAND);
			case "head" -> List.of(EquipmentSlot.HEAD);
			case "chest" -> List.of(EquipmentSlot.CHEST);
			case "legs" -> List.of(EquipmentSlot.LEGS);
			case "feet" -> List.of(EquipmentSlot.FEET);
			case "armor" -> List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
			default -> throw new IllegalArgumentException("Unknown storage equipment " + type);
		};
	}

	public static boolean transfer(LivingEntity user, int slot, String type, int bank, boolean store) {
		return transfer(user, slot, type, bank, store, Settings.DEFAULT);
	}

	public static boolean transfer(LivingEntity user, int slot, String type, int bank, boolean store,
			Settings settings) {
		// Checks stop at the first failure: server side, alive, slot in 1..maxSlots, bank in 0..2,
		// slot ability unlocked, then the type ability for bank 0 or the dynamic bank ability
		// otherwise. These failures return false without a message.
		if (user.level().isClientSide() || !user.isAlive() || slot < 1 || slot > settings.maxSlots || bank < 0
				|| bank > 2 || !unlocked(user, settings.slotUnlockPattern.replace("{slot}", Integer.toString(slot)), settings)
				|| (bank == 0 && !unlocked(user, settings.typeUnlockPattern.replace("{type}", type), settings))
				|| (bank > 0
						&& !unlocked(user, settings.dynamicUnlockPattern.replace("{bank}", Integer.toString(bank)), settings)))
			return false;
		// Bank 0 uses the equipment named by type; bank 1 uses the main hand and bank 2 the off
		// hand, whatever type says.
		List<EquipmentSlot> pool = equipment(bank == 0 ? type : bank == 1 ? "mainhand" : "offhand");
		String name = bank == 0 ? "" : PlayerAttachments.get(user, settings.dataPrefix + "dynamic_name" + bank);
		if (bank > 0 && name.isBlank())
			return fail(user, "Set a storage name with /dimensionalStorage slot" + bank + " <name>.");
		// Zero stamina is allowed; only a negative value blocks the transfer.
		int stamina = PlayerAttachments.get(user, "fenvilia:stamina");
		if (stamina < 0) return fail(user, "Cannot use Dimensional Storage while stamina is negative.");
		// With namespace ns, the armor example becomes ns/slot/2/armor, keeping entries of
		// differently configured storages apart.
		String key = (settings.storageNamespace.isEmpty() ? "" : settings.storageNamespace + "/")
				+ key(slot, type, bank, name);
		// The attachment is replaced only after the operation succeeds, so failed calls leave it
		// unchanged.
		HashMap<String, List<ItemStack>> items = new HashMap<>(user.getData(ITEMS));
		if (store) {
			if (items.containsKey(key)) return fail(user, "This storage slot is occupied.");
			// Copies are stored and the slots then cleared, so the map holds the only remaining
			// stacks.
			List<ItemStack> stacks = pool.stream().map(s -> user.getItemBySlot(s).copy()).toList();
			if (stacks.stream().allMatch(ItemStack::isEmpty))
				return fail(user, "There is nothing to store.");
			items.put(key, stacks);
			for (EquipmentSlot s : pool) user.setItemSlot(s, ItemStack.EMPTY);
		} else {
			List<ItemStack> stacks = items.get(key);
			if (stacks == null) return fail(user, "This storage slot is empty.");
			// Retrieval never overwrites equipment: every destination slot must be empty.
			if (pool.stream().anyMatch(s -> !user.getItemBySlot(s).isEmpty()))
				return fail(user, "Empty the destination equipment slots first.");
			// A stored list whose length differs from the pool returns false without a message.
			if (stacks.size() != pool.size()) return false;
			for (int i = 0; i < pool.size(); i++) user.setItemSlot(pool.get(i), stacks.get(i).copy());
			items.remove(key);
		}
		// Written back as an immutable copy, matching the Map::of default.
		user.setData(ITEMS, Map.copyOf(items));
		// Stamina is spent on both store and retrieve.
		StaminaAccounting.spend(user, settings.staminaCost, settings.dataPrefix + "progression");
		user.level().playSound(null, user.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
				net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1F);
		return true;
	}

	private static boolean fail(LivingEntity user, String message) {
		// Only players receive the red message; other entities just get false.
		if (user instanceof ServerPlayer player) player.sendSystemMessage(net.minecraft.network.chat.Component
				.literal(message).withColor(0xFF5555));
		return false;
	}
}

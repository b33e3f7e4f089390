/*
 * A Palladium enabling handler bound to the left (side 0) or right (side 1) mouse button in held
 * mode, which also relays each server-side press and release to the arm, knee and thigh weapon
 * handlers as edges keyed by that side.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.value.holder.IntValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.keybind.MouseClickKeyBind;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/** Held mouse-click input that forwards press and release edges to the heavy suit weapons. */
public final class HeavyArmInput extends KeyBindEnablingHandler {
	private static final DeferredRegister<EnablingHandlerSerializer<?>> TYPES = DeferredRegister.create(PalladiumRegistryKeys.ABILITY_ENABLING_HANDLER, "fenvilia");
	/**
	 * Registered as fenvilia:heavy_arm_input; HeavyArmGuns.register attaches TYPES to the mod bus.
	 */
	private static final Supplier<Serializer> TYPE = TYPES.register("heavy_arm_input", Serializer::new);
	/**
	 * Passed as the button index to each inputEdge, matching the click chosen in the constructor.
	 */
	private final int side;
	public HeavyArmInput(int side) { super(new MouseClickKeyBind(side == 0 ? MouseClickKeyBind.ClickType.LEFT_CLICK : MouseClickKeyBind.ClickType.RIGHT_CLICK, true), Behaviour.HELD, IntValueHolder.ZERO, IntValueHolder.ZERO); this.side = side; }
	public static void register(IEventBus bus) { TYPES.register(bus); }
	/**
	 * The base handler runs first, so the held state that aiming reads through KEY_PRESSED is
	 * already set when the edge arrives.
	 */
	@Override public void onKeyPressed(LivingEntity entity, AbilityInstance<?> ability) { super.onKeyPressed(entity, ability); if (entity instanceof ServerPlayer p) { HeavyArmGuns.inputEdge(p, side, true); HeavyKneeGuns.inputEdge(p, side, true); HeavyThighGrenades.inputEdge(p, side, true); } }
	@Override public void onKeyReleased(LivingEntity entity, AbilityInstance<?> ability) { super.onKeyReleased(entity, ability); if (entity instanceof ServerPlayer p) { HeavyArmGuns.inputEdge(p, side, false); HeavyKneeGuns.inputEdge(p, side, false); HeavyThighGrenades.inputEdge(p, side, false); } }
	/**
	 * Locking is forwarded as a release so the down flags in weapon sessions cannot stay set and
	 * block the next press.
	 */
	@Override public void onLocked(LivingEntity entity, AbilityInstance<?> ability) { super.onLocked(entity, ability); if (entity instanceof ServerPlayer p) { HeavyArmGuns.inputEdge(p, side, false); HeavyKneeGuns.inputEdge(p, side, false); HeavyThighGrenades.inputEdge(p, side, false); } }
	@Override public EnablingHandlerSerializer<?> getSerializer() { return TYPE.get(); }
	public static final class Serializer extends EnablingHandlerSerializer<HeavyArmInput> {
		/**
		 * Only 0 or 1 decode, so any other side is rejected when the data is read.
		 */
		@Override public MapCodec<HeavyArmInput> codec() { return Codec.intRange(0, 1).fieldOf("side").xmap(HeavyArmInput::new, v -> v.side); }
		@Override public void addDocumentation(CodecDocumentationBuilder<EnablingHandler, HeavyArmInput> b, HolderLookup.Provider lookup) { b.setDescription("Native held arm input with exact shotgun press edges. Firing requires completed aiming and never queues an early shot."); }
	}
}

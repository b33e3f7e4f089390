/*
 * Client-side entry point for the mod: its constructor wires up every client feature by adding
 * listeners and assigning hooks, and it does no rendering itself. Registration and lifecycle
 * events (menu screens, GUI layers, entity renderers, reload listeners, client setup work) go on
 * the mod event bus passed in, while per-frame, input, tooltip, molang and command events go on
 * NeoForge.EVENT_BUS. Static receiver fields on classes outside this package are pointed at client
 * handlers, so incoming data reaches the HUDs and screens shown here. A client config spec is
 * registered, and the `/fenvilia hud` commands built by commands and saved read, change and save
 * its values for six HUD panels.
 */
package net.fenvilia.client;

import static com.mojang.brigadier.arguments.BoolArgumentType.bool;
import static com.mojang.brigadier.arguments.BoolArgumentType.getBool;
import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.zigythebird.playeranim.neoforge.event.MolangEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.ai.AIPresentation;
import net.fenvilia.ai.AITerminalNetwork;
import net.fenvilia.ai.DevelopmentMenu;
import net.fenvilia.ai.TerminalMenu;
import net.fenvilia.client.hand.HandControls;
import net.fenvilia.client.hand.HandItemLayer;
import net.fenvilia.client.render.EntityModelProfiles;
import net.fenvilia.client.texture.PlayerSkinTexture;
import net.fenvilia.client.texture.TintTransformer;
import net.fenvilia.cybernetics.EquipmentBayMenu;
import net.fenvilia.cybernetics.StationMenu;
import net.fenvilia.entity.CompanionEquipmentMenu;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.QuiverSelectorAbility;
import net.fenvilia.power.dismantle.DismantleMenu;
import net.fenvilia.power.electrokinesis.ElectricalSightPackets;
import net.fenvilia.power.exosuit.AssemblyMenu;
import net.fenvilia.power.exosuit.DressingMenu;
import net.fenvilia.power.exosuit.ReactorMenu;
import net.fenvilia.power.exosuit.StandMenu;
import net.fenvilia.research.LaboratoryMenu;
import net.fenvilia.research.ResearchComputerMenu;
import net.fenvilia.research.ResearchInstrumentMenu;
import net.threetag.palladium.client.gui.screen.abilitybar.AbilityBarSpecialRenderer;
import net.threetag.palladium.client.gui.screen.abilitybar.ModeSwitchAbilityBarSpecial;
import net.threetag.palladium.client.gui.screen.hud.ModeSwitchOverlay;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

/**
 * The CLIENT dist limit means FML constructs this class only on the physical client, so the
 * screen, renderer and HUD classes it references are never loaded on a dedicated server.
 */
@Mod(value = "fenvilia", dist = Dist.CLIENT)
public final class FenviliaClient {

	/**
	 * FML passes the mod event bus and this mod's container. Nothing here fires an event; each
	 * line only queues work for an event that the loader or game posts later.
	 */
	public FenviliaClient(IEventBus bus, ModContainer container) {
		// A screen factory receives the open menu, the player inventory and the title, and builds
		// the screen the client shows when a menu of this type is opened.
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(AssemblyMenu.TYPE.get(),
				(m, i, t) -> new AssemblyScreen(m, i, t)));
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(ReactorMenu.TYPE.get(),
				(m, i, t) -> new ReactorScreen(m, i, t)));
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(DressingMenu.TYPE.get(),
				(m, i, t) -> new DressingScreen(m, i, t)));
		ReactorItemPower.register(bus);
		MinigunEffectsRenderer.register();
		GunAimView.register();
		// Registering below the vanilla crosshair layer draws the scope first, so the crosshair
		// still renders on top of it unless the crosshair listener further down cancels it.
		bus.addListener((RegisterGuiLayersEvent e) -> e.registerBelow(VanillaGuiLayers.CROSSHAIR, Identifier.parse("fenvilia:gun_scope"), new GunScopeHud()));
		// On each client resource reload, GunAimView.clear() runs. The cast gives the lambda the
		// single-method reload listener shape that addListener needs.
		bus.addListener((AddClientReloadListenersEvent e) -> e.addListener(Identifier.parse("fenvilia:gun_aim"), (ResourceManagerReloadListener) r -> GunAimView.clear()));
		MinigunAudio.register();
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:gun_reload"), new GunReloadHud()));
		StandVisuals.register(bus);
		DressingVisuals.register(bus);
		HeavyDressingVisuals.register(bus);
		Mark4DressingVisuals.register(bus);
		Mark6DressingVisuals.register(bus);
		Mark5DressingVisuals.register(bus);
		DressingAudio.register();
		ExosuitItemColor.register(bus);
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(StandMenu.TYPE.get(),
				(m, i, t) -> new StandScreen(m, i, t)));
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(DismantleMenu.TYPE.get(),
				(m, i, t) -> new DismantleScreen(m, i, t)));
		bus.addListener(ChromaticAfterImageRenderer::register);
		bus.addListener(AnimatedModelLayer::register);
		bus.addListener(MountedThrusterLayer::register);
		bus.addListener(EquipmentBayLayer::register);
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(EquipmentBayMenu.TYPE.get(),
				(m, i, t) -> new EquipmentBayScreen(m, i, t)));
		bus.addListener(HandItemLayer::register);
		bus.addListener(HandItemLayer::modifiers);
		HandControls.register();
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(DevelopmentMenu.TYPE.get(),
				(m, i, t) -> new AIDevelopmentScreen(m, i, t)));
		// The screen factory is registered on the mod bus, but its tooltip handler must go on the
		// game bus because tooltip events are posted there.
		NeoForge.EVENT_BUS.addListener(AIDevelopmentScreen::tooltip);
		bus.addListener((RegisterMenuScreensEvent e) -> e.register(TerminalMenu.TYPE.get(),
				(m, i, t) -> new AITerminalScreen(m, i, t)));
		// The static hook is assigned during construction, before any world is joined, so
		// AIAccessScreen.receive is in place before terminal data can arrive.
		AITerminalNetwork.receiver = AIAccessScreen::receive;
		bus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(Identifier.parse("fenvilia:suit_icing"), new SuitIcingHud()));
		AIWorkspacePreview.register(bus);
		AIHolograms.register(bus);
		AISensorHud.register(bus);
		// AIHud works through three links: this receiver hook, a game-bus tick at 116 and the GUI
		// layer at 117. Removing any one of them leaves the others with nothing to act on.
		AIPresentation.receiver = AIHud::receive;
		NeoForge.EVENT_BUS.addListener(AIHud::tick);
		bus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(Identifier.parse("fenvilia:ai"), new AIHud()));
		// Client-only bindings for mode switch abilities: the quiver popup and the ability bar renderer.
		bus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
			// The popup callback can fire for any entity's ability instance the client knows
			// about. The owner check limits the overlay to the local player, so other players'
			// mode changes never open it on this screen.
			QuiverSelectorAbility.clientPopup((instance, mode) -> {
				var owner = instance.getPowerInstance().getEntity();
				if (owner == Minecraft.getInstance().player) {
					ModeSwitchOverlay.show(mode, DataContext.forAbility(owner, instance));
				}
			});
			// One shared renderer for every mode switch serializer.
			var modeSwitchRenderer = new ModeSwitchAbilityBarSpecial();
			// The fixed list holds exactly three serializers, and each is bound to the same
			// renderer instance. The wildcard element type lets serializers of different
			// ModeSwitchAbility subtypes share one loop.
			for (final FenviliaAbilitySerializer<? extends ModeSwitchAbility> serializer : List.of(
					FenviliaAbilities.VALIDATED_MODE_SWITCH.get(),
					FenviliaAbilities.IMPLANT_SELECTOR.get(),
					FenviliaAbilities.QUIVER_SELECTOR.get())) {
				AbilityBarSpecialRenderer.register(serializer, modeSwitchRenderer);
			}
		}));
		ModelAnimationChannels.register(bus);
		EntityModelProfiles.register(bus);
		AppendagePoses.register(bus);
		MechanicalArmPoses.register(bus);
		OctobrachialTint.register(bus);
		PsychosisVisuals.register(bus);
		MechanicalArmAudioClient.register();
		NeoForge.EVENT_BUS.addListener(OctantFirstPerson::extract);
		NeoForge.EVENT_BUS.addListener(OctantFirstPerson::submit);
		// The mechanical arm control slot shows the icon of its active mode.
		bus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
			// The icon is drawn only if three checks pass: the ability is a ModeSwitchAbility, it
			// has an active mode, and that mode's icon Optional is present. Any failure leaves the
			// slot blank. The context is built from the local player rather than the ability
			// owner, and the icon is drawn at full opacity.
			AbilityBarSpecialRenderer.register(FenviliaAbilities.MECHANICAL_ARM_CONTROL.get(), (mc, gg, instance, x, y, w, h, alignment) -> {
				var ability = instance.getAbility();
				if (ability instanceof ModeSwitchAbility selector) {
					var mode = selector.getActiveMode(instance);
					if (mode != null) {
						mode.icon().ifPresent(icon -> net.threetag.palladium.client.renderer.icon.IconRenderer
								.drawIcon(icon, mc, gg, DataContext.forAbility(mc.player, instance), x, y, w, h, 1.0F));
					}
				}
			});
		}));
		MeleeSwingInput.register();
		KineticStrikeInput.register();
		DistanceLoop.register();
		// Pick block is cancelled, without a swing, while the player's hands are blocked.
		NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
			// Only the pick-block key is checked, so attack and use interactions never reach the
			// cancel below through this listener.
			if (event.isPickBlock() && net.fenvilia.power.ability.utility.PreventActionsAbility
					.handsBlocked(net.minecraft.client.Minecraft.getInstance().player)) {
				event.setCanceled(true);
				event.setSwingHand(false);
			}
		});
		NeoForge.EVENT_BUS.addListener(CyberneticTooltips::append);
		NeoForge.EVENT_BUS.addListener(ExosuitEnergyTooltips::append);
		NeoForge.EVENT_BUS.addListener(LaunchedWeaponTooltips::append);
		ProjectileTrajectory.register(bus);
		EmbeddedArrowLayer.register(bus);
		QuiverLayer.register(bus);
		QuiverTrimTint.register(bus);
		ArrowPartTint.register(bus);
		ShockVisuals.register(bus);
		ArrowChannelSound.register();
		HeldAbilitySound.register();
		ElectricalAudio.register();
		ExosuitMaskAudio.register();
		// The vanilla crosshair is hidden while the AI HUD is active or the gun aim view hides it.
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
			// Only the CROSSHAIR layer's Pre event is cancelled, and only for the current frame.
			// The test runs every frame, so the crosshair returns as soon as both conditions are
			// false.
			if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
					&& (HolographicHud.aiActive() || GunAimView.hidesCrosshair())) {
				event.setCanceled(true);
			}
		});
		bus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(Identifier.parse("fenvilia:exosuit_hud"), new ExosuitHud()));
		NeoForge.EVENT_BUS.addListener(HolographicHud::tick);
		ShockAuraLayer.register(bus);
		// Each renderer is given as a constructor reference that takes the renderer context,
		// matching what the registration event expects for the entity type.
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.SPECIAL_ARROW.get(), SpecialArrowRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.ELECTRICAL_BOLT.get(), net.threetag.palladium.client.renderer.entity.CustomProjectileRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.REPULSOR_BOLT.get(), net.threetag.palladium.client.renderer.entity.CustomProjectileRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.SUIT_FLARE.get(), net.threetag.palladium.client.renderer.entity.CustomProjectileRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.SUIT_MISSILE.get(), SuitMissileRenderer::new));
		// The grenades share the missile renderer.
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.PROPULSION_GRENADE.get(), SuitMissileRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.LAUNCHED_GRENADE.get(), SuitMissileRenderer::new));
		// Duplication clones and the HUMAN type at 216 use the same renderer.
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.DUPLICATION_CLONE.get(), HumanRenderer::new));
		// This hook joins the ScanHud tick at 210 and the scanner layer at 211. The layer id path
		// `scanner` is the same as the command key for this HUD.
		net.fenvilia.power.scan.ScanReport.receiver = ScanHud::receive;
		FoldViews.register(bus);
		NeoForge.EVENT_BUS.addListener(ScanHud::tick);
		bus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(Identifier.parse("fenvilia:scanner"), new ScanHud()));
		// The vanilla thrown-item renderer draws the entity as its item sprite, with no custom
		// model.
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.THROWN_ITEM.get(), net.minecraft.client.renderer.entity.ThrownItemRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.COMPANION.get(), CompanionRenderer::new));
		bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				FenviliaEntities.HUMAN.get(), HumanRenderer::new));
		// Separate listeners on the same screen event can be combined or split freely, because
		// each call only adds entries to the event.
		bus.addListener((RegisterMenuScreensEvent event) -> {
			event.register(StationMenu.TYPE.get(), (m, i, t) -> new StationScreen(m, i, t));
		});
		bus.addListener((RegisterMenuScreensEvent event) -> {
			event.register(LaboratoryMenu.RESEARCH.get(), (m, i, t) -> new LaboratoryScreen(m, i, t));
			event.register(LaboratoryMenu.SYNTHESIS.get(), (m, i, t) -> new LaboratoryScreen(m, i, t));
			event.register(ResearchComputerMenu.TYPE.get(), (m, i, t) -> new ResearchComputerScreen(m, i, t));
			event.register(ResearchInstrumentMenu.TYPE.get(), (m, i, t) -> new ResearchInstrumentScreen(m, i, t));
		});
		bus.addListener(PlayerSkinTexture::register);
		bus.addListener(TintTransformer::register);
		bus.addListener(net.fenvilia.client.render.EntitySurfaceLayer::register);
		bus.addListener(net.fenvilia.client.render.VanillaEntityLayer::register);
		MobFormVisuals.register(bus);
		bus.addListener((RegisterMenuScreensEvent event) -> event.register(CompanionEquipmentMenu.TYPE.get(),
				(m, i, t) -> new CompanionEquipmentScreen(m, i, t)));
		bus.addListener(net.fenvilia.client.texture.CachedTexture::register);

		bus.addListener(net.fenvilia.client.texture.OctantTexture::register);
		bus.addListener(net.fenvilia.client.model.StaticModelScales::register);
		bus.addListener(net.fenvilia.client.power.PowerDetailsLayout::register);
		bus.addListener(net.fenvilia.client.power.AttributeProfileLayout::register);
		NeoForge.EVENT_BUS.addListener(net.fenvilia.client.power.AttributeProfileLayout::tooltip);
		NeoForge.EVENT_BUS.addListener(net.fenvilia.client.power.PowerScreenDetails::render);
		// Client config for the HUD layouts; each HUD can be moved, scaled and hidden
		// through `/fenvilia hud <key> ...`.
		container.registerConfig(ModConfig.Type.CLIENT, StaminaHudConfig.SPEC);
		// Each HUD layer id path here (`stamina`, `umbrakinesis`, `solar_absorption`,
		// `electrokinesis`), along with `scanner` and `ai` earlier, matches the key that commands
		// uses for that HUD's settings.
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:stamina"), new StaminaHud()));
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:umbrakinesis"), new UmbraHud()));
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:solar_absorption"), new SolarHud()));
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:electrokinesis"), new ElectricalHud()));
		ElectricalVisuals.register(bus);
		PureEnergyVisuals.register(bus);
		// The HUD commands are client commands, so their listener goes on the game bus, where that
		// registration event is posted.
		NeoForge.EVENT_BUS.addListener(FenviliaClient::commands);
		// LOWEST priority makes this handler run after every higher-priority listener of the same
		// event, so it sees their changes. MobEnergyBeams.tick at 261 is ordered the same way.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FirstPersonArmVisibility::tick);
		NeoForge.EVENT_BUS.addListener(ScrollAbilityInput::scroll);
		NeoForge.EVENT_BUS.addListener(AbilityZoom::tick);
		NeoForge.EVENT_BUS.addListener(TemporalHud::tick);
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:time_fields"), new TemporalHud()));
		NeoForge.EVENT_BUS.addListener(PerceptionCamera::tick);
		NeoForge.EVENT_BUS.addListener(PerceptionCamera::turn);
		NeoForge.EVENT_BUS.addListener(ProjectileTrajectory::extract);
		NeoForge.EVENT_BUS.addListener(ProjectileTrajectory::submit);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobEnergyBeams::tick);
		NeoForge.EVENT_BUS.addListener(MobEnergyBeams::removed);
		NeoForge.EVENT_BUS.addListener(MobEnergyBeams::unload);
		NeoForge.EVENT_BUS.addListener(MobEnergyBeams::extract);
		NeoForge.EVENT_BUS.addListener(MobEnergyBeams::submit);
		NeoForge.EVENT_BUS.addListener(BlockTransparency::tick);
		NeoForge.EVENT_BUS.addListener(RedstoneSight::tick);
		NeoForge.EVENT_BUS.addListener(RedstoneSight::extract);
		NeoForge.EVENT_BUS.addListener(RedstoneSight::submit);
		NeoForge.EVENT_BUS.addListener(ElectricalSight::tick);
		NeoForge.EVENT_BUS.addListener(ElectricalSight::extract);
		NeoForge.EVENT_BUS.addListener(ElectricalSight::submit);
		// The receiver for electrical sight packets is set alongside the tick, extract and submit
		// handlers of the same class at 270 to 272.
		ElectricalSightPackets.receiver = ElectricalSight::receive;
		NeoForge.EVENT_BUS.addListener(AbilityZoom::fov);
		// `fenvilia_main_arm_left` molang query: true for living entities whose main arm is the left one.
		NeoForge.EVENT_BUS.addListener((MolangEvent event) -> event.setBoolQuery("fenvilia_main_arm_left", ctx -> {
			// The cast needs every context passed to this query to be an EntityContext. A
			// non-living entity fails the instanceof test, so the query answers false.
			var entity = ((net.threetag.palladium.logic.molang.EntityContext) ctx).entity();
			return entity instanceof net.minecraft.world.entity.LivingEntity living
					&& living.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
		}));
		// `fenvilia_stockpile_<part>` molang queries: the stockpile muscle output of each limb.
		NeoForge.EVENT_BUS.addListener((MolangEvent event) -> {
			// The four part strings are used twice: as the query-name suffix, and as the argument
			// passed to muscleOutput. For example, "leg_left" becomes the query
			// `fenvilia_stockpile_leg_left` and calls muscleOutput(living, "leg_left").
			for (var part : java.util.List.of("arm_right", "arm_left", "leg_right", "leg_left")) {
				// Each lambda captures its own `part`. The four queries are
				// `fenvilia_stockpile_arm_right`, `_arm_left`, `_leg_right` and `_leg_left`.
				// Entities that are not living report 0.
				event.setDoubleQuery("fenvilia_stockpile_" + part, ctx -> {
					// The integer 0 in the ternary is widened to 0.0, so the query always returns
					// a double.
					var entity = ((net.threetag.palladium.logic.molang.EntityContext) ctx).entity();
					return entity instanceof net.minecraft.world.entity.LivingEntity living
							? net.fenvilia.power.stockpile.StockpileService.muscleOutput(living, part) : 0;
				});
			}
		});
	}

	/**
	 * One registered HUD panel: each exposes the same knobs (position, scale,
	 * visible) so they share the same configuration machinery.
	 */
	private record Hud(String key, String label,
					   net.neoforged.neoforge.common.ModConfigSpec.IntValue x,
					   net.neoforged.neoforge.common.ModConfigSpec.IntValue y,
					   net.neoforged.neoforge.common.ModConfigSpec.DoubleValue scale,
					   net.neoforged.neoforge.common.ModConfigSpec.BooleanValue visible,
					   double minimumScale, Runnable reset) {
	}

	/**
	 * Registers `/fenvilia hud <key>` commands that show, change and reset each HUD's layout.
	 */
	private static void commands(net.neoforged.neoforge.client.event.RegisterClientCommandsEvent event) {
		// Each entry pairs a command key and display label with four config values and a reset
		// action. minimumScale becomes the lower bound of that HUD's scale argument. Umbrakinesis
		// allows 0.001, so `/fenvilia hud umbrakinesis scale 0.005` is accepted, while the same
		// value for stamina is rejected because its floor is 0.1.
		var huds = java.util.List.of(
				new Hud("stamina", "Stamina", StaminaHudConfig.X, StaminaHudConfig.Y, StaminaHudConfig.SCALE, StaminaHudConfig.VISIBLE, 0.1D, StaminaHudConfig::reset),
				new Hud("umbrakinesis", "Umbrakinesis", StaminaHudConfig.UMBRA_X, StaminaHudConfig.UMBRA_Y, StaminaHudConfig.UMBRA_SCALE, StaminaHudConfig.UMBRA_VISIBLE, 0.001D, StaminaHudConfig::resetUmbra),
				new Hud("solar_absorption", "Solar Absorption", StaminaHudConfig.SOLAR_X, StaminaHudConfig.SOLAR_Y, StaminaHudConfig.SOLAR_SCALE, StaminaHudConfig.SOLAR_VISIBLE, 0.1D, StaminaHudConfig::resetSolar),
				new Hud("electrokinesis", "Electrokinesis", StaminaHudConfig.ELECTRICAL_X, StaminaHudConfig.ELECTRICAL_Y, StaminaHudConfig.ELECTRICAL_SCALE, StaminaHudConfig.ELECTRICAL_VISIBLE, 0.1D, StaminaHudConfig::resetElectrical),
				new Hud("scanner", "Scanner", StaminaHudConfig.SCAN_X, StaminaHudConfig.SCAN_Y, StaminaHudConfig.SCAN_SCALE, StaminaHudConfig.SCAN_VISIBLE, 0.1D, StaminaHudConfig::resetScan),
				new Hud("ai", "AI", StaminaHudConfig.AI_X, StaminaHudConfig.AI_Y, StaminaHudConfig.AI_SCALE, StaminaHudConfig.AI_VISIBLE, 0.1D, StaminaHudConfig::resetAI));
		// Each pass has its own hud, so every executes lambda below is bound to the record of its
		// own pass and never to a later one.
		for (var hud : huds) {
			// Each pass registers the full `fenvilia hud <key>` path again. Brigadier merges
			// children that share a literal name, so the six passes build one `fenvilia` root with
			// one `hud` node and six keys under it.
			event.getDispatcher().register(literal("fenvilia").then(literal("hud").then(literal(hud.key())
					.executes(ctx -> {
						// The bare key prints the current config values as they are read now. For
						// example, x 10, y 20, scale 1.0 and visible true print as "Stamina HUD:
						// x=10, y=20, scale=1.0, visible=true". Returning 1 reports one success to
						// Brigadier.
						ctx.getSource().sendSuccess(() -> Component.literal(hud.label() + " HUD: x=" + hud.x().get()
								+ ", y=" + hud.y().get() + ", scale=" + hud.scale().get()
								+ ", visible=" + hud.visible().get()), false);
						return 1;
					})
					.then(literal("position").then(argument("x", integer(-10_000, 10_000))
							.then(argument("y", integer(-10_000, 10_000)).executes(ctx -> {
								// Both coordinates must be given together, each within -10000 to
								// 10000 inclusive. An out-of-range value fails when the command is
								// parsed, so this body never runs with it and never writes half a
								// position.
								hud.x().set(getInteger(ctx, "x"));
								hud.y().set(getInteger(ctx, "y"));
								return saved(ctx.getSource(), hud);
							}))))
					.then(literal("scale").then(argument("scale", doubleArg(hud.minimumScale(), 4.0D))
							.executes(ctx -> {
								// The argument is bounded from this HUD's minimumScale up to 4.0,
								// so only values in that range reach set.
								hud.scale().set(DoubleArgumentType.getDouble(ctx, "scale"));
								return saved(ctx.getSource(), hud);
							})))
					.then(literal("visible").then(argument("visible", bool())
							.executes(ctx -> {
								// bool() accepts only true or false, which sets whether this HUD
								// is drawn.
								hud.visible().set(getBool(ctx, "visible"));
								return saved(ctx.getSource(), hud);
							})))
					.then(literal("reset").executes(ctx -> {
						// Persisting here is left to the record's reset Runnable, because this
						// branch does not call SPEC.save() itself. It then prints the same message
						// that saved prints.
						hud.reset().run();
						ctx.getSource().sendSuccess(() -> Component.literal(hud.label() + " HUD settings saved locally."), false);
						return 1;
					})))));
		}
	}

	/**
	 * Shared tail for the position, scale and visible commands. It writes the whole client spec to
	 * its file, so the values of all six HUDs are saved together because they share SPEC. It then
	 * confirms to the sender, with false keeping the message from being broadcast further, and
	 * returns 1 as the Brigadier success count.
	 */
	private static int saved(net.minecraft.commands.CommandSourceStack source, Hud hud) {
		StaminaHudConfig.SPEC.save();
		source.sendSuccess(() -> Component.literal(hud.label() + " HUD settings saved locally."), false);
		return 1;
	}
}

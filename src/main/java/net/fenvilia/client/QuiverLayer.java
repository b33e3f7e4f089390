/*
 * Draws worn quivers and their loaded ammunition on player models, and registers the quiver menu's
 * screen. A render-state modifier runs for each player, builds one Snapshot per quiver kind whose
 * curio slot is shown, reuses the cached one when the item model and stack are unchanged, and
 * stores the result both in CACHE and on the render state under KEY. submit reads that map back
 * and draws each quiver body and its ammo relative to the model's body part. The visible and
 * bulletModelCount helpers read the same data, and CACHE is emptied whenever the layers are added.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.projectile.ArrowModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.fenvilia.weapon.Quiver;
import net.fenvilia.weapon.QuiverMenu;

import top.theillusivec4.curios.api.CuriosApi;

public final class QuiverLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * One ammo model to draw: a null model means the shared native arrow model with texture, slot
     * is the content index 0–5, and copy numbers the repeats within that slot.
     */
    private record Arrow(ItemStackRenderState model, Identifier texture, int slot, int copy) {
    }

    /**
     * generation holds the item model object that was current when the snapshot was built; the
     * modifier compares it by identity, so a different model object forces a rebuild.
     */
    private record Snapshot(Quiver.Kind kind, ItemStack stack, Object generation, ItemStackRenderState body,
                            List<Arrow> arrows) {
    }

    /**
     * Weak keys let an entry go once its player object is no longer referenced; the values are the
     * same immutable maps handed to render states.
     */
    private static final Map<Player, Map<Quiver.Kind, Snapshot>> CACHE = new WeakHashMap<>();
    private static final ContextKey<Map<Quiver.Kind, Snapshot>> KEY = new ContextKey<>(Identifier.parse("fenvilia:quiver"));

    /**
     * One arrow model and one empty state are shared by every arrow drawn natively.
     */
    private final ArrowModel nativeArrow;
    private final ArrowRenderState nativeState = new ArrowRenderState();

    public QuiverLayer(LivingEntityRenderer<?, AvatarRenderState, PlayerModel> parent,
                       EntityRendererProvider.Context context) {
        super(parent);
        this.nativeArrow = new ArrowModel(context.bakeLayer(ModelLayers.ARROW));
    }

    /**
     * Resolves a stack's item model into a fresh render state, using the NONE display context with
     * the owner as the living entity.
     */
    private static ItemStackRenderState prepare(ItemStack stack, Player owner) {
        var state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver()
                .updateForLiving(state, stack, ItemDisplayContext.NONE, owner);
        return state;
    }

    public static void register(IEventBus mod) {
        mod.addListener((RegisterMenuScreensEvent event) -> event.register(QuiverMenu.TYPE.get(), (QuiverMenu menu, Inventory inventory, Component title) -> new QuiverScreen(menu, inventory, title)));
        mod.addListener((EntityRenderersEvent.AddLayers event) -> {
            // Every cached snapshot is dropped when layers are added, so the next frame rebuilds
            // them all.
            CACHE.clear();
            for (var skin : event.getSkins()) {
                var renderer = event.getPlayerRenderer(skin);
                // Skins without a player renderer get no layer.
                if (renderer != null) renderer.addLayer(new QuiverLayer(renderer, event.getContext()));
            }
        });
        mod.addListener((RegisterRenderStateModifiersEvent event) ->
                event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {
                }, (Entity entity, EntityRenderState state) -> {
                    if (!(entity instanceof Player player) || !(state instanceof AvatarRenderState)) return;
                    var oldItems = CACHE.getOrDefault(player, Map.of());
                    var next = new EnumMap<Quiver.Kind, Snapshot>(Quiver.Kind.class);
                    for (var kind : Quiver.Kind.values()) {
                        var stack = Quiver.worn(player, kind);
                        // The quiver counts as shown only if that exact stack object (identity,
                        // not equality) sits in the kind's curio slot and that slot's render
                        // toggle is on; no curios inventory, no handler or no match gives false.
                        var rendered = CuriosApi.getCuriosInventory(player)
                                .flatMap(inventory -> inventory.getStacksHandler(kind.slot))
                                .map(handler -> {
                                    for (var i = 0; i < handler.getStacks().getSlots(); i++)
                                        if (handler.getStacks().getStackInSlot(i) == stack)
                                            return handler.getRenders().get(i);
                                    return false;
                                }).orElse(false);
                        // Kinds with no worn stack or a hidden slot get no entry, so submit draws
                        // nothing for them.
                        if (stack.isEmpty() || !rendered) continue;
                        var body = Minecraft.getInstance().getModelManager()
                                .getItemModel(Identifier.parse("fenvilia:" + kind.item));
                        var old = oldItems.get(kind);
                        // The cached snapshot is reused when the model object is identical and the
                        // stacks match in item and components.
                        if (old != null && old.generation == body
                                && ItemStack.isSameItemSameComponents(old.stack, stack)) {
                            next.put(kind, old);
                            continue;
                        }
                        var arrows = new ArrayList<Arrow>();
                        var stored = Quiver.contents(stack);
                        ItemStackRenderState round = null;
                        // Only the first six stored entries are examined, one per slot index 0–5;
                        // entries this kind doesn't accept are skipped.
                        for (var i = 0; i < 6; i++) {
                            var arrow = stored.get(i);
                            if (!Quiver.accepts(arrow, kind)) continue;
                            var vanillaArrow = arrow.is(Items.ARROW) || arrow.is(Items.TIPPED_ARROW)
                                    || arrow.is(Items.SPECTRAL_ARROW);
                            var belt = kind == Quiver.Kind.BULLETS;
                            // All bullets share one round render state, created on the first
                            // accepted bullet; vanilla arrows get null to use the native model,
                            // and other arrows use their own item model.
                            var model = belt
                                    ? (round == null ? (round = round(player)) : round)
                                    : vanillaArrow ? null : prepare(arrow, player);
                            var perRender = belt ? 16 : 32;
                            var max = belt ? 4 : 2;
                            // Copies are the count divided per render, rounded up, then capped by
                            // max: 40 arrows give (40+31)/32 = 2, 40 bullets give (40+15)/16 = 3,
                            // and a count of 0 gives none.
                            var renders = (arrow.getCount() + perRender - 1) / perRender;
                            // The texture is only used when model is null, that is, for the three
                            // vanilla arrow items.
                            var texturePath = arrow.is(Items.SPECTRAL_ARROW)
                                    ? "minecraft:textures/entity/projectiles/spectral_arrow.png"
                                    : arrow.is(Items.TIPPED_ARROW)
                                    ? "minecraft:textures/entity/projectiles/tipped_arrow.png"
                                    : "minecraft:textures/entity/projectiles/arrow.png";
                            var arrowTexture = Identifier.parse(texturePath);
                            for (var copy = 0; copy < Math.min(max, renders); copy++)
                                arrows.add(new Arrow(model, arrowTexture, i, copy));
                        }
                        // The stack is copied so later changes to the worn stack can't alter the
                        // base of the next comparison.
                        next.put(kind, new Snapshot(kind, stack.copy(), body,
                                prepare(stack, player), List.copyOf(arrows)));
                    }
                    var immutable = Map.copyOf(next);
                    // A player with nothing shown is removed from the cache rather than stored
                    // with an empty map.
                    if (immutable.isEmpty()) CACHE.remove(player);
                    else CACHE.put(player, immutable);
                    state.setRenderData(KEY, immutable);
                }));
    }

    /**
     * Builds the shared bullet model from a belt stack whose item model component is replaced by
     * the round model.
     */
    private static ItemStackRenderState round(Player owner) {
        var belt = new ItemStack(Quiver.BELT.get());
        belt.set(DataComponents.ITEM_MODEL, Identifier.parse("fenvilia:bullet_belt_round"));
        return prepare(belt, owner);
    }

    private static int visible(AvatarRenderState state, Quiver.Kind kind) {
        var snapshot = state.getRenderDataOrDefault(KEY, Map.<Quiver.Kind, Snapshot>of()).get(kind);
        // Counts ammo entries including copies, or 0 with no snapshot; two arrow slots of 40 each
        // give 4.
        return snapshot == null ? 0 : snapshot.arrows.size();
    }

    public static int visibleArrows(AvatarRenderState state) {
        return visible(state, Quiver.Kind.ARROWS);
    }

    public static int visibleBullets(AvatarRenderState state) {
        return visible(state, Quiver.Kind.BULLETS);
    }

    public static int bulletModelCount(AvatarRenderState state) {
        var snapshot = state.getRenderDataOrDefault(KEY, Map.<Quiver.Kind, Snapshot>of()).get(Quiver.Kind.BULLETS);
        // All bullet entries of one snapshot share a single round state, so this is 1 whenever any
        // bullet is shown and 0 otherwise.
        return snapshot == null ? 0 : (int) snapshot.arrows.stream().map(Arrow::model).distinct().count();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yaw, float pitch) {
        // An invisible state, such as one set by the pure-energy modifier, or a hidden body part
        // skips all quivers.
        if (state.isInvisible || !getParentModel().body.visible) return;
        for (var snapshot : state.getRenderDataOrDefault(KEY, Map.<Quiver.Kind, Snapshot>of()).values()) {
            var belt = snapshot.kind == Quiver.Kind.BULLETS;
            pose.pushPose();
            // Starting from the body part's transform makes the quiver follow the body's movement
            // and rotation.
            getParentModel().body.translateAndRotate(pose);
            if (belt) {
                pose.translate(0.0, 0.375, 0.0);
                pose.mulPose(Axis.ZP.rotationDegrees(27f));
            } else {
                pose.translate(0.12, 0.30, 0.25);
                pose.mulPose(Axis.ZP.rotationDegrees(18f));
                pose.scale(0.65f, 0.65f, 0.65f);
            }
            pose.mulPose(Axis.XP.rotationDegrees(180f));
            snapshot.body.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            for (var arrow : snapshot.arrows) {
                // Beyond 48 blocks no ammo is drawn; beyond 24 blocks only the first copy per slot.
                if (state.distanceToCameraSq > 2304.0 || state.distanceToCameraSq > 576.0 && arrow.copy > 0) continue;
                pose.pushPose();
                if (belt) {
                    // Each bullet slot spans four 0.03 steps, one per allowed copy, so slot 1 copy
                    // 0 sits at -0.345 + 4·0.03 = -0.225.
                    pose.translate(0.0, -0.345 + (arrow.slot * 4 + arrow.copy) * 0.03, 0.2375);
                    pose.scale(0.60f, 0.60f, 0.60f);
                } else {
                    // Arrows sit on a 3×2 grid: slot % 3 picks a column spaced 0.095 apart and
                    // slot / 3 a row spaced 0.09 apart, with copies shifted 0.035 in x; slot 4
                    // copy 1 lands at x 0.035, z 0.045.
                    pose.translate((arrow.slot % 3 - 1) * 0.095 + arrow.copy * 0.035, 0.45,
                            (arrow.slot / 3 - 0.5) * 0.09);
                    pose.mulPose(Axis.ZP.rotationDegrees(-90f));
                    pose.scale(0.80f, 0.80f, 0.80f);
                }
                // A null model falls back to the native arrow with the texture chosen for its
                // item.
                if (arrow.model != null)
                    arrow.model.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
                else collector.submitModel(nativeArrow, nativeState, pose, arrow.texture, light,
                        OverlayTexture.NO_OVERLAY, state.outlineColor, null);
                pose.popPose();
            }
            pose.popPose();
        }
    }
}

/*
 * Hides an entity's own appearance on the client while EntityFormAbility reports an active form
 * for it. A render state modifier, registered on the given bus, blanks the equipment, held items,
 * attachments and name tag of avatar render states and marks them invisible. Two game-bus
 * listeners refuse the name tag for any living entity in a form and cancel the first-person hand
 * for the local player. Each hook repeats the form check, so visuals return once the form ends.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.ability.utility.EntityFormAbility;

/** Client hooks that hide an entity's own visuals while an Entity Form is active. */
public final class MobFormVisuals {
    /**
     * The given bus must be the one that posts RegisterRenderStateModifiersEvent; the other two
     * listeners go on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        // Strip the avatar's equipment and attachments while it is in a form.
        bus.addListener((RegisterRenderStateModifiersEvent event) ->
                event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
                        (entity, state) -> {
                            // The type token targets the base EntityRenderer, so the modifier sees
                            // every entity; these checks narrow it to living entities in a form
                            // whose state is an avatar state.
                            if (entity instanceof LivingEntity living
                                    && EntityFormAbility.active(living) != null
                                    && state instanceof AvatarRenderState avatar) {
                                clear(avatar);
                            }
                        }));

        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent.CanRender event) -> {
                    Entity entity = event.getEntity();
                    // This check also covers living entities whose render state is not an avatar
                    // state, which the modifier above leaves alone.
                    if (entity instanceof LivingEntity living
                            && EntityFormAbility.active(living) != null) {
                        // No name tag for an entity in a form.
                        event.setCanRender(TriState.FALSE);
                    }
                });

        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
                    // No first-person hand while the local player is in a form.
                    LocalPlayer player = Minecraft.getInstance().player;
                    if (player != null && EntityFormAbility.active(player) != null) {
                        event.setCanceled(true);
                    }
                });
    }

    /**
     * Only render state fields for the frame are reset; the entity's own equipment and held stacks
     * are not changed.
     */
    private static void clear(AvatarRenderState avatar) {
        ItemStack none = ItemStack.EMPTY;
        avatar.feetEquipment = avatar.legsEquipment = avatar.chestEquipment =
                avatar.headEquipment = none;
        // Item render states are cleared in place, emptying the head item, anything held on the
        // head and both hands' item models.
        avatar.headItem.clear();
        avatar.wornHeadType = null;
        avatar.heldOnHead.clear();
        avatar.rightHandItemState.clear();
        avatar.leftHandItemState.clear();
        avatar.rightHandItemStack = avatar.leftHandItemStack = none;
        avatar.showCape = false;
        avatar.stingerCount = 0;
        avatar.arrowCount = 0;
        avatar.parrotOnRightShoulder = avatar.parrotOnLeftShoulder = null;
        // Also hide the name tag and the avatar itself.
        avatar.nameTag = null;
        avatar.isInvisible = true;
        avatar.isInvisibleToPlayer = true;
    }
}

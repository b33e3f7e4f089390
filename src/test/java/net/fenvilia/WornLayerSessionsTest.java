/*
 * Tests that a worn item's power makes its pack render layer show, and that the layer's texture
 * identifier ends with the item's colour written as a decimal number. Each test calls loadClient
 * to boot a game and the client, then equips items and calls shown, which runs one tick and
 * extracts the render state. After a recolour, each test extracts again into the same state and
 * reads the LayerState object it already holds. That check passes only if extract updates that
 * object in place.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.fenvilia.client.FenviliaClient;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.ExosuitStand;
import net.fenvilia.power.exosuit.SuitParts;
import net.fenvilia.weapon.Quiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.event.RegisterTextureTransformerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.ClientEntityRenderLayers;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.entity.state.PalladiumRenderStateKeys;
import net.threetag.palladium.client.texture.DynamicTextureManager;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Worn items' powers showing their pack render layers, whose dynamic textures the client names by a colour value. */
class WornLayerSessionsTest {
    /**
     * Set by loadClient, so it is null until a test has called it.
     */
    private ServerPlayer player;
    /**
     * One render state per test instance, reused by every extract so the layer map is read from
     * the same place each time.
     */
    private final AvatarRenderState state = new AvatarRenderState();

    /** A game and its player, and the client's part as the launcher loads it: the mod's kinds, then the packs' layers and dynamic textures. */
    private void loadClient() {
        PowerTestGame.start();
        player = PowerTestGame.player();
        IEventBus modBus = new IEventBus();
        // The client gets this same bus, so the events posted on it below reach the client's
        // registrations.
        new FenviliaClient(modBus, new ModContainer("fenvilia"));
        Minecraft minecraft = Minecraft.getInstance();
        // The texture serializers are captured here, but the texture manager is reloaded only at
        // the end, after the transformer-kinds event has been posted.
        var textureTypes = modBus.post(new RegisterDynamicTextureTypesEvent()).serializers();
        PackRenderLayerManager.INSTANCE.reload(modBus.post(new RegisterRenderLayerTypesEvent()).serializers(), minecraft.getResourceManager());
        modBus.post(new RegisterTextureTransformerTypesEvent());
        DynamicTextureManager.INSTANCE.reload(textureTypes, minecraft.getResourceManager());
    }

    /** The player's state of the layer, after the game's tick hands the worn item's power to the player, as the launcher does each tick. */
    private DefaultPackRenderLayer.LayerState shown(String layer) {
        // Provided powers are updated before the tick, so the tick already sees the worn item's
        // power.
        launcher.game.ProvidedPowers.update(player);
        PowerTestGame.tick(player, 1);
        ClientEntityRenderLayers.extract(player, state);
        // If the player has no layers the default is an empty map, and a missing layer gives null,
        // so the caller's .texture read then throws.
        return (DefaultPackRenderLayer.LayerState) state.getRenderDataOrDefault(PalladiumRenderStateKeys.RENDER_LAYERS, Map.of())
                .get(PackRenderLayerManager.INSTANCE.get(Identifier.parse(layer)));
    }

    @Test
    void theWornQuiversLayerTextureIsNamedByItsDyeElseTheDefaultColour() {
        loadClient();
        var back = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("back").orElseThrow().getStacks();
        ItemStack quiver = new ItemStack(Quiver.ITEM.get());
        back.setStackInSlot(0, quiver);
        var shown = shown("fenvilia:items/quiver");
        // An undyed quiver: curio_dye_color's default.
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0xA6EAFF), shown.texture);

        // A copy, so the undyed stack set in the slot earlier is not changed.
        ItemStack dyed = quiver.copy();
        dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3355AA));
        back.setStackInSlot(0, dyed);
        // Only an extract, with no tick, so the new colour has to be read from the worn stack at
        // extract time. 0x3355AA concatenates as 3364266.
        ClientEntityRenderLayers.extract(player, state);
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0x3355AA), shown.texture);
    }

    @Test
    void theWornSuitsLayerTextureIsNamedByItsChestplatesColour() {
        loadClient();
        List<ItemStack> suit = SuitParts.create(AssemblyDefinitions.PRIMITIVE, "Rusty", List.of(0xAA0000), 0x00FFFF, List.of());
        // Fills the four suit slots in order; index 1 is the chestplate, which the repaint below
        // relies on.
        for (int n = 0; n < 4; n++) player.setItemSlot(ExosuitStand.SLOTS[n], suit.get(n));
        var shown = shown("fenvilia:items/exosuit/primitive");
        // Only the chestplate's colour list names the texture, so 0xAA0000 gives
        // chestplate_11141120.
        assertEquals(Identifier.parse("fenvilia:textures/models/exosuit/primitive/chestplate_" + 0xAA0000), shown.texture);

        // Repainted, the worn chestplate names the new colour.
        suit.get(1).set(SuitParts.DATA.get(), new SuitParts.Data(AssemblyDefinitions.PRIMITIVE, "Rusty", "chestplate", List.of(0x3355AA), 0x00FFFF));
        ClientEntityRenderLayers.extract(player, state);
        assertEquals(Identifier.parse("fenvilia:textures/models/exosuit/primitive/chestplate_" + 0x3355AA), shown.texture);
    }
}

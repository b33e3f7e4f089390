package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.client.FenviliaClient;
import net.fenvilia.power.PowerTestGame;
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

/** The worn quiver's power showing its pack render layer, whose dynamic texture the client names by curio_dye_color. */
class QuiverLayerSessionsTest {
    @Test
    void theWornQuiversLayerTextureIsNamedByItsDyeElseTheDefaultColour() {
        PowerTestGame.start();
        // The client's part, as the launcher loads it: the mod's kinds, then the packs' layers and dynamic textures.
        IEventBus modBus = new IEventBus();
        new FenviliaClient(modBus, new ModContainer("fenvilia"));
        Minecraft minecraft = Minecraft.getInstance();
        var textureTypes = modBus.post(new RegisterDynamicTextureTypesEvent()).serializers();
        PackRenderLayerManager.INSTANCE.reload(modBus.post(new RegisterRenderLayerTypesEvent()).serializers(), minecraft.getResourceManager());
        modBus.post(new RegisterTextureTransformerTypesEvent());
        DynamicTextureManager.INSTANCE.reload(textureTypes, minecraft.getResourceManager());
        var layer = PackRenderLayerManager.INSTANCE.get(Identifier.parse("fenvilia:items/quiver"));

        ServerPlayer player = PowerTestGame.player();
        var back = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("back").orElseThrow().getStacks();
        ItemStack quiver = new ItemStack(Quiver.ITEM.get());
        back.setStackInSlot(0, quiver);
        // The game's tick hands the worn item's power to the player, as the launcher does each tick.
        launcher.game.ProvidedPowers.update(player);
        PowerTestGame.tick(player, 1);
        AvatarRenderState state = new AvatarRenderState();
        ClientEntityRenderLayers.extract(player, state);
        // An undyed quiver: curio_dye_color's default.
        var shown = (DefaultPackRenderLayer.LayerState) state.getRenderDataOrDefault(PalladiumRenderStateKeys.RENDER_LAYERS, java.util.Map.of()).get(layer);
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0xA6EAFF), shown.texture);

        ItemStack dyed = quiver.copy();
        dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3355AA));
        back.setStackInSlot(0, dyed);
        ClientEntityRenderLayers.extract(player, state);
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0x3355AA), shown.texture);
    }
}

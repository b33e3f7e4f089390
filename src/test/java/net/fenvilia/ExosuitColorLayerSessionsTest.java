package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.fenvilia.client.FenviliaClient;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.ExosuitStand;
import net.fenvilia.power.exosuit.SuitParts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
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

/** The worn primitive suit's power showing its chestplate layer, whose dynamic texture the client names by exosuit_color. */
class ExosuitColorLayerSessionsTest {
    @Test
    void theWornSuitsLayerTextureIsNamedByItsChestplatesColour() {
        PowerTestGame.start();
        // The client's part, as the launcher loads it: the mod's kinds, then the packs' layers and dynamic textures.
        IEventBus modBus = new IEventBus();
        new FenviliaClient(modBus, new ModContainer("fenvilia"));
        Minecraft minecraft = Minecraft.getInstance();
        var textureTypes = modBus.post(new RegisterDynamicTextureTypesEvent()).serializers();
        PackRenderLayerManager.INSTANCE.reload(modBus.post(new RegisterRenderLayerTypesEvent()).serializers(), minecraft.getResourceManager());
        modBus.post(new RegisterTextureTransformerTypesEvent());
        DynamicTextureManager.INSTANCE.reload(textureTypes, minecraft.getResourceManager());
        var layer = PackRenderLayerManager.INSTANCE.get(Identifier.parse("fenvilia:items/exosuit/primitive"));

        ServerPlayer player = PowerTestGame.player();
        List<ItemStack> suit = SuitParts.create(AssemblyDefinitions.PRIMITIVE, "Rusty", List.of(0xAA0000), 0x00FFFF, List.of());
        for (int n = 0; n < 4; n++) player.setItemSlot(ExosuitStand.SLOTS[n], suit.get(n));
        launcher.game.ProvidedPowers.update(player);
        PowerTestGame.tick(player, 1);
        AvatarRenderState state = new AvatarRenderState();
        ClientEntityRenderLayers.extract(player, state);
        var shown = (DefaultPackRenderLayer.LayerState) state.getRenderDataOrDefault(PalladiumRenderStateKeys.RENDER_LAYERS, Map.of()).get(layer);
        assertEquals(Identifier.parse("fenvilia:textures/models/exosuit/primitive/chestplate_" + 0xAA0000), shown.texture);

        // Repainted, the worn chestplate names the new colour.
        ItemStack chest = suit.get(1);
        chest.set(SuitParts.DATA.get(), new SuitParts.Data(AssemblyDefinitions.PRIMITIVE, "Rusty", "chestplate", List.of(0x3355AA), 0x00FFFF));
        ClientEntityRenderLayers.extract(player, state);
        assertEquals(Identifier.parse("fenvilia:textures/models/exosuit/primitive/chestplate_" + 0x3355AA), shown.texture);
    }
}

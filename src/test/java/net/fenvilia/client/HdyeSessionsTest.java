package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fenvilia.TestGame;
import net.fenvilia.weapon.Quiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.event.RegisterTextureTransformerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager;
import net.threetag.palladium.client.texture.DynamicTextureManager;
import net.threetag.palladium.logic.context.DataContext;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The client's quiver layer, loaded from the mod's assets as the launcher loads them, reading the worn quiver's dye. */
class HdyeSessionsTest {
    @Test
    void theQuiverLayersTextureIsTintedByTheDyeOfTheQuiverInTheBackSlotElseTheDefault() {
        TestGame.boot();
        IEventBus modBus = new IEventBus();
        new FenviliaClient(modBus, new ModContainer("fenvilia"));
        Minecraft minecraft = Minecraft.getInstance();
        var textureTypes = modBus.post(new RegisterDynamicTextureTypesEvent()).serializers();
        PackRenderLayerManager.INSTANCE.reload(modBus.post(new RegisterRenderLayerTypesEvent()).serializers(), minecraft.getResourceManager());
        modBus.post(new RegisterTextureTransformerTypesEvent());
        DynamicTextureManager.INSTANCE.reload(textureTypes, minecraft.getResourceManager());
        LocalPlayer player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Archer"));
        var layer = (DefaultPackRenderLayer) PackRenderLayerManager.INSTANCE.get(Identifier.parse("fenvilia:items/quiver"));
        var state = layer.createState(DataContext.forEntity(player));
        ItemStack quiver = new ItemStack(Quiver.ITEM.get());
        quiver.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3355AA));
        var back = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("back").orElseThrow().getStacks();

        // No quiver worn: the value's default colour (0xA6EAFF) names the texture.
        state.extractRenderState(layer, DataContext.forEntity(player));
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0xA6EAFF), state.texture);
        // A dyed quiver in the back slot: its dye, as curio_dye_color read it.
        back.setStackInSlot(0, quiver);
        state.extractRenderState(layer, DataContext.forEntity(player));
        assertEquals(Identifier.parse("fenvilia:textures/models/quiver_" + 0x3355AA), state.texture);
    }
}

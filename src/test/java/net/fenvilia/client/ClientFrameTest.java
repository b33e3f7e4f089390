/*
 * Boots the client, registers the mod's HUD layers and entity renderers, and builds a level, a
 * player and renderers. It opens the dismantle screen and renders one frame. Listeners record each
 * HUD layer drawn and each screen whose background is drawn. The assertions then check that every
 * registered layer was drawn in order and that the open screen was rendered.
 */
package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fenvilia.TestGame;
import net.fenvilia.power.dismantle.DismantleMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The single-player client drawing a frame, as the launcher draws one each client tick. */
class ClientFrameTest {
    @Test
    void aFrameDrawsEveryHudLayerAndTheOpenScreenWithoutAnException() {
        TestGame.boot();
        // A fresh mod bus, so only the layers and renderers this client registers are collected.
        IEventBus modBus = new IEventBus();
        new FenviliaClient(modBus, new ModContainer("fenvilia"));
        Minecraft minecraft = Minecraft.getInstance();
        // Posting the registration event returns it, and its collected layers become the GUI's
        // layer list.
        List<Map.Entry<Identifier, net.neoforged.neoforge.client.gui.GuiLayer>> layers = modBus.post(new RegisterGuiLayersEvent()).layers();
        minecraft.gui.setLayers(layers);
        // Renderer providers gathered from the registration event are turned into renderers, and
        // the result is posted back on the mod bus.
        modBus.post(minecraft.getEntityRenderDispatcher().createRenderers(modBus.post(new EntityRenderersEvent.RegisterRenderers()).providers()));
        // The player must be added to the level before the renderers take the level, so the frame
        // has a camera entity to draw from.
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Viewer"));
        minecraft.level.addEntity(minecraft.player);
        minecraft.gameRenderer = new GameRenderer();
        minecraft.gameRenderer.setLevel(minecraft.level);
        minecraft.levelRenderer = new LevelRenderer();
        minecraft.levelRenderer.setLevel(minecraft.level);
        // Opening a real screen makes the frame draw a screen background as well as the HUD.
        Screen screen = new DismantleScreen(new DismantleMenu(1, minecraft.player.getInventory()), minecraft.player.getInventory(), Component.literal("Dismantle"));
        minecraft.setScreen(screen);
        List<Identifier> drawn = new ArrayList<>();
        List<Screen> backgrounds = new ArrayList<>();
        // Each pre-render event records its layer name, so the order of drawing can be compared
        // with the order of registration.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> drawn.add(event.getName()));
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Background event) -> backgrounds.add(event.getScreen()));
        // The finally block clears the screen, player and level even if rendering throws, so later
        // tests do not inherit this client state.
        try {
            minecraft.gameRenderer.render(minecraft.getDeltaTracker(), true);
        } finally {
            minecraft.setScreen(null);
            minecraft.player = null;
            minecraft.level = null;
        }
        assertFalse(layers.isEmpty());
        // Every registered layer is drawn exactly once, in registration order.
        assertEquals(layers.stream().map(Map.Entry::getKey).toList(), drawn);
        // The first background drawn belongs to the screen opened above.
        assertSame(screen, backgrounds.getFirst());
    }
}

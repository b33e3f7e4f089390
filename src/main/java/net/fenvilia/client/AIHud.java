/*
 * Shows the implant assistant's messages and warnings on the HUD. receive sorts incoming events
 * into a warning slot, which lasts 80 ticks, and a message slot, which lasts 180 ticks. tick ages
 * both slots and drops either one when the player, level, visibility or identity no longer matches
 * it. render first lets AIGlitches hide everything. It then draws a fading centred warning and a
 * holographic message panel with a portrait. assistantPanel moves that panel off the exosuit
 * energy panel when they overlap.
 */
package net.fenvilia.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AIPresentation;

public final class AIHud implements GuiLayer {
    public static final int WIDTH = 230;

    // Darkened tint of the given colour with the given alpha
    public static int panelColor(int color, int alpha) {
        // Each channel becomes 8 plus a tenth of the original. With colour 0xFF8040 and alpha 200
        // the result is 0xC821140E.
        int r = 8 + (color >> 16 & 0xff) / 10;
        int g = 8 + (color >> 8 & 0xff) / 10;
        int b = 8 + (color & 0xff) / 10;
        return alpha << 24 | r << 16 | g << 8 | b;
    }

    public static boolean remoteVisible = true;

    private static List<FormattedCharSequence> lines = List.of();
    private static AIPresentation.Event event;
    private static int age;
    private static ClientLevel level;
    private static AIPresentation.Event alert;
    private static int alertAge;
    private static ClientLevel alertLevel;

    private static int messageColor(String line) {
        int severity = AIPresentation.severity(line);
        // Severity 2 or more is red, 1 is orange, anything else a translucent pale grey.
        return severity >= 2 ? 0xFFFF5555 : severity == 1 ? 0xFFFFBA80 : 0xAADBE6EA;
    }

    public static boolean warningActive() { return alert != null && alertAge < 80; }

    public static void receive(AIPresentation.Event incoming) {
        // Non-implant events wipe both slots. Warnings fill only the alert slot and leave any
        // current message in place.
        if (!incoming.implant()) { clear(); return; }
        if (incoming.warning()) {
            alert = incoming; alertAge = 0; alertLevel = Minecraft.getInstance().level; return;
        }
        // Text is wrapped to 116 pixels; render shows at most the first four lines.
        event = incoming; lines = Minecraft.getInstance().font.split(Component.literal(incoming.text()), 116);
        age = 0; level = Minecraft.getInstance().level;
    }

    public static void clear() { alert = null; alertAge = 0; alertLevel = null; event = null; lines = List.of(); level = null; age = 0; }

    public static boolean passiveVisible() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.isAlive()
                && client.player.getData(AIImplant.VIEW).identity().isPresent()
                && AIImplant.clientVisible(client.player) && remoteVisible
                && StaminaHudConfig.AI_VISIBLE.get() && !client.options.hideGui
                && HolographicHud.allowsScreen();
    }
    public static boolean active() { return event != null && age < 180; }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Glitch state is updated first so render sees the same tick's glitch state.
        AIGlitches.tick();
        // Short-circuiting means alertAge only increments while the earlier checks pass; an
        // identity change also drops the alert.
        if (alert != null && (client.player == null || client.level != alertLevel || !client.player.isAlive()
                || ++alertAge >= 80 || !AIImplant.clientVisible(client.player)
                || client.player.getData(AIImplant.VIEW).identity()
                        .filter(alert.identity().id()::equals).isEmpty())) { alert = null; alertLevel = null; }
        if (AIHud.event == null) return;
        // Implant messages also expire when the implant is hidden or the player's identity is no
        // longer the sender.
        if (client.player == null || client.level != level || !client.player.isAlive() || ++age >= 180 || (AIHud.event.implant() && (!AIImplant.clientVisible(client.player)
                || client.player.getData(AIImplant.VIEW).identity().filter(AIHud.event.identity().id()::equals).isEmpty()))) { AIHud.event=null; AIHud.lines=List.of(); AIHud.level=null; age=0; }
    }

    public static AIHudLayout.Panel assistantPanel(GuiGraphicsExtractor g) {
        Minecraft client=Minecraft.getInstance();
        var assistant=AIHudLayout.panel(client.player,"assistant"); if(!ExosuitHud.visible()) return assistant;
        var energy=AIHudLayout.panel(client.player,"energy"); if(!energy.visible()) return assistant;
        int ax=HolographicHud.x(g,assistant,180), ex=HolographicHud.x(g,energy,128);
        // ey is the energy panel's bottom edge, 68 below its top.
        int ay=HolographicHud.y(g,assistant,70), ey=HolographicHud.y(g,energy,68)+68;
        // Overlapping the exosuit energy panel: move the assistant just below it
        if(ax<ex+128&&ax+180>ex&&ay<ey+10&&ay+70>ey-68){int span=Math.max(1,g.guiHeight()-70-16);
            // The new coordinate is per-mille of guiHeight minus 86. At height 240 with ey 100,
            // (100+2)*1000/154 rounds to 662.
            return new AIHudLayout.Panel(assistant.visible(),assistant.x(),Math.clamp(Math.round((ey+10-8)*1000f/span),0,1000));}
        return assistant;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        // A true result hides the whole layer, warnings included.
        if (AIGlitches.render(graphics)) return;
        if (warningActive() && passiveVisible()) {
            // Alpha 160 fades in over 5 ticks and out over the last 20; at alertAge 70 the factor
            // is 0.5, giving alpha 80.
            int fade = (int)(160 * Math.min(1f,Math.min(alertAge/5f,(80-alertAge)/20f)));
            int x=(graphics.guiWidth()-client.font.width(alert.text()))/2, y=(int)(graphics.guiHeight()*.36f);
            graphics.text(client.font, Component.literal(alert.text()), x, y,
                    (fade<<24)|(alert.severity()>=2?0xFF5555:0xFFBA80));
        }
        if (!active() || !AIImplant.clientVisible(client.player) || !remoteVisible
                || !StaminaHudConfig.AI_VISIBLE.get() || client.options.hideGui
                || !HolographicHud.allowsScreen()) return;
        var panel=assistantPanel(graphics); if(!panel.visible()) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int color=event.identity().color();
        int width=180, height=70;
        float anim=HolographicHud.begin(graphics,"personal_assistant",panel,width,height,partial);
        HolographicHud.panel(graphics,width,height,color);
        HolographicHud.text(graphics, event.identity().name(), 62, 7,
                HolographicHud.tint(color, 185));
        for (int i=0;i<Math.min(4,lines.size());i++) {
            graphics.text(client.font, lines.get(i), 62, 21+i*10,
                    event.severity()>=2?0xFFFF5555:event.severity()==1?0xFFFFBA80:messageColor(event.text()));
        }
        HolographicHud.arc(graphics,28,35,24,15,165,HolographicHud.tint(color,80));
        HolographicHud.arc(graphics,28,35,24,195,340,HolographicHud.tint(color,100)); HolographicHud.end(graphics);
        int x=HolographicHud.x(graphics,panel,width),y=HolographicHud.y(graphics,panel,height);
        // Fades in over 8 ticks and out over the last 16, capped at 0.6 and scaled by the panel's
        // opening animation.
        float fade=0.6f*Math.min(1f,Math.min(age/8f,(180-age)/16f))*anim;
        // The portrait is only submitted once the panel is over 85% open. It fills a box about 54
        // by 66 at the panel's left, at scale 48.
        if(anim>.85f) graphics.submitPictureInPictureRenderState(new AIHolograms.Portrait(
                event.identity(),client.level.getGameTime()+partial,fade,
                x+(event.identity().appearance()==AIIdentity.Appearance.ABSTRACT?1:2),y+2,
                x+(event.identity().appearance()==AIIdentity.Appearance.ABSTRACT?55:56),y+68,48,null));
    }
}

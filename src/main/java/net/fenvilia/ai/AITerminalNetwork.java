/*
 * Carries AI access and terminal settings between client and server. The client sends an Action
 * naming its open menu, the chip's identity, an operation code and its arguments. The server
 * checks that the menu is still open, that the player owns the managed chip and that the identity
 * still matches. It then runs the operation and answers with a Reply holding a status message and
 * the current member list. Replies reach the client through the replaceable receiver callback.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;

public final class AITerminalNetwork {
    /**
     * Operation 1 grants and 2 revokes access for target, 3 resizes the workspace to width, height
     * and depth, 4 toggles the remote link, and 0 only asks for the member list.
     */
    public record Action(int menu, String identity, int operation, String target, int width, int height, int depth) implements CustomPacketPayload {
        public static final Type<Action> TYPE=new Type<>(Identifier.parse("fenvilia:ai_terminal_action"));
        /**
         * The 36-character cap fits a UUID in text form; target is capped at 64.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,Action> CODEC=StreamCodec.of((b,v)->{b.writeVarInt(v.menu);b.writeUtf(v.identity,36);b.writeVarInt(v.operation);b.writeUtf(v.target,64);b.writeVarInt(v.width);b.writeVarInt(v.height);b.writeVarInt(v.depth);},b->new Action(b.readVarInt(),b.readUtf(36),b.readVarInt(),b.readUtf(64),b.readVarInt(),b.readVarInt(),b.readVarInt()));
        @Override public Type<Action> type(){return TYPE;}
    }
    public record Reply(int menu,String status,List<AIAccess.Member> members) implements CustomPacketPayload {
        public static final Type<Reply> TYPE=new Type<>(Identifier.parse("fenvilia:ai_access_reply"));
        /**
         * Decoding rejects member counts outside 0 to 128 before reading, so a bad count cannot
         * force a huge list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,Reply> CODEC=StreamCodec.of((b,v)->{b.writeVarInt(v.menu);b.writeUtf(v.status,192);b.writeVarInt(v.members.size());for(var m:v.members){b.writeUtf(m.uuid(),36);b.writeUtf(m.name(),16);}},b->{int menu=b.readVarInt();String status=b.readUtf(192);int n=b.readVarInt();if(n<0||n>128)throw new IllegalArgumentException("Invalid AI access size");var list=new ArrayList<AIAccess.Member>();for(int i=0;i<n;i++)list.add(new AIAccess.Member(b.readUtf(36),b.readUtf(16)));return new Reply(menu,status,List.copyOf(list));});
        @Override public Type<Reply> type(){return TYPE;}
    }
    /**
     * Starts as a no-op; client code replaces it to show replies.
     */
    public static Consumer<Reply> receiver=r->{};
    /**
     * Protocol version "1". The server answers each action on the same connection; the reply
     * handler only forwards to receiver.
     */
    public static void register(IEventBus bus){bus.addListener((RegisterPayloadHandlersEvent e)->{var r=e.registrar("1");r.playToServer(Action.TYPE,Action.CODEC,(p,c)->{if(c.player() instanceof ServerPlayer s)c.reply(handle(s,p));});r.playToClient(Reply.TYPE,Reply.CODEC,(p,c)->receiver.accept(p));});}
    /**
     * A chip counts as managed only through a still-valid TerminalMenu or DevelopmentMenu, and no
     * chip is available while the player's items are blocked, the player is frozen or the player's
     * devices are blocked.
     */
    public static ItemStack managedChip(ServerPlayer p){if(StasisControl.itemsBlocked(p)||p.hasEffect(SerumEffects.FROZEN)||ElectromagneticPulse.blocksDevices(p))return ItemStack.EMPTY;if(p.containerMenu instanceof TerminalMenu m&&m.stillValid(p))return m.chip();if(p.containerMenu instanceof DevelopmentMenu m&&m.stillValid(p))return m.source.getItem(0);return ItemStack.EMPTY;}
    /**
     * The checks run in order: open menu, then ownership, then identity, so a stale screen gets a
     * reopen message before anything changes. For operation 3, an IllegalArgumentException from
     * the new AIWorkspace becomes the status text. Operation 0 returns an empty status with the
     * members.
     */
    public static Reply handle(ServerPlayer p,Action a){if(p.containerMenu.containerId!=a.menu)return new Reply(a.menu,"Menu is no longer available.",List.of());ItemStack chip=managedChip(p);if(!AIComponents.ownedBy(chip,p.getUUID()))return new Reply(a.menu,"Only the owner can change access.",List.of());if(!chip.get(AIComponents.IDENTITY.get()).id().toString().equals(a.identity))return new Reply(a.menu,"AI changed. Reopen access settings.",List.of());String status=switch(a.operation){case 1->AIAccess.grant(p.level(),chip,p.getUUID(),a.target);case 2->AIAccess.revoke(p.level(),chip,p.getUUID(),a.target);case 3->{try{yield p.containerMenu instanceof TerminalMenu m&&m.terminal.configure(p,new AIWorkspace(a.width,a.height,a.depth))?"Workspace updated.":"Workspace update denied.";}catch(IllegalArgumentException x){yield x.getMessage();}}case 4->p.containerMenu instanceof TerminalMenu m?AIRemote.toggle(p,m.terminal):"Unknown action."; default->a.operation==0?"":"Unknown action.";};return new Reply(a.menu,status,AIAccess.members(p.level(),chip));}
    private AITerminalNetwork(){}
}

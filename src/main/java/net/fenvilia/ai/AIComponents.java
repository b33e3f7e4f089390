package net.fenvilia.ai;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AIComponents {
    /**
     * All components live under the fenvilia namespace; both persistence and network sync use the
     * same codec, so the saved and synced forms stay alike.
     */
    private static final DeferredRegister.DataComponents TYPES=DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,"fenvilia");
    public static final DeferredHolder<DataComponentType<?>,DataComponentType<AIIdentity>> IDENTITY=TYPES.registerComponentType("ai_identity",b->b.persistent(AIIdentity.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(AIIdentity.CODEC)));
    public static final DeferredHolder<DataComponentType<?>,DataComponentType<UUID>> OWNER=TYPES.registerComponentType("ai_owner",b->b.persistent(UUIDUtil.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(UUIDUtil.CODEC)));
    public static final DeferredHolder<DataComponentType<?>,DataComponentType<AIRemote.Link>> REMOTE=TYPES.registerComponentType("ai_remote_terminal",b->b.persistent(AIRemote.Link.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(AIRemote.Link.CODEC)));
    /**
     * A stack counts as owned only when it is the fenvilia:ai_chip item, has an identity and its
     * owner equals the player. A stack with no owner fails because equals on null is false.
     */
    public static boolean ownedBy(ItemStack chip,UUID player){return chip.is(BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:ai_chip")))&&chip.has(IDENTITY.get())&&player.equals(chip.get(OWNER.get()));}
    /**
     * Central registration entry point. Component types are registered first so that the listeners
     * and systems registered afterwards can refer to IDENTITY, OWNER and REMOTE.
     */
    public static void register(IEventBus bus){TYPES.register(bus);AIHudLayout.register(bus);AIMachines.register();AIRemote.register(bus);AIImplant.register(bus);DevelopmentMenu.register(bus);AINetwork.register(bus);AIPresentation.register(bus);AIAwareness.register(bus);AIExplorer.register(bus);DevelopmentCosts.register();AITerminal.register(bus);AIInventoryCrafting.register();}
    private AIComponents(){}
}

/*
 * Registers the shocked mob effect and a saved, client-synced shock_style attachment, and manages
 * the attachment's lifetime. The mod must pass its event bus to register before the deferred
 * registers fire. apply adds the effect on the server and stores the chosen style. The Remove and
 * Expired listeners delete that style once the effect ends, so the attachment only holds a value
 * while an entity is shocked.
 */
package net.fenvilia.weapon;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ShockService {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(
            Registries.MOB_EFFECT,
            "fenvilia"
    );
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * With no stored data this default has no aura and a cyan burst, unlike ShockStyle.DEFAULT,
     * which also has a cyan aura. It is saved under the key "style" and synced with the same
     * codec.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ShockStyle>> STYLE =
            DATA.register("shock_style", () -> AttachmentType.builder(() -> new ShockStyle(Optional.empty(), ShockStyle.CYAN))
                    .serialize(ShockStyle.CODEC.fieldOf("style"))
                    .sync(ByteBufCodecs.fromCodec(ShockStyle.CODEC))
                    .build()
            );

    /**
     * A movement speed change of -0.75 with ADD_MULTIPLIED_TOTAL scales final speed by 0.25, so
     * 0.1 becomes 0.025. Attack damage drops by a flat 3.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SHOCKED = EFFECTS.register("shocked", () -> new MobEffect(
            MobEffectCategory.HARMFUL,
            0x48CAE4
    ) {}
            .addAttributeModifier(
                    Attributes.MOVEMENT_SPEED,
                    Identifier.parse("fenvilia:shocked_speed"),
                    -0.75,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            )
            .addAttributeModifier(
                    Attributes.ATTACK_DAMAGE,
                    Identifier.parse("fenvilia:shocked_strength"),
                    -3.0,
                    AttributeModifier.Operation.ADD_VALUE
            )
    );

    private ShockService() {
    }

    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
        DATA.register(bus);
        // enqueueWork runs after registries are filled, so optional attributes can be looked up. A
        // value of -1.0 with ADD_MULTIPLIED_TOTAL multiplies speed by zero. For
        // "palladium:flight_speed" the modifier id becomes "fenvilia:shocked_flight_speed".
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // Palladium's flight attributes only exist when that mod is loaded
            for (String id : List.of("palladium:flight_speed", "palladium:levitation_speed")) {
                BuiltInRegistries.ATTRIBUTE.get(Identifier.parse(id)).ifPresent(attribute ->
                        SHOCKED.get().addAttributeModifier(
                                attribute,
                                Identifier.parse("fenvilia:shocked_" + Identifier.parse(id).getPath()),
                                -1.0,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                        )
                );
            }
        }));
        // Covers early removal of the effect before it times out. The listener only acts on the
        // server and skips canceled events, because a canceled removal keeps the effect.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Remove event) -> {
            if (!event.isCanceled() && event.getEffect().is(SHOCKED.getKey()) && !event.getEntity().level().isClientSide()) {
                event.getEntity().removeData(STYLE);
            }
        });
        // Covers the effect running out. The instance is null-checked before is() is called on it.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Expired event) -> {
            if (!event.isCanceled()
                    && event.getEffectInstance() != null
                    && event.getEffectInstance().is(SHOCKED)
                    && !event.getEntity().level().isClientSide()) {
                event.getEntity().removeData(STYLE);
            }
        });
    }

    /**
     * Returns false without adding anything on the client or for a non-positive duration. The
     * instance has amplifier 0, no ambient flag, hidden particles and a visible icon.
     */
    public static boolean apply(LivingEntity target, Entity source, int duration, ShockStyle style) {
        if (target.level().isClientSide() || duration <= 0) {
            return false;
        }
        boolean applied = target.addEffect(new MobEffectInstance(
                SHOCKED,
                duration,
                0,
                false,
                false,
                true
        ), source);
        // The style is written only when the effect was accepted and the stored style differs by
        // record equality. hasData is checked first so a missing attachment is set instead of
        // compared with its default.
        if (applied && (!target.hasData(STYLE) || !target.getData(STYLE).equals(style))) {
            target.setData(STYLE, style);
        }
        return applied;
    }
}

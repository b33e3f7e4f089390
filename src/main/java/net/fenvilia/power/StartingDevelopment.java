/*
 * Registers a player-category game rule for the starting development percentage. It also fills in
 * the four development attachments on entities that lack them.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.entity.Human;

/** Development start game rule and initialization of missing development attachments. */
public final class StartingDevelopment {
    private static final DeferredRegister<GameRule<?>> RULES = DeferredRegister.create(Registries.GAME_RULE, "fenvilia");
    /**
     * Allowed range is 0 to 100 with a default of 20, and the integer view rounds the float.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> DEVELOPMENT_START = RULES.register("development_start", () -> new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.valueOf("FENVILIA_FLOAT"), FloatArgumentType.floatArg(0.0f, 100.0f), (visitor, rule) -> { }, Codec.floatRange(0.0f, 100.0f), value -> Math.round(value), 20.0f, FeatureFlagSet.of()));
    private static final List<Identifier> DEVELOPMENT = List.of(Identifier.parse("fenvilia:defense/development"),
            Identifier.parse("fenvilia:offense/development"), Identifier.parse("fenvilia:agility/development"),
            Identifier.parse("fenvilia:speed/development"));

    private StartingDevelopment() { }
    /**
     * Attaches the deferred rule register to the given bus.
     */
    public static void register(IEventBus bus) { RULES.register(bus); }

    /**
     * Runs only on the server. Players get the rule divided by 100, so the default gives 0.2,
     * Human entities use their own development value, and all other entities get 1.0. Attachments
     * that already have data keep it. A development attachment missing from the registry throws.
     */
    @SuppressWarnings("unchecked")
    public static void initializeMissing(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        var value = entity instanceof Player ? level.getGameRules().get(DEVELOPMENT_START.get()) / 100.0f
                : entity instanceof Human human ? human.development() : 1.0f;
        for (var id : DEVELOPMENT) {
            var type = (AttachmentType<Float>) NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
            if (type == null) throw new IllegalStateException("Missing development attachment " + id);
            if (!entity.hasData(type)) entity.setData(type, value);
        }
    }
}

package net.fenvilia.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;

/** Test support for the power packages: reads power data and gives abilities to entities of the shared {@link TestGame}. */
public final class PowerTestGame {
    private PowerTestGame() {
    }

    /** Boots the mod through the shared fixture. */
    public static void start() {
        TestGame.boot();
    }

    /**
     * Boots the mod with Palladium's part of the data, as the launcher loads it: its own serializers,
     * the addon-pack attachment types and the power registry from {@code data/<ns>/palladium/power}.
     */
    public static void data() {
        start();
    }

    /** Reads {@code json} with {@code codec} once the mod is booted, failing on an error. */
    public static <T> T decode(Codec<T> codec, String json) {
        // Boots first so a codec that dispatches on a registered "type" id can resolve it.
        start();
        // getOrThrow raises on any decoding error, so a caller never receives a partial value.
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /** Whether {@code codec} refuses {@code json}. */
    public static boolean refuses(Codec<?> codec, String json) {
        start();
        // Reports the error result without throwing, for input the codec rejects through its
        // result.
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).isError();
    }

    /** A fresh player in the overworld of a fresh server. */
    public static ServerPlayer player() {
        return TestGame.player(TestGame.server(), "P", new ArrayList<>());
    }

    /** Gives the entity a power "test:&lt;key&gt;" made of the ability read from {@code json}. */
    public static PowerInstance grant(LivingEntity entity, String key, String json) {
        // The key doubles as the power's path. For example, grant(e, "draw", json) creates
        // test:draw with one ability stored under "draw".
        return grant(entity, Identifier.fromNamespaceAndPath("test", key), key, json);
    }

    /** Gives the entity the power {@code id} made of one ability, under {@code key}, read from {@code json}. */
    public static PowerInstance grant(LivingEntity entity, Identifier id, String key, String json) {
        Ability ability = decode(Ability.CODEC, json);
        // One map backs both the Power and the instance, so the instance holds exactly the power's
        // abilities, in insertion order.
        Map<String, Ability> abilities = new LinkedHashMap<>();
        abilities.put(key, ability);
        // Holder.direct keeps the power out of the registry. It reaches the entity only through
        // its handler.
        PowerInstance instance = new PowerInstance(entity, id, Holder.direct(new Power(abilities)), abilities);
        PowerUtil.getPowerHandler(entity).addPowerInstance(instance);
        return instance;
    }

    /** Runs {@code ticks} ability ticks of every power the entity holds, as Palladium does each game tick. */
    public static void tick(LivingEntity entity, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Advancing tickCount alongside the handler lets abilities that read the entity's age
            // see time pass.
            entity.tickCount++;
            PowerUtil.getPowerHandler(entity).tick();
        }
    }
}

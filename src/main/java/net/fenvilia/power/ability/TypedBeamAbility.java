/*
 * Reuses Palladium's native beam ability under the mod's own serializer IDs, with one change in
 * behaviour. On the server, block hits become misses while block destruction is off for that
 * level. Decoding goes through the native beam codec and rewraps the result via the private
 * copying constructor. A legacy codec inserts a default laser damage type before taking the same
 * path. LegacySerializer differs from Serializer only in using that legacy codec.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.LinkedHashMap;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.BeamAbility;

/**
 * Wraps Palladium's native beam so that it registers under a Fenvilia ID and can turn block hits
 * into misses.
 */
public final class TypedBeamAbility extends BeamAbility {
    /**
     * Decodes with the native codec and wraps the result in this class. Encoding needs no
     * conversion because every TypedBeamAbility is already a BeamAbility.
     */
    public static final MapCodec<BeamAbility> CODEC = BeamAbility.CODEC.xmap(
            beam -> (BeamAbility) new TypedBeamAbility(beam),
            beam -> beam);
    // Entries without a damage_type default to laser damage
    private static final MapCodec<BeamAbility> LEGACY_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<BeamAbility> decode(DynamicOps<T> ops, MapLike<T> input) {
            // A definition that already names a damage type goes to the main codec unchanged.
            if (input.get("damage_type") != null) return CODEC.decode(ops, input);
            // Copies the entries into an insertion-ordered map and adds the default damage type.
            // It then rebuilds a MapLike through the same ops, so the main codec sees an ordinary
            // input.
            LinkedHashMap<T, T> values = new LinkedHashMap<>();
            input.entries().forEach(p -> values.put(p.getFirst(), p.getSecond()));
            values.put(ops.createString("damage_type"), ops.createString("fenvilia:laser"));
            return ops.getMap(ops.createMap(values)).flatMap(map -> CODEC.decode(ops, map));
        }

        // Encoding and key listing delegate to the main codec, so a legacy entry is written back
        // with its damage_type field present.
        @Override public <T> RecordBuilder<T> encode(BeamAbility input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return CODEC.encode(input, ops, prefix);
        }

        @Override public <T> Stream<T> keys(DynamicOps<T> ops) {
            return CODEC.keys(ops);
        }
    };

    /**
     * Takes the decoded beam's id, impact, properties, state manager and energy bar usages, so the
     * wrapper acts as that beam apart from the overridden methods.
     */
    private TypedBeamAbility(BeamAbility nativeBeam) {
        super(nativeBeam.beamId, nativeBeam.impact, nativeBeam.getProperties(),
                nativeBeam.getStateManager(), nativeBeam.getEnergyBarUsages());
    }

    @Override
    public AbilitySerializer<BeamAbility> getSerializer() {
        return FenviliaAbilities.TYPED_BEAM.get();
    }

    @Override
    public HitResult updateTargetPos(LivingEntity entity, AbilityInstance<?> instance, float partialTick) {
        HitResult hit = super.updateTargetPos(entity, instance, partialTick);
        // Block hits count as misses while block destruction is disabled
        if (entity.level() instanceof ServerLevel level && hit instanceof BlockHitResult
                && !BlockDestruction.enabled(level)) {
            // The replacement keeps the hit location but reports MISS, so code that branches on
            // the hit type treats the beam as striking nothing.
            return new HitResult(hit.getLocation()) {
                @Override public Type getType() { return Type.MISS; }
            };
        }
        return hit;
    }

    public static class Serializer extends FenviliaAbilitySerializer<BeamAbility> {
        @Override public MapCodec<BeamAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BeamAbility> builder, HolderLookup.Provider provider) {
            // Reuses the native serializer's field documentation, then replaces the description.
            new BeamAbility.Serializer().addDocumentation(builder, provider);
            builder.setDescription("Compatibility ID for the native Palladium beam codec, including dynamic damage/range and damage_type. "
                    + "Native damage runs once. Fenvilia's world-destruction gate is preserved.");
        }
    }

    public static final class LegacySerializer extends Serializer {
        /**
         * Only the codec differs, so this ID also accepts entries without damage_type.
         */
        @Override public MapCodec<BeamAbility> codec() { return LEGACY_CODEC; }
    }
}

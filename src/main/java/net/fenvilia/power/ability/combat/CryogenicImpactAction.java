/*
 * Runs when a cryogenic projectile created by CryogenicAbility.firstTick hits something. execute
 * chooses an impact point: the hit living entity's bounding-box centre, otherwise the hit block's
 * centre, otherwise any context entity's position. impactAt then finds the caster from the stored
 * UUID in the same level. For blast it freezes around a hit entity or builds ice at a hit block,
 * and for every mode it plays particles and a sound. Owner, mode, size, permanence and freeze
 * duration are all fixed when the action is encoded.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public final class CryogenicImpactAction extends Action {
    /**
     * Every field is required with no default, because the ability writes all five when it fires.
     */
    public static final MapCodec<CryogenicImpactAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.fieldOf("owner").forGetter(a -> a.owner), Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
        Codec.intRange(1, 15).fieldOf("size").forGetter(a -> a.size), Codec.BOOL.fieldOf("permanent").forGetter(a -> a.permanent),
        Codec.intRange(1, 12000).fieldOf("freeze_ticks").forGetter(a -> a.freezeTicks)
    ).apply(i, CryogenicImpactAction::new));
    private final String owner;
    private final String mode;
    private final int size;
    private final int freezeTicks;
    private final boolean permanent;

    public CryogenicImpactAction(String owner, String mode, int size, boolean permanent, int freezeTicks) {
        this.owner = owner;
        this.mode = mode;
        this.size = size;
        this.permanent = permanent;
        this.freezeTicks = freezeTicks;
    }

    @Override public ActionSerializer<?> getSerializer() { return FenviliaAbilities.CRYOGENIC_IMPACT.get(); }
    @Override
    public boolean execute(DataContext context) {
        // Client-side contexts do nothing and report failure.
        if (!(context.getLevel() instanceof ServerLevel level)) return false;
        LivingEntity target = context.getLivingEntity();
        Vec3 at = target != null ? target.getBoundingBox().getCenter()
            : context.getBlockPos() != null ? Vec3.atCenterOf(context.getBlockPos())
            : context.getEntity() != null ? context.getEntity().position() : null;
        // With no living entity, block or entity in the context there is no point to hit, so the
        // action fails.
        if (at == null) return false;
        return impactAt(level, at, target);
    }

    /**
     * Only blast impacts freeze water.
     */
    public boolean freezesWater() { return mode.equals("blast"); }

    /**
     * The owner string is parsed with UUID.fromString, which throws on a malformed value; if the
     * caster is not a loaded living entity in this level, nothing happens and false is returned,
     * so an impact after the caster leaves has no effect.
     */
    public boolean impactAt(ServerLevel level, Vec3 at, LivingEntity target) {
        Entity source = level.getEntity(UUID.fromString(owner));
        if (!(source instanceof LivingEntity caster)) return false;
        if (mode.equals("blast")) {
            // A hit entity is frozen in a radius of 3 around its centre; a block hit builds blast
            // ice aimed with the caster's look direction at impact time, not at firing.
            if (target != null) CryokinesisService.freeze(level, caster, at, 3, freezeTicks);
            else CryokinesisService.generate(caster, at, caster.getLookAngle(), mode, size, permanent, freezeTicks);
        }
        // Falls back to snowflake particles if the custom particle is not a simple particle type.
        level.sendParticles(BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:glowing_light_blue")) instanceof SimpleParticleType particle
            ? particle : ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 3, 0, 0, 0, .1);
        // Icicles play glass breaking at full volume; other modes play the custom frozen sound at
        // 0.2.
        level.playSound(null, at.x, at.y, at.z, mode.equals("icicle") ? SoundEvents.GLASS_BREAK
            : BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:frozen")), SoundSource.PLAYERS, mode.equals("icicle") ? 1f : .2f, 1f);
        return true;
    }

    /**
     * Serializer that supplies CODEC and describes the five snapshotted fields.
     */
    public static final class Serializer extends ActionSerializer<CryogenicImpactAction> {
        @Override public MapCodec<CryogenicImpactAction> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Action, CryogenicImpactAction> builder, HolderLookup.Provider provider) {
            builder.add("owner", SettingType.simple("String"), "Owner attribution for the action.");
            builder.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            builder.add("size", SettingType.simple("Integer"), "Size of the cryogenic impact.");
            builder.add("permanent", SettingType.simple("Boolean"), "Keep the affected terrain change permanently.");
            builder.add("freeze_ticks", SettingType.simple("Integer"), "Frozen effect duration in ticks.");
            builder.setName("Cryogenic Impact (fenvilia:cryogenic_impact)");
            builder.setDescription("Native projectile impact with snapshotted owner and ice permanence. Generated by fenvilia:cryogenic.");
        }
    }
}

/*
 * Breaks the block the user is looking at, within range, on each enabled server tick while
 * destruction is enabled in that level. The user's attack damage is passed as the destruction
 * strength. The static destroy overloads let other code use the same strength rule and the shared
 * policy.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ClawDestructionAbility extends Ability {
    /**
     * A single policy instance is shared by every destroy call, including external callers.
     */
    private static final DestructionPolicy POLICY=new DestructionPolicy(false,true,1);
    /**
     * Range may be 0 to 128 blocks and defaults to 4.
     */
    public static final MapCodec<ClawDestructionAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.doubleRange(0,128).optionalFieldOf("range",4.).forGetter(a->a.range),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,ClawDestructionAbility::new));
    private final double range;
    public ClawDestructionAbility(double range,AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage> e){super(p,s,e);this.range=range;}
    public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.CLAW_DESTRUCTION.get();}
    /**
     * A multiplier of 1 passes the attack damage unchanged.
     */
    public static boolean destroy(ServerLevel l,BlockPos p,LivingEntity user){return destroy(l,p,user,1F);}
    /**
     * A NaN, infinite or negative multiplier returns false without touching the world. Otherwise
     * the strength is attack damage times the multiplier: attack damage 6 with multiplier 0.5
     * gives 3.
     */
    public static boolean destroy(ServerLevel l,BlockPos p,LivingEntity user,float hardnessMultiplier){if(!Float.isFinite(hardnessMultiplier)||hardnessMultiplier<0)return false;return BlockDestruction.destroy(l,user,p,(float)user.getAttributeValue(Attributes.ATTACK_DAMAGE)*hardnessMultiplier,POLICY);}
    /**
     * Only a block hit counts: a miss result or any other hit type does nothing. The method
     * returns true whether or not a block was destroyed.
     */
    @Override public boolean tick(LivingEntity e,AbilityInstance<?> i,boolean enabled){if(enabled&&e.level() instanceof ServerLevel l&&BlockDestruction.enabled(l)&&Targeting.hit(e,range) instanceof BlockHitResult b&&b.getType()==HitResult.Type.BLOCK)destroy(l,b.getBlockPos(),e);return true;}
    /**
     * Documents the range setting and describes the hardness-versus-attack-damage rule for
     * generated docs.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ClawDestructionAbility>{public MapCodec<ClawDestructionAbility> codec(){return CODEC;}public void addDocumentation(CodecDocumentationBuilder<Ability,ClawDestructionAbility> b,HolderLookup.Provider p){b.addOptional("range",SettingType.simple("Number"),"Maximum targeting distance in blocks.");b.setDescription("Destroys one targeted block when its hardness does not exceed actual attack damage. Uses shared destruction protections.");}}
}

/*
 * Predicts the path a shot from the shooter's current weapon would take, for a trajectory preview.
 * CODEC decodes the settings: which weapon kinds apply (guns, bows, throwables), the maximum range
 * and the preview colours, which the constructor requires to be #RRGGBB. predict(shooter) asks
 * WeaponService for ballistics that match the look direction and the enabled kinds, then starts
 * the simulation just below eye height. The three-argument predict steps the shot tick by tick and
 * returns the path points, whether an entity was hit, and the block hit if there was one. Width,
 * colour, offset and block-name settings are only stored here.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ProjectileTrajectoryAbility extends Ability {
    /**
     * Ranges are enforced when decoding: range 1 to 1024 blocks, width 0.005 to 0.2, and
     * first_person_offset 0 to 2. Colour strings are checked later by the constructor.
     */
    public static final MapCodec<ProjectileTrajectoryAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(1, 1024).optionalFieldOf("range", 128D).forGetter(a -> a.range),
            Codec.floatRange(0.005F, 0.2F).optionalFieldOf("width", 0.025F).forGetter(a -> a.width),
            Codec.STRING.optionalFieldOf("color", "#70dfff").forGetter(a -> a.color),
            Codec.STRING.optionalFieldOf("hit_color", "#65ff65").forGetter(a -> a.hitColor),
            Codec.BOOL.optionalFieldOf("guns", true).forGetter(a -> a.guns),
            Codec.BOOL.optionalFieldOf("bows", true).forGetter(a -> a.bows),
            Codec.BOOL.optionalFieldOf("throwables", false).forGetter(a -> a.throwables),
            Codec.doubleRange(0, 2).optionalFieldOf("first_person_offset", 0.6D).forGetter(a -> a.offset),
            Codec.STRING.optionalFieldOf("marker_color", "#ff3030").forGetter(a -> a.markerColor),
            Codec.BOOL.optionalFieldOf("show_block_name", false).forGetter(a -> a.showBlockName),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()
    ).apply(i, (range,width,color,hit,guns,bows,throwables,offset,marker,showBlockName,p,s,e) ->
            new ProjectileTrajectoryAbility(range,width,color,hit,guns,bows,throwables,offset,marker,showBlockName,p,s,e)));
    public final double range; public final float width; public final String color; public final String hitColor; public final String markerColor;
    public final boolean guns, bows, throwables, showBlockName; public final double offset;

    /**
     * The shorter constructors fill the omitted settings with the codec defaults: guns and bows
     * on, throwables off, offset 0.6, marker #ff3030 and no block name.
     */
    public ProjectileTrajectoryAbility(double range, float width, String color, String hit,
                                      AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range,width,color,hit,true,true,false,0.6D,"#ff3030",false,p,s,e);
    }
    public ProjectileTrajectoryAbility(double range, float width, String color, String hit,
                                      boolean guns, boolean bows, boolean throwables, double offset, String markerColor,
                                      AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range,width,color,hit,guns,bows,throwables,offset,markerColor,false,p,s,e);
    }
    public ProjectileTrajectoryAbility(double range, float width, String color, String hit,
                                       boolean guns, boolean bows, boolean throwables, double offset, String markerColor,
                                       boolean showBlockName, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p,s,e); this.range=range; this.width=width; this.color=color; this.hitColor=hit;
        this.guns=guns; this.bows=bows; this.throwables=throwables; this.offset=offset;
        this.markerColor=markerColor; this.showBlockName=showBlockName;
        // Each colour must be exactly '#' followed by six hex digits, so values such as '#FFF' or
        // 'red' throw and the ability is not built.
        if (!color.matches("#[0-9a-fA-F]{6}") || !hit.matches("#[0-9a-fA-F]{6}") || !markerColor.matches("#[0-9a-fA-F]{6}"))
            throw new IllegalArgumentException("Trajectory colors must be #RRGGBB");
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.PROJECTILE_TRAJECTORY.get(); }
    /**
     * points starts at the origin and ends at the impact point or the last simulated position.
     * blockHit is null unless the path ended on a block, and entityHit and blockHit are never set
     * together.
     */
    public record Prediction(List<Vec3> points, boolean entityHit, BlockHitResult blockHit) {
        public Prediction(List<Vec3> points, boolean entityHit) { this(points, entityHit, null); }
    }

    public Prediction predict(LivingEntity shooter) {
        Optional<WeaponService.Ballistics> found = WeaponService.ballistics(shooter, shooter.getLookAngle(), guns, bows, throwables);
        // A shooter with no matching weapon gets an empty path, not null.
        if (found.isEmpty()) return new Prediction(List.of(), false);
        return predict(shooter, found.get());
    }

    public Prediction predict(LivingEntity shooter, WeaponService.Ballistics settings) {
        // The default origin is 0.1 blocks below eye height.
        return predict(shooter, settings, shooter.getEyePosition().add(0,-0.1,0));
    }

    /**
     * Steps the shot tick by tick from the origin until it hits an entity or block,
     * runs out of range or lifetime, or reaches an unloaded chunk.
     */
    public Prediction predict(LivingEntity shooter, WeaponService.Ballistics settings, Vec3 origin) {
        Level level = shooter.level(); Vec3 position = origin; Vec3 velocity = settings.velocity();
        ArrayList<Vec3> points = new ArrayList<>(); points.add(position); double travelled=0;
        // Lifetime is capped at 1200 ticks. The loop also stops once travelled reaches range or
        // the current position's chunk is not loaded, so prediction never loads chunks.
        int maxTicks = Math.min(settings.lifetime(),1200);
        for (int tick=0; tick<maxTicks && travelled<range && level.hasChunkAt(BlockPos.containing(position)); tick++) {
            // In water the weapon's own drag applies; everywhere else the drag is a fixed 0.99.
            double drag = level.getFluidState(BlockPos.containing(position)).is(FluidTags.WATER) ? settings.waterDrag() : 0.99;
            // Throwables get gravity and drag before this tick's move. Other projectiles get drag
            // and then gravity after the move, further down.
            if (settings.throwable()) velocity = velocity.add(0,-settings.gravity(),0).scale(drag);
            // The step is the full velocity unless that would overshoot the remaining range, in
            // which case it is scaled down. For example, with range 128, travelled 120 and speed
            // 10 the factor is 0.8, giving an 8-block step that ends exactly at range. The 0.0001
            // floor avoids dividing by zero when the velocity is zero.
            Vec3 next = position.add(velocity.scale(Math.min(1.0, (range-travelled)/Math.max(.0001,velocity.length()))));
            // Clips against block collision shapes and ignores fluids. A hit shortens the segment,
            // so entities behind the block are not considered.
            BlockHitResult block = level.clip(new ClipContext(position,next,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,shooter));
            if (block.getType()!=HitResult.Type.MISS) next=block.getLocation();
            // nearest starts at the segment length squared, so only entity hits no farther away
            // than the segment end count. With <=, a tie goes to the later candidate.
            LivingEntity hitEntity=null; Vec3 hitPoint=null; double nearest=position.distanceToSqr(next);
            // The search box spans the segment and is inflated by 0.3. Each candidate's own box is
            // then grown by the ballistics radius and clipped against the segment.
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(position,next).inflate(.3), e -> e!=shooter&&e.isAlive()&&!e.isSpectator()&&e.isPickable())) {
                Optional<Vec3> hit=candidate.getBoundingBox().inflate(settings.radius()).clip(position,next);
                if (hit.isPresent()&&hit.get().distanceToSqr(position)<=nearest) { nearest=hit.get().distanceToSqr(position); hitEntity=candidate; hitPoint=hit.get(); }
            }
            // An entity hit ends the path at its entry point. Any block hit lies at or beyond that
            // point, because the segment was already cut at the block.
            if (hitEntity != null) { points.add(hitPoint); return new Prediction(List.copyOf(points), true); }
            points.add(next); travelled += next.distanceTo(position); position=next;
            // The block impact point has just been added, so the path ends on it.
            if (block.getType()!=HitResult.Type.MISS) return new Prediction(List.copyOf(points), false, block);
            if (!settings.throwable()) velocity = velocity.scale(drag).add(0,-settings.gravity(),0);
        }
        // Reached when ticks, range or loaded chunks run out without any hit.
        return new Prediction(List.copyOf(points), false);
    }

    /**
     * Supplies CODEC and documents each optional field.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ProjectileTrajectoryAbility> {
        @Override public MapCodec<ProjectileTrajectoryAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability,ProjectileTrajectoryAbility> b, HolderLookup.Provider p) {
            b.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            b.addOptional("width", SettingType.simple("Number"), "Trajectory line width.");
            b.addOptional("color", SettingType.simple("String"), "Trajectory line color.");
            b.addOptional("hit_color", SettingType.simple("String"), "Trajectory color after a predicted hit.");
            b.addOptional("guns", SettingType.simple("Boolean"), "Display trajectories for guns.");
            b.addOptional("bows", SettingType.simple("Boolean"), "Display trajectories for bows.");
            b.addOptional("throwables", SettingType.simple("Boolean"), "Display trajectories for thrown items.");
            b.addOptional("first_person_offset", SettingType.simple("Number"), "Trajectory origin offset in first person.");
            b.addOptional("marker_color", SettingType.simple("String"), "Predicted impact marker color.");
            b.addOptional("show_block_name", SettingType.simple("Boolean"), "Display the predicted hit block name.");
            b.setDescription("Private ballistic preview with independent guns, bows and throwables switches. "
                    + "show_block_name adds a readable crosshair label for the predicted impact block, including occluded blocks already loaded on the client. first_person_offset shifts only the near-camera visual; collision prediction and the red impact marker remain on the real path. No spawning or chunk loads."); }
    }
}

/*
 * Describes a 3-by-3 square surface by a center plus yaw and pitch, derives its right, up and
 * normal basis, and finds where a movement segment passes through it. Link pairs two planes and
 * maps vectors, points and rotations from the first plane's frame into the second's, so whatever
 * crosses the from plane can be placed at the to plane.
 */
package net.fenvilia.power.spacetime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Plane and link geometry used by folding.
 *
 * A plane is stored as a center and yaw/pitch angles; at zero yaw and
 * pitch its normal points along +Z.  A link maps vectors through the two
 * planes' bases, inverting right and normal while keeping up unchanged.
 */
public final class FoldGeometry {
	private FoldGeometry() {}

	public record Plane(Vec3 center, float yaw, float pitch) {
		public Vec3 normal() {
			double y = Math.toRadians(this.yaw);
			double p = Math.toRadians(this.pitch);
			// Unit length; pitch 90 gives (0,-1,0), so positive pitch tilts the normal downward.
			return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
		}

		public Vec3 right() {
			double y = Math.toRadians(this.yaw);
			return new Vec3(Math.cos(y), 0.0D, Math.sin(y));
		}

		public Vec3 up() {
			return this.normal().cross(this.right()).normalize();
		}

		public Plane aligned() {
			Vec3 n = this.normal();
			float yaw = Math.round(this.yaw / 90.0F) * 90.0F;
			// Yaw snaps to the nearest multiple of 90, and pitch snaps to plus or minus 90 when
			// the normal is mostly vertical, else to 0; yaw 100, pitch 50 gives normal y of about
			// -0.77 against at most 0.64 horizontally, so the result is yaw 90, pitch 90.
			return Math.abs(n.y) > Math.max(Math.abs(n.x), Math.abs(n.z)) ? new Plane(this.center, yaw, this.pitch < 0.0F ? -90.0F : 90.0F) : new Plane(this.center, yaw, 0.0F);
		}

		public static Plane onFace(Vec3 point, Direction face, float yaw) {
			// Normals point out of the face: UP's pitch -90 gives (0,1,0) and EAST's yaw -90 gives
			// (1,0,0); only UP and DOWN keep the given yaw, rounded to 90.
			return switch (face) {
				case UP -> new Plane(point, Math.round(yaw / 90.0F) * 90.0F, -90.0F);
				case DOWN -> new Plane(point, Math.round(yaw / 90.0F) * 90.0F, 90.0F);
				case NORTH -> new Plane(point, 180.0F, 0.0F);
				case SOUTH -> new Plane(point, 0.0F, 0.0F);
				case WEST -> new Plane(point, 90.0F, 0.0F);
				case EAST -> new Plane(point, -90.0F, 0.0F);
			};
		}

		public static final Codec<Plane> CODEC = RecordCodecBuilder.create(i -> i.group(Vec3.CODEC.fieldOf("center").forGetter(Plane::center), Codec.FLOAT.fieldOf("yaw").forGetter(Plane::yaw), Codec.floatRange(-90.0F, 90.0F).fieldOf("pitch").forGetter(Plane::pitch)).apply(i, Plane::new));

		public double side(Vec3 point) {
			// Signed distance, positive on the normal side because normal is unit length.
			return point.subtract(this.center).dot(this.normal());
		}

		public Vec3 corner(double right, double up) {
			return this.center.add(this.right().scale(right)).add(this.up().scale(up));
		}

		public AABB bounds() {
			Vec3 a = this.corner(-1.5D, -1.5D), b = this.corner(1.5D, 1.5D), c = this.corner(-1.5D, 1.5D), d = this.corner(1.5D, -1.5D);
			// Padded by 0.002 so a plane lying flat on an axis still gives a box with some
			// thickness.
			return new AABB(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)), Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)), Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)), Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z))).inflate(0.002D);
		}

		public Optional<Vec3> crossing(Vec3 a, Vec3 b) {
			double first = this.side(a), last = this.side(b);
			// Empty when both ends lie strictly on one side or their distances barely differ; an
			// end exactly on the plane still counts.
			if (Math.abs(first - last) < 1.0E-10D || first * last > 0.0D) return Optional.empty();
			// Fraction where the distance reaches zero: first 2 and last -1 give t = 2/3.
			double t = first / (first - last);
			if (t < 0.0D || t > 1.0D) return Optional.empty();
			Vec3 point = a.lerp(b, t), local = point.subtract(this.center);
			return Math.abs(local.dot(this.right())) <= 1.5D && Math.abs(local.dot(this.up())) <= 1.5D ? Optional.of(point) : Optional.empty();
		}
	}

	public record Link(Plane from, Plane to) {
		public Link inverse() {
			return new Link(this.to, this.from);
		}

		public Vec3 direction(Vec3 vector) {
			// Right and normal components flip sign while up is kept, so a vector along
			// from.normal becomes the opposite of to.normal.
			return this.to.right().scale(-vector.dot(this.from.right())).add(this.to.up().scale(vector.dot(this.from.up()))).add(this.to.normal().scale(-vector.dot(this.from.normal())));
		}

		public Vec3 point(Vec3 point) {
			return this.to.center.add(this.direction(point.subtract(this.from.center)));
		}

		public Quaternionf rotation() {
			Vec3 x = this.direction(new Vec3(1D, 0D, 0D)), y = this.direction(new Vec3(0D, 1D, 0D)), z = this.direction(new Vec3(0D, 0D, 1D));
			// Columns are the images of the unit axes under direction, so the quaternion rotates
			// the same way direction does.
			return new Quaternionf().setFromNormalized(new Matrix3f((float)x.x, (float)x.y, (float)x.z, (float)y.x, (float)y.y, (float)y.z, (float)z.x, (float)z.y, (float)z.z));
		}

		public Optional<Vec3> crossing(Vec3 a, Vec3 b) {
			// Tests only the from plane; use inverse for the other way through.
			return this.from.crossing(a, b);
		}
	}
}

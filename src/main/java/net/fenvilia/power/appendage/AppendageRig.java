/*
 * Models jointed appendage chains read through codecs and poses them toward target points. solve
 * lays out rest positions by composing each joint's Euler rotation, bends every segment after the
 * first toward the target, then turns the solved points back into per-joint local Euler angles in
 * degrees. stretched and extension scale a chain so a target beyond rest reach becomes reachable.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record AppendageRig(List<Chain> chains, String modelRoot) {
	public AppendageRig(List<Chain> chains) { this(chains, "body"); }
	public record Joint(Vec3 offset, Vec3 rotation) {
		public Joint {
			// Rejects NaN or infinite components through lengthSqr, which also overflows for
			// extremely large finite values.
			if (!Double.isFinite(offset.lengthSqr()) || !Double.isFinite(rotation.lengthSqr()))
				throw new IllegalArgumentException("Non-finite appendage joint");
		}
		public static final Codec<Joint> CODEC = RecordCodecBuilder.create(i -> i.group(
				Vec3.CODEC.fieldOf("offset").forGetter(Joint::offset),
				Vec3.CODEC.fieldOf("rotation").forGetter(Joint::rotation)).apply(i, Joint::new));
	}
	public record Chain(List<Joint> joints, Vec3 tip) {
		public Chain {
			joints = List.copyOf(joints);
			if (tip.lengthSqr() < 1.0E-8 || !Double.isFinite(tip.lengthSqr()))
				throw new IllegalArgumentException("Invalid appendage tip");
			// Skips joint 0 because its offset is the chain's root position, not a segment, and
			// may be zero.
			for (var i = 1; i < joints.size(); i++)
				if (joints.get(i).offset.lengthSqr() < 1.0E-8)
					throw new IllegalArgumentException("Appendage segment has zero length");
		}
		public static final Codec<Chain> CODEC = RecordCodecBuilder.create(i -> i.group(
				Joint.CODEC.listOf(2, 12).fieldOf("joints").forGetter(Chain::joints),
				Vec3.CODEC.fieldOf("tip").forGetter(Chain::tip)).apply(i, Chain::new));
	}
	public static final Codec<AppendageRig> CODEC = RecordCodecBuilder.create(i -> i.group(
			Chain.CODEC.listOf(1, 8).fieldOf("chains").forGetter(AppendageRig::chains),
			Codec.STRING.optionalFieldOf("model_root", "body").forGetter(AppendageRig::modelRoot)).apply(i, AppendageRig::new));
	public AppendageRig {
		chains = List.copyOf(chains);
	}

	public record Pose(double[][] angles, List<Vec3> points, double error) {
		public boolean reached() { return error < 0.8; }
	}

	public static Quaternionf rotation(Vec3 r) {
		return new Quaternionf().rotationZYX((float)Math.toRadians(r.z), (float)Math.toRadians(r.y), (float)Math.toRadians(r.x));
	}
	public static Vec3 rotate(Quaternionf q, Vec3 v) {
		var p = q.transform(new Vector3f((float)v.x, (float)v.y, (float)v.z));
		return new Vec3(p.x, p.y, p.z);
	}
	/**
	 * Flips y about 24, so a bedrock y of 20 becomes 4.
	 */
	public static Vec3 model(Vec3 bedrock) { return new Vec3(bedrock.x, 24 - bedrock.y, bedrock.z); }

	public static Pose solve(Chain chain, Vec3 target) { return solve(chain, target, 24); }
	public static Pose solve(Chain chain, Vec3 target, int iterations) {
		var n = chain.joints.size();
		var points = new Vec3[n + 1];
		var lengths = new double[n];
		var parent = new Quaternionf();
		points[0] = chain.joints.getFirst().offset;
		for (var i = 0; i < n; i++) {
			parent.mul(rotation(chain.joints.get(i).rotation));
			var next = i + 1 < n ? chain.joints.get(i + 1).offset : chain.tip;
			lengths[i] = next.length();
			points[i + 1] = points[i].add(rotate(parent, next));
		}
		// Root and first segment end stay fixed in both branches, so only segments from index 1
		// move.
		var root = points[0];
		var exit = points[1];
		var remaining = 0.0;
		for (var i = 1; i < n; i++) remaining += lengths[i];
		// Target at or past full reach: every later segment points straight at it, so reach 10 and
		// distance 12 leave the tip 2 short and the pose not reached.
		if (exit.distanceTo(target) >= remaining) {
			var u = target.subtract(exit).normalize();
			for (var i = 1; i < n; i++) points[i + 1] = points[i].add(u.scale(lengths[i]));
		} else {
			// The backward pass pins the tip on the target and pulls each joint back to its
			// segment length; the forward pass restores root and exit and pushes outward.
			// Iterations are clamped to 1..128, stopping early once the tip is within 0.01.
			for (int pass = 0, passes = Math.clamp(iterations, 1, 128); pass < passes; pass++) {
				points[n] = target;
				for (var i = n - 1; i >= 1; i--)
					points[i] = atLength(points[i + 1], points[i], lengths[i]);
				points[0] = root;
				points[1] = exit;
				for (var i = 1; i < n; i++)
					points[i + 1] = atLength(points[i], points[i + 1], lengths[i]);
				if (points[n].distanceToSqr(target) < 1.0E-4) break;
			}
		}
		var angles = new double[n][3];
		// Resets the frame, which still holds the rest composition, then rotates each joint's rest
		// direction onto its solved direction seen in the accumulated parent frame, keeping the
		// rest rotation and feeding the result into the next joint's frame.
		parent.identity();
		for (var i = 0; i < n; i++) {
			var next = i + 1 < n ? chain.joints.get(i + 1).offset : chain.tip;
			var rest = rotation(chain.joints.get(i).rotation);
			var initial = rotate(rest, next).normalize();
			var wanted = rotate(new Quaternionf(parent).invert(), points[i + 1].subtract(points[i])).normalize();
			var local = new Quaternionf().rotationTo(
					new Vector3f((float)initial.x, (float)initial.y, (float)initial.z),
					new Vector3f((float)wanted.x, (float)wanted.y, (float)wanted.z)).mul(rest);
			var euler = local.getEulerAnglesZYX(new Vector3f());
			angles[i][0] = Math.toDegrees(euler.x);
			angles[i][1] = Math.toDegrees(euler.y);
			angles[i][2] = Math.toDegrees(euler.z);
			parent.mul(local);
		}
		return new Pose(angles, List.of(points), points[n].distanceTo(target));
	}
	/// Scales every segment offset and the tip by `scale`, keeping the root joint's offset unchanged.
	public static Chain stretched(Chain chain, double scale) {
		var joints = new ArrayList<Joint>();
		for (var i = 0; i < chain.joints.size(); i++) {
			var joint = chain.joints.get(i);
			joints.add(new Joint(i == 0 ? joint.offset : joint.offset.scale(scale), joint.rotation));
		}
		return new Chain(joints, chain.tip.scale(scale));
	}
	/// Stretch scale at which the chain reaches `target`, with 2% slack, clamped to [1, 64].
	public static double extension(Chain chain, Vec3 target) {
		// Solves for scale s at which the scaled chain, straight from joint 1, just reaches the
		// target: |delta - s*first| = s*remaining gives a quadratic whose positive root is used.
		// With first (0,0,2), remaining 4 and delta (0,0,14), s is 28/12, about 2.33, then 2.38
		// after slack.
		var root = chain.joints.getFirst();
		var first = rotate(rotation(root.rotation), chain.joints.get(1).offset);
		var remaining = chain.tip.length();
		for (var i = 2; i < chain.joints.size(); i++) remaining += chain.joints.get(i).offset.length();
		var delta = target.subtract(root.offset);
		var coefficient = remaining * remaining - first.lengthSqr();
		var dot = delta.dot(first);
		// When remaining is no longer than the first segment the quadratic degenerates, so no
		// stretch is applied.
		if (coefficient <= 1.0E-4) return 1;
		return Math.clamp((-dot + Math.sqrt(dot * dot + coefficient * delta.lengthSqr())) / coefficient * 1.02, 1, 64);
	}
	private static Vec3 atLength(Vec3 origin, Vec3 end, double length) {
		var delta = end.subtract(origin);
		// Coincident points give no direction, so the +z axis is used instead of normalizing a
		// zero vector.
		return origin.add(delta.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, length) : delta.normalize().scale(length));
	}
}

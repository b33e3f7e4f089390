// Stand-in for Palladium's PoseSnapshotModel: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * A model whose pose is captured into snapshots: the part tree can be posed again for something
 * else while a snapshot keeps the captured pose for drawing.
 */
public class PoseSnapshotModel extends Model<PoseSnapshotModel.Snapshot> {
    public PoseSnapshotModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
    }

    /** The current pose and visibility of every part. */
    public Snapshot capture() {
        Map<ModelPart, PartPose> poses = new IdentityHashMap<>();
        Map<ModelPart, Boolean> visible = new IdentityHashMap<>();
        root.getAllParts().forEach(part -> {
            poses.put(part, part.storePose());
            visible.put(part, part.visible);
        });
        return new Snapshot(poses, visible);
    }

    /** Puts the captured pose back on the parts before drawing. */
    @Override
    public void setupAnim(Snapshot snapshot) {
        snapshot.poses.forEach(ModelPart::loadPose);
        snapshot.visible.forEach((part, shown) -> part.visible = shown);
    }

    public static class Snapshot {
        private final Map<ModelPart, PartPose> poses;
        private final Map<ModelPart, Boolean> visible;

        Snapshot(Map<ModelPart, PartPose> poses, Map<ModelPart, Boolean> visible) {
            this.poses = poses;
            this.visible = visible;
        }
    }
}

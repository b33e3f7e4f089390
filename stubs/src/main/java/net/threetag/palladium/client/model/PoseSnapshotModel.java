// Stand-in for Palladium's PoseSnapshotModel: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

public class PoseSnapshotModel {
    public static class Snapshot {
    }
}

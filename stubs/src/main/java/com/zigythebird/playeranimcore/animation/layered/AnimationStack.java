// Stand-in for PlayerAnimationLib's AnimationStack: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/** Layers applied in priority order, lowest first, so higher layers win. */
public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {}

    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation animation) {
        layers.add(new Layer(priority, animation));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation animation) {
        return layers.removeIf(layer -> layer.animation() == animation);
    }

    @Override
    public void tick(AnimationData data) {
        for (Layer layer : List.copyOf(layers)) if (layer.animation().isActive()) layer.animation().tick(data);
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) if (layer.animation().isActive()) return true;
        return false;
    }

    @Override
    public void setupAnim(AnimationData data) {
        for (Layer layer : layers) if (layer.animation().isActive()) layer.animation().setupAnim(data);
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        for (Layer layer : layers) if (layer.animation().isActive()) layer.animation().get3DTransform(bone);
    }
}

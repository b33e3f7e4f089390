// Stand-in for PlayerAnimationLib's AvatarAnimManager: only the members Fenvilia uses.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import it.unimi.dsi.fastutil.Pair;
import net.minecraft.resources.Identifier;

/** An avatar's animation layers by priority. */
public class AvatarAnimManager extends AnimationStack {
    private final List<Pair<Integer, IAnimation>> layers = new ArrayList<>();
    private final Map<Identifier, IAnimation> named = new HashMap<>();

    /** Adds a layer that can be looked up by id. */
    public void addAnimLayer(Identifier id, int priority, IAnimation animation) {
        named.put(id, animation);
        addAnimLayer(priority, animation);
    }

    public IAnimation getLayer(Identifier id) {
        return named.get(id);
    }

    @Override
    public void addAnimLayer(int priority, IAnimation animation) {
        super.addAnimLayer(priority, animation);
        layers.add(Pair.of(priority, animation));
        layers.sort((a, b) -> Integer.compare(a.left(), b.left()));
    }

    @Override
    public boolean removeLayer(IAnimation animation) {
        layers.removeIf(layer -> layer.right() == animation);
        return super.removeLayer(animation);
    }

    public List<Pair<Integer, IAnimation>> getLayers() {
        return layers;
    }
}

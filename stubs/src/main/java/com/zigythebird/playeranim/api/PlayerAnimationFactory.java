// Stand-in for PlayerAnimationLib's PlayerAnimationFactory: only the members Fenvilia uses.
package com.zigythebird.playeranim.api;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Layers added to every avatar's animation manager when it is created. */
public class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    private record Entry(int priority, Function<Avatar, IAnimation> factory) {}

    private final Map<Identifier, Entry> factories = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    public void registerFactory(Identifier id, int priority, Function<Avatar, IAnimation> factory) {
        factories.put(id, new Entry(priority, factory));
    }

    /** Fills a new avatar's manager with one layer from each registered factory. */
    public void prepareAnimations(Avatar avatar, AvatarAnimManager manager) {
        factories.forEach((id, entry) -> manager.addAnimLayer(id, entry.priority(), entry.factory().apply(avatar)));
    }
}

// Stand-in for Palladium's AbilityProperties: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.threetag.palladium.logic.value.holder.IntValueHolder;

/** How an ability shows: hidden from the ability bar or not, its place in the list, and its animation timer length. */
public class AbilityProperties {

    public static final AbilityProperties BASIC = new AbilityProperties(false, IntValueHolder.ZERO, 0);

    public static final Codec<AbilityProperties> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("hidden_in_bar", false).forGetter(AbilityProperties::isHiddenInBar),
            IntValueHolder.CODEC.optionalFieldOf("list_index", IntValueHolder.ZERO).forGetter(AbilityProperties::getListIndex),
            Codec.INT.optionalFieldOf("animation_timer", 0).forGetter(AbilityProperties::getAnimationTimer)
    ).apply(i, AbilityProperties::new));

    private final boolean hiddenInBar;
    private final IntValueHolder listIndex;
    private final int animationTimer;

    public AbilityProperties(boolean hiddenInBar, IntValueHolder listIndex, int animationTimer) {
        this.hiddenInBar = hiddenInBar;
        this.listIndex = listIndex;
        this.animationTimer = animationTimer;
    }

    public boolean isHiddenInBar() {
        return this.hiddenInBar;
    }

    /** Place in the ability list; negative hides it from the list. */
    public IntValueHolder getListIndex() {
        return this.listIndex;
    }

    /** Ticks of the animation timer (0 for none). */
    public int getAnimationTimer() {
        return this.animationTimer;
    }
}

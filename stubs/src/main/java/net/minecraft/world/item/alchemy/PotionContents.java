// Stand-in for Minecraft's PotionContents: only the members Fenvilia uses.
package net.minecraft.world.item.alchemy;

/**
 * Holds an optional potion holder and a copied list of custom effects; equality and hashing
 * compare only these two, while the game's record also compares custom colour and name.
 */
public class PotionContents {
    private final java.util.Optional<net.minecraft.core.Holder<Potion>> potion;
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> customEffects;

    public PotionContents(java.util.Optional<net.minecraft.core.Holder<Potion>> potion, java.util.List<net.minecraft.world.effect.MobEffectInstance> customEffects) {
        this.potion = potion;
        this.customEffects = java.util.List.copyOf(customEffects);
    }

    /** The contents of a plain potion. */
    public PotionContents(net.minecraft.core.Holder<Potion> potion) {
        this(java.util.Optional.of(potion), java.util.List.of());
    }

    public java.util.Optional<net.minecraft.core.Holder<Potion>> potion() {
        return potion;
    }

    /** The potion's effects, then the custom ones. */
    public Iterable<net.minecraft.world.effect.MobEffectInstance> getAllEffects() {
        java.util.List<net.minecraft.world.effect.MobEffectInstance> all = new java.util.ArrayList<>();
        potion.ifPresent(holder -> all.addAll(holder.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionContents contents && contents.potion.equals(potion) && contents.customEffects.equals(customEffects);
    }

    @Override
    public int hashCode() {
        return potion.hashCode() * 31 + customEffects.hashCode();
    }
}

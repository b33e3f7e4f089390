// Stand-in for NeoForge's Capabilities: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** The capabilities NeoForge defines. */
public class Capabilities {
    /** Energy storage. */
    public static class Energy {
        /**
         * Built directly from a name alone, unlike NeoForge, whose factory methods also take the
         * value and context classes and return the existing capability when that name is already
         * made.
         */
        public static final BlockCapability<EnergyHandler, Direction> BLOCK =
                new BlockCapability<>(Identifier.fromNamespaceAndPath("neoforge", "energy"));
        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM =
                new ItemCapability<>(Identifier.fromNamespaceAndPath("neoforge", "energy"));
    }

    /** Fluid storage. */
    public static class Fluid {
        public static final ItemCapability<ResourceHandler<net.neoforged.neoforge.transfer.fluid.FluidResource>, ItemAccess> ITEM =
                new ItemCapability<>(Identifier.fromNamespaceAndPath("neoforge", "fluid"));
    }

    /** Item storage. */
    public static class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK =
                new BlockCapability<>(Identifier.fromNamespaceAndPath("neoforge", "item"));
        public static final ItemCapability<ResourceHandler<ItemResource>, ItemAccess> ITEM =
                new ItemCapability<>(Identifier.fromNamespaceAndPath("neoforge", "item"));
    }
}

// Stand-in for Minecraft's MutableComponent: only the members Fenvilia uses.
package net.minecraft.network.chat;

public class MutableComponent implements net.minecraft.network.chat.Component {
}

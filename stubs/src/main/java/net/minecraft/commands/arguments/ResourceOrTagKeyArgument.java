// Stand-in for Minecraft's ResourceOrTagKeyArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

public class ResourceOrTagKeyArgument {
}

// Stand-in for Minecraft's MinecraftServer: only the members Fenvilia uses.
package net.minecraft.server;

public class MinecraftServer {
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager(this);

    public net.minecraft.world.clock.ServerClockManager clockManager() {
        return clockManager;
    }

    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();

    /** The server's registries. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return registryAccess;
    }

    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final Services services = new Services(new net.minecraft.server.players.UserNameToIdResolver());

    public ServerFunctionManager getFunctions() {
        return this.functions;
    }

    public Services services() {
        return this.services;
    }

    /** The server's own command source: the overworld's origin, with every permission (as the server console). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        // Sits at the origin, not at the overworld spawn as in Minecraft, and drops every message
        // it is sent.
        return new net.minecraft.commands.CommandSourceStack(this, this.overworld(), null, net.minecraft.world.phys.Vec3.ZERO,
                net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS, message -> { }, false);
    }
    private final net.minecraft.server.ServerScoreboard scoreboard = new net.minecraft.server.ServerScoreboard();

    public net.minecraft.server.ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    private final Thread serverThread = Thread.currentThread();

    /** Whether the caller runs on the server thread (the one that made the server). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }
    /** Whether spawn protection keeps {@code player} from changing {@code pos}; the stand-in runs like an integrated server, which has none. */
    public boolean isUnderSpawnProtection(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return false;
    }

    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager =
            new net.minecraft.server.packs.resources.ResourceManager("data", MinecraftServer.class.getClassLoader());
    private int tickCount;

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Ticks run so far. */
    public int getTickCount() {
        return tickCount;
    }

    /** Runs one server tick: counts it, moves the world clocks on and runs the queued tasks. */
    public void tickServer() {
        // No level or player is ticked here, unlike Minecraft's tickServer, which ticks every
        // level.
        tickCount++;
        clockManager.tick();
        runAllTasks();
    }
    private final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, net.minecraft.server.level.ServerLevel> levels = new java.util.LinkedHashMap<>();

    /** A server with its three levels: the overworld, the nether and the end. */
    public MinecraftServer() {
        net.neoforged.neoforge.server.ServerLifecycleHooks.handleServerAboutToStart(this);
        for (var dimension : java.util.List.of(net.minecraft.world.level.Level.OVERWORLD, net.minecraft.world.level.Level.NETHER, net.minecraft.world.level.Level.END)) {
            levels.put(dimension, new net.minecraft.server.level.ServerLevel(this, dimension));
        }
    }

    public net.minecraft.server.level.ServerLevel overworld() {
        return levels.get(net.minecraft.world.level.Level.OVERWORLD);
    }

    /** The level of the dimension, or null when the server has none. */
    public net.minecraft.server.level.ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return levels.get(dimension);
    }

    /** The levels' part of stopping the server: each level unloads, with its entities and chunks. */
    public void unloadLevels() {
        for (net.minecraft.server.level.ServerLevel level : getAllLevels()) level.unload();
    }

    public Iterable<net.minecraft.server.level.ServerLevel> getAllLevels() {
        return java.util.List.copyOf(levels.values());
    }

    public java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> levelKeys() {
        return java.util.Set.copyOf(levels.keySet());
    }

    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues a task to run later on the server thread, when the server next runs its tasks. */
    public void execute(Runnable task) {
        // Always queues, even on the server thread, where Minecraft's execute runs the task at
        // once.
        pendingTasks.add(task);
    }

    /** Queues a tick task; it runs when the server next runs its tasks. */
    public void schedule(TickTask task) {
        pendingTasks.add(task);
    }

    /** Runs every queued task, including tasks queued while these run. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();

    /** The game rules every level of this server shares. */
    public net.minecraft.world.level.gamerules.GameRules getGlobalGameRules() {
        return gameRules;
    }

    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    /** The server's command tree. */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

}

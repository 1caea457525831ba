/*
 * Stand-in of a Paper server, not the real one (see README.md): it loads the plugin named by
 * plugin.yml and runs, on one main thread with 50 ms ticks, the actions typed on standard input,
 * one a line. Players, plugin messages and command output are printed to standard output.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Messenger, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final HexFormat HEX = HexFormat.of();

    private final PrintStream out;
    private final Map<String, StandInPlayer> onlineByName = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> lastByName = new HashMap<>();
    private final Map<String, Command> commandsByName = new HashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();
    private final Set<String> outgoing = new HashSet<>();
    private final List<Map.Entry<Listener, Method>> eventHandlers = new ArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private int lastEntityId;
    private long scheduledTasks;

    private record Task(long due, long order, Runnable run) {}

    public StandInServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        }
        new StandInServer(System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Runs the server until stop or the end of input, then until no task is left; returns after onDisable. */
    public void run(BufferedReader input) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "input reader");
        reader.setDaemon(true);
        reader.start();

        enablePlugin();
        boolean stopping = false;
        while (!stopping || !tasks.isEmpty()) {
            long wait = tasks.isEmpty() ? Long.MAX_VALUE : tasks.peek().due() - System.nanoTime();
            if (wait <= 0) {
                runSafely(tasks.poll().run());
                continue;
            }
            String line = lines.poll(wait, TimeUnit.NANOSECONDS);
            if (line == null || stopping) {
                continue;
            }
            if (line.strip().equals("stop")) {
                stopping = true;
            } else {
                runSafely(() -> perform(line));
            }
        }
        plugin.onDisable();
        Bukkit.setServer(null);
    }

    @SuppressWarnings("unchecked")
    private void enablePlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the classpath");
            }
            description = new Yaml().load(in);
        }
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String name : commands.keySet()) {
            commandsByName.put(name.toLowerCase(Locale.ROOT), new Command(name) {});
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    private void runSafely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            print("error: " + e.getMessage());
        }
    }

    private void perform(String line) {
        boolean tab = line.startsWith("tab ");
        String[] words = line.strip().split(" +");
        if (tab && line.endsWith(" ")) {
            words = Arrays.copyOf(words, words.length + 1);
            words[words.length - 1] = "";
        }
        int needed = switch (words[0]) {
            case "join", "quit", "respawn" -> 2;
            case "message" -> 4;
            case "command", "tab" -> 3;
            default -> throw new IllegalArgumentException("unknown action: " + line);
        };
        if (words.length < needed) {
            throw new IllegalArgumentException("too few words: " + line);
        }
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "respawn" -> callEvent(new PlayerRespawnEvent(online(words[1])));
            case "message" -> receive(online(words[1]), words[2], HEX.parseHex(words[3]));
            default -> command(tab, words);
        }
    }

    private void join(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (onlineByName.containsKey(key)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uniqueId, ++lastEntityId);
        onlineByName.put(key, player);
        lastByName.put(key, player);
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        onlineByName.remove(name.toLowerCase(Locale.ROOT));
        callEvent(new PlayerQuitEvent(player));
    }

    private void receive(Player player, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : List.copyOf(incoming)) {
            if (registration.getChannel().equals(channel)) {
                registration.getListener().onPluginMessageReceived(channel, player, message);
            }
        }
    }

    private void command(boolean tab, String[] words) {
        CommandSender sender = words[1].equals("console") ? console : online(words[1]);
        Command command = commandsByName.get(words[2].toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("plugin.yml declares no command " + words[2]);
        }
        String[] args = Arrays.copyOfRange(words, 3, words.length);
        if (tab) {
            print(String.valueOf(plugin.onTabComplete(sender, command, words[2], args)));
        } else {
            plugin.onCommand(sender, command, words[2], args);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = onlineByName.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : eventHandlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    // A handler's exception is thrown on and skips the handlers after it; Bukkit's
                    // plugin manager instead logs it and still calls the rest.
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("could not pass " + event.getClass().getSimpleName() + ": " + e.getCause(), e);
                }
            }
        }
    }

    void print(String line) {
        out.println(line);
    }

    void sendPluginMessage(StandInPlayer receiver, String channel, byte[] message) {
        if (!outgoing.contains(channel)) {
            throw new IllegalArgumentException("channel " + channel + " is not registered as outgoing");
        }
        print(receiver.getName() + " <- " + channel + " " + HEX.formatHex(message));
    }

    public Player getPlayerExact(String name) {
        return onlineByName.get(name.toLowerCase(Locale.ROOT));
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return lastByName.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(onlineByName.values());
    }

    public Player getPlayer(UUID id) {
        return withId(onlineByName.values(), id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = withId(lastByName.values(), id);
        return player != null ? player : new StandInPlayer(this, null, id, 0);
    }

    private static StandInPlayer withId(Collection<StandInPlayer> players, UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, whereas Bukkit also registers the listener class's
        // own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                eventHandlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        // Neither the channel name nor a repeated registration is checked here, while Bukkit's
        // messenger refuses both.
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(owner, channel, listener);
        incoming.add(registration);
        return registration;
    }

    /** One plugin runs here, so the outgoing channels are kept without their owner. */
    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        outgoing.add(channel);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin owner) {
        incoming.removeIf(registration -> registration.getPlugin() == owner);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin owner) {
        // Clears every outgoing channel whatever the owner, whereas Bukkit removes only the given
        // plugin's channels.
        outgoing.clear();
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        // The delay becomes wall-clock time from now at 50 ms a tick rather than a count of server
        // ticks, and tasks due at the same moment run in the order scheduled. The returned task
        // has no members, unlike Bukkit's, which can be cancelled.
        tasks.add(new Task(System.nanoTime() + Math.max(0, delay) * TICK_NANOS, ++scheduledTasks, task));
        return new BukkitTask() {};
    }
}

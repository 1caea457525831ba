// Stand-in of a Paper server's player, not the real one: see README.md.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final int entityId;

    StandInPlayer(StandInServer server, String name, UUID uniqueId, int entityId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.entityId = entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + message);
    }

    /** Players here are not operators, so a permission that defaults to op is not theirs. */
    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Paper drops channels the client never registered; here every message is printed.
        server.sendPluginMessage(this, channel, message);
    }
}

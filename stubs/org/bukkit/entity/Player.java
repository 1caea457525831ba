// Stand-in of the Paper (Bukkit) API for building and running here, not the real one: see README.md.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends OfflinePlayer, CommandSender {
    int getEntityId();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}

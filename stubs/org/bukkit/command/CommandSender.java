// Stand-in of the Paper (Bukkit) API for building and running here, not the real one: see README.md.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}

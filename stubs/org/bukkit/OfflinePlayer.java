// Stand-in of the Paper (Bukkit) API for building and running here, not the real one: see README.md.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}

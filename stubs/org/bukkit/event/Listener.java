// Stand-in of the Paper (Bukkit) API for building and running here, not the real one: see README.md.
package org.bukkit.event;

public interface Listener {
}

// Stand-in of the Paper (Bukkit) API for building and running here, not the real one: see README.md.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

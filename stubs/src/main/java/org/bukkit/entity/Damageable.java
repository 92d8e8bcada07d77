// Stand-in for the Bukkit API: an entity with health.
package org.bukkit.entity;

public interface Damageable {
    double getHealth();
}

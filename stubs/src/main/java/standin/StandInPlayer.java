// Stand-in for a Minecraft server: a player as players.yml describes it (see the README).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final String name;
    private final ConfigurationSection data;
    private final ItemStack[] contents = new ItemStack[41];
    volatile boolean online, banned;

    /** A player with the entry of players.yml; a null entry is a new player. */
    StandInPlayer(String name, ConfigurationSection data) {
        this.name = name;
        this.data = data != null ? data : new YamlConfiguration();
        this.banned = this.data.getBoolean("banned", false);
        for (String item : this.data.getStringList("inventory")) {
            String[] words = item.trim().split("\\s+");
            contents[Integer.parseInt(words[0])] = new ItemStack(Material.valueOf(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
        }
    }

    boolean joinsAtStart() { return data.getBoolean("online", false); }

    /** Null for an entry keyed by a UUID: a player whose data the server keeps but whose name it no longer knows. */
    @Override public String getName() { return name.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}") ? null : name; }

    /** The UUID key, or the id an offline-mode server gives the name. */
    @Override public UUID getUniqueId() { return getName() == null ? UUID.fromString(name) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public boolean hasPlayedBefore() { return true; }

    @Override public int getStatistic(Statistic statistic) { return data.getInt("statistics." + statistic, 0); }

    @Override public int getStatistic(Statistic statistic, Material material) { return data.getInt("statistics." + statistic + "." + material, 0); }

    @Override public double getHealth() { return data.get("health") instanceof Number ? ((Number) data.get("health")).doubleValue() : 20.0; }

    @Override public int getFoodLevel() { return data.getInt("food", 20); }

    @Override public int getLevel() { return data.getInt("level", 0); }

    @Override public GameMode getGameMode() { return GameMode.valueOf(data.getString("gamemode", "SURVIVAL").toUpperCase()); }

    @Override public PlayerInventory getInventory() { return () -> contents.clone(); }
}

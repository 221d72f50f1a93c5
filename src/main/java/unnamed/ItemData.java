/*
 * Holds an item's names, texts, icons, level and count limits, costs, flags and nested child items
 * as public fields, with no logic of its own.
 */
package unnamed;

public class ItemData {

    public short[] iconIds;
    public byte rarity;
    public String description;
    public int maxCount;
    public byte[] flags;
    public String[] names;
    public int count;
    public String label;
    public byte minLevel;
    public String[] descriptions;
    public ItemData[][] children;
    public byte maxLevel;
    public int level;
    public int[] costs;
    public String[] hints;
    public byte kind;
    // Map jump target of a kind-23 action (GameHud.onServerMessage).
    public short mapId;
    public int mapParam;
    public short mapCode;
}

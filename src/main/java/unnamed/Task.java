/*
 * Holds a quest's data in public fields and has no methods; callers fill in and read every value,
 * and any reward or item table or item array they never set stays null.
 */
package unnamed;

import java.util.Hashtable;

/** Quest record: identity, state, the npc that gives it, required items and rewards. */
public class Task {
    public int id;
    public byte type;
    public String name;
    public String description;
    public int state;
    public int stateArg;
    public int page;
    public short npcId;
    public boolean completed;
    public int rewardExp;
    public int rewardGold;
    public int rewardA;
    public int rewardB;
    public Hashtable rewardItems;
    public Hashtable bonusItems;
    public Hashtable optionalItems;
    public Hashtable requiredItems;
    public Hashtable requiredAlt;
    public int[] itemIds;
    public String[] itemTexts;
    public byte[] itemFlags;
    public byte[] itemStates;
}

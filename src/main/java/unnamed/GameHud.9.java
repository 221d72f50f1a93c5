package unnamed;
import java.util.Enumeration;
import java.util.Vector;

public class GameHud implements Tickable, Drawable {
    TextDictionary uiText = new TextDictionary("GameUIDict.bin");
    TextDictionary roleText = new TextDictionary("ORoleDict.bin");
    private final String headerLabel = uiText.getText(1);
    public final String primaryLabel = uiText.getText(10);
    public final String secondaryLabel = uiText.getText(11);
    public byte state;
    public byte[] pendingArgs;
    public int counter;
    private short[][] shortTable;
    /**
     * pendingAction and hasPendingAction are static and shared by all instances, so only one saved
     * action exists at a time.
     */
    public static byte[] pendingAction;
    AnimatedSprite owner;
    public Vector items;
    private int[][] comboTable;
    private byte lastY;
    private boolean autoMove = false;
    private boolean pendingWait = false;
    private boolean nextRequested = false;
    private boolean draggingFlag = false;
    public static boolean hasPendingAction = false;
    
    /**
     * These lists are static, so every GameHud instance shares them.
     */
    private static Vector firstList = new Vector(1);
    private static Vector musicQueue = new Vector(1);
    
    /**
     * Build the label for a value reduced modulo 13; the last four get dictionary texts.
     */
    public String rankLabel(byte value, boolean flag) {
        String suffix = "";
        // Java's remainder keeps the sign of value, so value -1 or -14 gives rank -1 and an empty
        // label.
        byte rank = (byte) (value % 13);
        String label;
        switch (rank) {
            case -1:
                return "";
            // Ranks 9 to 12 take dictionary texts 96 to 99 in order.
            case 9:
                label = new StringBuffer().append(uiText.getText(96)).append(suffix).toString();
                break;
            case 10:
                label = new StringBuffer().append(uiText.getText(97)).append(suffix).toString();
                break;
            case 11:
                label = new StringBuffer().append(uiText.getText(98)).append(suffix).toString();
                break;
            case 12:
                label = new StringBuffer().append(uiText.getText(99)).append(suffix).toString();
                break;
            default:
                // Ranks 0 to 8 print one higher, so value 21 gives rank 8 and the label "9". The
                // suffix is always empty here.
                label = new StringBuffer().append(rank + 1).append(suffix).toString();
                break;
        }
        return label;
    }
    
    /**
     * Switch screens and show a message box.
     */
    public void showMessage(byte type, String text) {
        Fonts2.getInstance().setScreen(4);
        Fonts2.getInstance().setScreen((byte) 3);
        MessageBox.getInstance().clear();
        MessageBox.getInstance().show(type, text);
    }
    
    /**
     * Look up the name for an id, falling back to the message box labels.
     */
    public String nameFor(byte id) {
        // The fallback reads the array just assigned, so an id that is not listed must still be a
        // valid index into NameTable.names, or the array access throws.
        MessageBox.getInstance().labels = NameTable.names;
        for (int index = 0; index < NameTable.ids.length; index++) {
            if (NameTable.ids[index] == id) {
                return NameTable.names[index];
            }
        }
        return MessageBox.getInstance().labels[id];
    }
    
    /**
     * Look up the code for an id, or return the id itself.
     */
    private byte codeFor(byte id) {
        for (int index = 0; index < NameTable.ids.length; index++) {
            if (NameTable.ids[index] == id) {
                return NameTable.codes[index];
            }
        }
        // An id with no table entry is passed through unchanged as its own code.
        return id;
    }
    
    /**
     * Handle a queued action entry.
     */
    public void queueEntry(byte type, byte first, byte second, byte extra) {
        byte sum = (byte)(first + second);
        byte[] entry = new byte[]{type, first, second, extra};
        
        // The queue is created lazily with capacity 1, growing by 1 per entry. Each entry is
        // stored as type, first, second, extra.
        if (GameState.getInstance().actionQueue == null) {
            GameState.getInstance().actionQueue = new Vector(1, 1);
        }
        
        GameState.getInstance().actionQueue.addElement(entry);
    }
    
    /**
     * Save a pending game state action.
     */
    public void saveState(byte action, byte first, byte second, byte third, byte fourth) {
        // The game is locked and paused before the action is stored, and the flag is raised only
        // once all five bytes are in place.
        GameState.getInstance().locked = true;
        GameContext.getInstance().setPaused(true);
        SoundPlayer.getInstance().setBattleMode(GameState.battleMode);
        pendingAction = new byte[5];
        pendingAction[0] = action;
        pendingAction[1] = first;
        pendingAction[2] = second;
        pendingAction[3] = third;
        pendingAction[4] = fourth;
        hasPendingAction = true;
    }
    
    /**
     * Apply a previously saved action.
     */
    public void applyPendingAction() {
        if (pendingAction != null) {
            byte action = pendingAction[0];
            byte first = pendingAction[1];
            byte second = pendingAction[2];
            byte third = pendingAction[3];
            byte fourth = pendingAction[4];
            
            if (action == 4) {
                Fonts2.getInstance().setScreen(3);
                Fonts2.getInstance().setScreen((byte)4);
                InputHandler.getInstance().setMode((byte)0);
                // Action 4 discards every queued entry, not just this one.
                GameState.getInstance().actionQueue = null;
            } else if (action == 7) {
                Fonts2.getInstance().setScreen(3);
                GameHud.getInstance().handleCommand(first);
            } else if (action == 2) {
                Fonts2.getInstance().setScreen(3);
            }
            
            this.state = 0;
            // pendingArgs must hold at least one element whenever an action is applied, or this
            // line throws.
            this.updateSlots(this.pendingArgs[0], 1, 3);
        }
        // Both are cleared even when nothing was pending, so the flag never outlives the saved
        // action.
        pendingAction = null;
        hasPendingAction = false;
    }
    
    /**
     * Clear cached lists depending on active flags.
     */
    private void clearLists() {
        // These conditions must match addToLists so that each list is cleared under the same flags
        // it is filled under.
        if (this.autoMove) {
            this.clearVector(firstList);
        }
        
        if (this.pendingWait || this.nextRequested || this.draggingFlag) {
            this.clearVector(musicQueue);
        }
    }
    
    /**
     * Remove all items from a vector if it is not null.
     */
    private void clearVector(Vector vector) {
        if (vector != null) {
            vector.removeAllElements();
        }
    }
    
    /**
     * Add a new role entry into prioritized lists.
     */
    private void addToLists(Role role) {
        // firstList gets only the near box in front of the player, while musicQueue gets the whole
        // view.
        if (this.autoMove) {
            this.insertSorted(firstList, role, true);
        }
        
        if (this.pendingWait || this.nextRequested || this.draggingFlag) {
            this.insertSorted(musicQueue, role, false);
        }
    }
    
    /**
     * Insert a role into a sorted vector.
     */
    private void insertSorted(Vector list, Role role, boolean nearOnly) {
        byte kind = role.kind;
        
        // The player is never listed as a target of itself.
        if (role.id == PlayerCharacter.instance.id) {
            return;
        }
        
        // Only kinds 1 to 5 are listed, which is also the full set priorityOf gives a non-negative
        // priority to.
        if (kind == 1 || kind == 3 || kind == 2 || kind == 4 || kind == 5) {
            ListEntry entry = new ListEntry(this);
            entry.distance = this.distanceSquared(role);
            entry.id = role.id;
            entry.kind = role.kind;
            entry.label = role.label;
            entry.tileX = role.tileX;
            entry.tileY = role.tileY;
            entry.flag = false;
            entry.visible = role.visible;
            entry.alive = role.alive;
            entry.priority = this.priorityOf(entry);
            
            if (role.id == 3487) {
            }
            if (role.id == 1449) {
            }
            
            // Entries outside the range box are dropped, not appended.
            if (this.isCandidate(entry, nearOnly)) {
                int size = list.size();
                if (size != 0) {
                    for(int index = 0; index < size; ++index) {
                        ListEntry other = (ListEntry)list.elementAt(index);
                        // Higher priority goes first, and equal priority goes nearer first. An
                        // entry tied on both is placed after the existing ones, so earlier inserts
                        // keep their place.
                        if (entry.priority > other.priority || entry.priority == other.priority && entry.distance < other.distance) {
                            list.insertElementAt(entry, index);
                            return;
                        }
                        
                        if (index == size - 1) {
                            list.addElement(entry);
                            return;
                        }
                    }
                } else {
                    list.addElement(entry);
                }
            }
        }
    }
    
    /**
     * Select an index from a list based on flags and selection criteria.
     */
    public int selectIndex(Vector entries, int start, int minPriority, int maxPriority, boolean byPriority) {
        int found = -1;
        int size = entries.size();
        // An empty list clears any current selection on the player before reporting -1.
        if (size == 0) {
            if (GameState.getInstance().selectedId >= 0) {
                PlayerCharacter.instance.reset();
            }
            return -1;
        }
        
        int previous = -1;
        int bestPriority = -1;
        int selected = -1;
        // In distance mode only entries with squared distance below 49 can win. An entry at dx 5,
        // dy 5 scores 50 and is never picked.
        int bestDistance = 49;
        
        // A start past the end wraps to the first entry.
        if (start >= size) {
            start = 0;
        }
        
        if (byPriority) {
            boolean anyMatch = false;
            for(int index = 0; index < size; ++index) {
                ListEntry entry = (ListEntry)entries.elementAt(index);
                if ((index < start || entry.priority < minPriority || maxPriority != -1) && (maxPriority <= -1 || entry.priority > maxPriority)) {
                    continue;
                }
                
                anyMatch = true;
            }
            
            // When the pre-scan accepts no entry, the search restarts from the first entry instead
            // of the caller's start.
            if (!anyMatch) {
                start = 0;
            }
        }
        
        int result;
        for(result = 0; result < size; ++result) {
            ListEntry entry = (ListEntry)entries.elementAt(result);
            if (result >= start && entry.priority >= minPriority) {
                byte priority = entry.priority;
                int distance = entry.distance;
                if (byPriority) {
                    if (priority >= minPriority && maxPriority == -1 || maxPriority > -1 && priority <= maxPriority) {
                        selected = result;
                        bestPriority = priority;
                        bestDistance = distance;
                        break;
                    }
                } else if (distance < bestDistance) {
                    selected = result;
                    bestDistance = distance;
                }
            }
        }
        
        result = selected;
        if (result != -1) {
            ListEntry chosen = (ListEntry)entries.elementAt(selected);
            if (chosen != null) {
                byte kind = chosen.kind;
                int id = chosen.id;
                
                // Each kind is looked up by its id as an Integer key in its own map: 2 in
                // monsterMap, 3 in itemMap, 1 in npcMap, 4 in effectMap and 5 in trapMap. The
                // index is returned even when that map is null and no selection is made.
                if (kind == 2 && GameState.getInstance().monsterMap != null) {
                    MapActor actor = (MapActor) GameState.getInstance().monsterMap.get(new Integer(id));
                    PlayerCharacter.instance.onSelect((Role) actor);
                    return result;
                }
                
                if (kind == 3 && GameState.getInstance().itemMap != null) {
                    Creature creature = (Creature)GameState.getInstance().itemMap.get(new Integer(id));
                    PlayerCharacter.instance.onSelectCreature(creature);
                    return result;
                }
                
                if (kind == 1 && GameState.getInstance().npcMap != null) {
                    Structure structure = (Structure)GameState.getInstance().npcMap.get(new Integer(id));
                    PlayerCharacter.instance.onSelectMonster((Structure)structure);
                    return result;
                }
                
                if (kind == 4 && GameState.getInstance().effectMap != null) {
                    Effect effect = (Effect)GameState.getInstance().effectMap.get(new Integer(id));
                    PlayerCharacter.instance.onSelectNpc((Effect)effect);
                    return result;
                }
                
                if (kind == 5 && GameState.getInstance().trapMap != null) {
                    Projectile projectile = (Projectile)GameState.getInstance().trapMap.get(new Integer(id));
                    PlayerCharacter.instance.onSelectItem((Projectile)projectile);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Compute squared distance between a role and the player.
     */
    private int distanceSquared(Role role) {
        // Squared tile distance with no square root. For example, dx 3 and dy -4 gives 25.
        return (int)(MathUtil.pow(role.tileX - PlayerCharacter.instance.tileX, 2) + MathUtil.pow(role.tileY - PlayerCharacter.instance.tileY, 2));
    }
    
    /**
     * Determine the priority for a list entry.
     */
    private byte priorityOf(ListEntry entry) {
        // Lower values rank later in the lists. Kinds 4 and 5 get 0, visible kind 2 gets 1, kind 1
        // gets 2, and kind 3 and hidden kind 2 get 3.
        byte priority = -1;
        byte kind = entry.kind;
        if (kind == 3) {
            priority = 3;
        }
        
        if (kind == 2) {
            if (entry.visible) {
                priority = 1;
            } else {
                priority = 3;
            }
        }
        
        if (kind == 1) {
            priority = 2;
        }
        
        if (kind == 4 || kind == 5) {
            priority = 0;
        }
        
        return priority;
    }
    
    /**
     * Check if the entry is a candidate for selection.
     */
    private boolean isCandidate(ListEntry entry, boolean nearOnly) {
        return this.isInRange(entry.tileX, entry.tileY, nearOnly);
    }
    
    /**
     * Determine whether the tile is within the selection bounds around the player.
     */
    public boolean isInRange(byte tileX, byte tileY, boolean nearOnly) {
        int width = 7;
        int height = 7;
        if (!nearOnly) {
            width = 14;
            height = 14;
        }
        
        int[] bounds = this.computeBounds(width, height, nearOnly);
        return MathUtil.inside(bounds, tileX, 1, tileY, 1, 0);
    }
    
    /**
     * Compute bounding box coordinates for selection.
     */
    private int[] computeBounds(int width, int height, boolean nearOnly) {
        int[] bounds = new int[4];
        byte playerX = PlayerCharacter.instance.tileX;
        byte playerY = PlayerCharacter.instance.tileY;
        // Facing 1 extends the near box upward from the player's row and centres it horizontally.
        // For example, a player at (20,30) with size 7 gets x 17 to 24 and y 23 to 30 before
        // clamping. Facing 2 extends downward, 3 leftward and 4 rightward. Any other facing leaves
        // all four values at zero before clamping.
        if (PlayerCharacter.instance.facing == 1) {
            if (nearOnly) {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + width;
            bounds[3] = bounds[1] + height;
        } else if (PlayerCharacter.instance.facing == 2) {
            if (nearOnly) {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + width;
            bounds[3] = bounds[1] + height;
        } else if (PlayerCharacter.instance.facing == 3) {
            if (nearOnly) {
                bounds[0] = playerX - height;
                bounds[1] = playerY - width / 2;
            } else {
                bounds[0] = playerX - height / 2;
                bounds[1] = playerY - width / 2;
            }
            
            bounds[2] = bounds[0] + height;
            bounds[3] = bounds[1] + width;
        } else if (PlayerCharacter.instance.facing == 4) {
            if (nearOnly) {
                bounds[0] = playerX;
                bounds[1] = playerY - height / 2;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + height;
            bounds[3] = bounds[1] + width;
        }
        
        // Clamp the facing box to the visible view, converting view offsets to tiles at 16 units
        // per tile. For example, viewX 320 gives a left limit of tile 20.
        bounds[0] = Math.max(bounds[0], GameState.getInstance().viewX / 16);
        bounds[1] = Math.max(bounds[1], GameState.getInstance().viewY / 16);
        bounds[2] = Math.min(bounds[2], (GameState.getInstance().viewX + GameMap.getInstance().viewWidth) / 16);
        bounds[3] = Math.min(bounds[3], (GameState.getInstance().viewY + GameMap.getInstance().viewHeight) / 16);
        // In far mode the facing box is discarded and the whole visible view is used, so the 14 by
        // 14 size from isInRange has no effect.
        if (!nearOnly) {
            bounds[0] = GameState.getInstance().viewX / 16;
            bounds[1] = GameState.getInstance().viewY / 16;
            bounds[2] = (GameState.getInstance().viewX + GameMap.getInstance().viewWidth) / 16;
            bounds[3] = (GameState.getInstance().viewY + GameMap.getInstance().viewHeight) / 16;
        }
        
        // The result is returned as x, y, width, height rather than two corners.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        return bounds;
    }
    
    /**
     * Add a monster to the visible list respecting tier limits.
     */
    public void addItem(MapActor actor) {
        if (GameState.getInstance().visibleMonsters == null) {
            GameState.getInstance().visibleMonsters = new Vector();
        }
        
        if (actor instanceof PlayerCharacter) {
            // The player always goes to the front and is never subject to the limit.
            GameState.getInstance().visibleMonsters.insertElementAt(actor, 0);
        } else if (Settings.tier != 3) {
            // Tier 0 allows 10 entries, tier 1 allows 20 and tier 2 allows 30, while tier 3 adds
            // without a limit. Duplicates are not checked.
            int limit = Settings.tier == 0 ? 10 : (Settings.tier + 1) * 10;
            if (GameState.getInstance().visibleMonsters.size() < limit) {
                GameState.getInstance().visibleMonsters.addElement(actor);
            }
        } else {
            GameState.getInstance().visibleMonsters.addElement(actor);
        }
    }
    
    /**
     * Synchronize the visible monster list with the map.
     */
    public void syncItemList() {
        // Nothing is synced unless both the visible list and the monster map already have entries.
        if (GameState.getInstance().visibleMonsters != null && !GameState.getInstance().visibleMonsters.isEmpty() && GameState.getInstance().monsterMap != null && !GameState.getInstance().monsterMap.isEmpty()) {
            int limit = Settings.tier == 0 ? 10 : (Settings.tier + 1) * 10;
            int size = GameState.getInstance().visibleMonsters.size();
            int mapSize = GameState.getInstance().monsterMap.size();
            if (limit == size) {
                return;
            }
            
            if (limit > size) {
                if (GameState.getInstance().monsterMap != null && !GameState.getInstance().monsterMap.isEmpty()) {
                    Enumeration actors = GameState.getInstance().monsterMap.elements();
                    
                    while(actors.hasMoreElements()) {
                        MapActor actor = (MapActor)actors.nextElement();
                        if (!GameState.getInstance().visibleMonsters.contains(actor)) {
                            GameState.getInstance().visibleMonsters.addElement(actor);
                            if (GameState.getInstance().visibleMonsters.size() > limit) {
                                return;
                            }
                        }
                    }
                    return;
                }
            } else if (limit < size) {
                // Trimming runs from the end, so the earliest entries, including a player at index
                // 0, are kept.
                for(int index = size - 1; index > limit; --index) {
                    GameState.getInstance().visibleMonsters.removeElementAt(index);
                }
            }
        }
    }
    
    /**
     * Remove the monster with the same id from the visible list.
     */
    public void onMonsterRemoved(MapActor actor) {
        if (GameState.getInstance().visibleMonsters == null || GameState.getInstance().visibleMonsters.isEmpty()) {
            return;
        }
        
        int size = GameState.getInstance().visibleMonsters.size();
        
        for(int index = 0; index < size; ++index) {
            // Matching is by id, not identity, and only the first match is removed.
            if (((MapActor)GameState.getInstance().visibleMonsters.elementAt(index)).id == actor.id) {
                GameState.getInstance().visibleMonsters.removeElementAt(index);
                return;
            }
        }
    }
}

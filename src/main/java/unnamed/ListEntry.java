package unnamed;

/** One entry of GameHud's target lists: a snapshot of a map entity with its selection priority and distance. */
public class ListEntry {

    /** The HUD whose target list holds this entry. */
    public GameHud owner;
    public int id;
    /** Entity kind (Role.mode): 1 structure, 2 actor, 3 creature, 4 effect, 5 projectile. */
    public byte kind;
    public String label;
    public byte tileX, tileY;
    public boolean visible;
    public boolean alive;
    public boolean flag;
    /** Higher is listed first. */
    public byte priority;
    /** Squared tile distance to the player. */
    public int distance;

    /**
     * Only the owner is set here. The caller fills the other fields after construction.
     */
    public ListEntry(GameHud owner) {
        this.owner = owner;
    }
}

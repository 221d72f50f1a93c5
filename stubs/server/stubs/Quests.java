package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BattleController;

/**
 * The stand-in server's answers about NPCs, tasks, pets and buildings: on map 1 an
 * NPC to talk to and an NPC who hands out tasks and takes them back; the map's structure, whose
 * services raise its stage, lock it and feed the pet beside it; the pet, which follows a player;
 * each player's tasks. Talk, services and the structure are answered wherever the stand-in has the
 * player: the client sends them after walking up, before its steps.
 */
class Quests {
    /** NPCs (kind-4 map objects): id, map, x, y, kind (1 talked to, sent by 0x1D0B; 2 services, 0x2D13). */
    static final int[][] NPCS = {{911, 1, 5, 2, 1}, {912, 1, 3, 6, 2}};
    /** Tasks: id, the NPC who gives it, the NPC to talk to or the structure to use, gold, exp. */
    static final int[][] TASKS = {{1, 912, 911, 50, 40}, {2, 912, 901, 20, 20}};
    /** Pets: id, map, the tile where each starts. */
    static final int[][] PETS = {{921, 1, 4, 5}};
    /** The item kind (of the items part) a finished task gives. */
    static final int REWARD_KIND = 201;
    /** A task's states in a player's log. */
    static final int OFFERED = 0;
    static final int ACCEPTED = 1;
    static final int DONE = 2;
    static final int FINISHED = 3;
    /** Menus and dialogs of the client answered here: the NPC menu, the talk dialog, the task list. */
    static final int NPC_MENU = 1;
    static final int TALK = 13;
    static final int TASK_LIST = 63;
    /** The category of this part's menu frames (0x1A01), echoed by its list updates (0x1A06). */
    static final int CATEGORY = 1;

    /** What this part keeps for one world. */
    static class State {
        /** structure id -> {stage, locked, state} */
        final Hashtable buildings = new Hashtable();
        /** pet id -> {mood, happiness, status, x, y, the id of the player it follows (0 none)} */
        final Hashtable pets = new Hashtable();
        /** role id -> the states of TASKS */
        final Hashtable logs = new Hashtable();
        /** role id -> the open menu: {scene id, what each row stands for...} */
        final Hashtable menus = new Hashtable();
    }

    private static final Hashtable STATES = new Hashtable();

    static State state(World world) {
        State s = (State) STATES.get(world);
        if (s == null) {
            s = new State();
            STATES.put(world, s);
        }
        return s;
    }

    static int[] log(World world, Client c) {
        Integer key = new Integer(c.role.id);
        int[] log = (int[]) state(world).logs.get(key);
        if (log == null) {
            log = new int[TASKS.length];
            state(world).logs.put(key, log);
        }
        return log;
    }

    static int[] building(World world, int id) {
        Integer key = new Integer(id);
        int[] b = (int[]) state(world).buildings.get(key);
        if (b == null) {
            b = new int[] {1, 0, 0};
            state(world).buildings.put(key, b);
        }
        return b;
    }

    static int[] pet(World world, int id) {
        Integer key = new Integer(id);
        int[] pet = (int[]) state(world).pets.get(key);
        for (int k = 0; pet == null && k < PETS.length; k++) {
            if (PETS[k][0] == id) {
                pet = new int[] {1, 40, 0, PETS[k][2], PETS[k][3], 0};
                state(world).pets.put(key, pet);
            }
        }
        return pet;
    }

    static int[] npc(int id) {
        for (int k = 0; k < NPCS.length; k++) {
            if (NPCS[k][0] == id) {
                return NPCS[k];
            }
        }
        return null;
    }

    static String name(int id) {
        return (id >= 900 && id < 910 ? "b" : "n") + id;
    }

    /** An NPC or a map's structure: what an NPC menu (1) belongs to, unlike the portal prompt's index. */
    static boolean isScene(int id) {
        return npc(id) != null || id > 900 && id <= 900 + World.MAPS.length;
    }

    /**
     * Whether an UPDATE of type 1 (its type read, the request marked at its start) is a row of an
     * NPC menu rather than the portal prompt's answer; the request is left just after its type.
     */
    static boolean isMenuChoice(DataInputStream req) throws IOException {
        req.readShort();
        int value = req.readInt();
        req.reset();
        req.skip(2);
        return isScene(value);
    }

    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            case BattleController.NPC_TALK: {
                int id = req.readInt();
                world.record(c, code, new Object[] {new Integer(id)});
                int[] npc = npc(id);
                if (c.player == null || npc == null || npc[1] != c.player.map || npc[4] != 1) {
                    c.ack();
                } else {
                    c.add(new Out(0x6102).b(1).i(id).u(name(id)));
                }
                return true;
            }
            case BattleController.NPC_SERVICE: {
                int id = req.readInt();
                world.record(c, code, new Object[] {new Integer(id)});
                int[] npc = npc(id);
                if (c.player == null || npc == null || npc[1] != c.player.map || npc[4] != 2) {
                    c.ack();
                } else {
                    taskMenu(world, c, id);
                }
                return true;
            }
            case BattleController.BUILDING_ACTION: {
                int id = req.readInt();
                world.record(c, code, new Object[] {new Integer(id)});
                World.Actor p = c.player;
                if (p == null || id != 900 + p.map) {
                    c.ack();
                } else {
                    progress(world, c, id);
                    buildingMenu(world, c, id);
                }
                return true;
            }
            case BattleController.PAGE: {
                req.mark(1);
                byte page = req.readByte();
                if (page != TASK_LIST) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Byte(page)});
                if (c.player == null) {
                    c.ack();
                } else {
                    c.add(taskList(world, c));
                }
                return true;
            }
            case BattleController.UPDATE: {
                req.mark(8);
                short type = req.readShort();
                short row = req.readShort();
                int value = req.readInt();
                if (type != TALK && type != TASK_LIST && (type != NPC_MENU || !isScene(value))) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Short(type), new Short(row), new Integer(value)});
                if (c.player == null) {
                    c.ack();
                } else if (type == TALK) {
                    answerTalk(world, c, row, value);
                } else if (type == TASK_LIST) {
                    details(world, c, value);
                } else {
                    choose(world, c, row, value);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** With the actors of a map: its NPCs, its structure's state, its pets and the player's tasks. */
    static void sendActors(World world, Client c) {
        World.Actor p = c.player;
        if (p == null) {
            return;
        }
        for (int k = 0; k < NPCS.length; k++) {
            int[] n = NPCS[k];
            if (n[1] == p.map) {
                c.add(n[4] == 1 ? new Out(0x1D0B).i(n[0]).i(0).b(1).b(n[2]).b(n[3]) : new Out(0x2D13).i(n[0]).b(n[2]).b(n[3]));
            }
        }
        int id = 900 + p.map;
        c.add(new Out(0x0F09).b(1).i(id).b(building(world, id)[0]));
        addBuildingState(world, c, id);
        for (int k = 0; k < PETS.length; k++) {
            int[] pet = pet(world, PETS[k][0]);
            if (PETS[k][1] == p.map) {
                // a pet whose player is not in the world follows the one who comes
                if (world.find(pet[5]) == null) {
                    pet[5] = p.id;
                }
                // rank 0 as the players': shown, and not a foe (readCreature)
                c.add(new Out(0x2D23).s(p.map).i(PETS[k][0]).u(name(PETS[k][0])).s(1).b(0).b(0).b(1).b(0).b(2).b(0)
                        .i(50).i(50).i(0).i(0).b(pet[3]).b(pet[4]).b(2).b(0).s(0).s(0));
                addPet(world, c, PETS[k][0]);
            }
        }
        c.add(overview(world, c));
    }

    /**
     * The player p walked: each pet that follows p on its map steps after p, the shortest way round
     * the walls, until it stands beside p; everyone on the map sees the steps (0x2D19).
     */
    static void follow(World world, World.Actor p) {
        int[] m = World.map(p.map);
        for (int k = 0; k < PETS.length; k++) {
            int[] pet = pet(world, PETS[k][0]);
            if (PETS[k][1] != p.map || pet[5] != p.id) {
                continue;
            }
            // steps from p's tile to each tile (0 not reached), breadth first
            int[] distance = new int[m[1] * m[2]];
            Vector tiles = new Vector();
            distance[p.y * m[1] + p.x] = 1;
            tiles.addElement(new Integer(p.y * m[1] + p.x));
            for (int t = 0; t < tiles.size(); t++) {
                int at = ((Integer) tiles.elementAt(t)).intValue();
                for (int dir = 1; dir <= 4; dir++) {
                    int next = step(m, at, dir);
                    if (next >= 0 && distance[next] == 0) {
                        distance[next] = distance[at] + 1;
                        tiles.addElement(new Integer(next));
                    }
                }
            }
            ByteArrayOutputStream steps = new ByteArrayOutputStream();
            int here = pet[4] * m[1] + pet[3];
            while (distance[here] > 2) {
                int dir = 1;
                while (step(m, here, dir) < 0 || distance[step(m, here, dir)] != distance[here] - 1) {
                    dir++;
                }
                steps.write(dir);
                here = step(m, here, dir);
            }
            pet[3] = here % m[1];
            pet[4] = here / m[1];
            if (steps.size() > 0) {
                world.tellMap(p.map, new Out(0x2D19).i(PETS[k][0]).b(0).b(steps.size()).raw(steps.toByteArray())
                        .b(pet[3]).b(pet[4]));
            }
        }
    }

    /** The tile (y * width + x) one step in dir (1 up, 2 down, 3 left, 4 right) from tile at of map m, or -1 when blocked. */
    static int step(int[] m, int at, int dir) {
        int x = at % m[1] + (dir == 3 ? -1 : dir == 4 ? 1 : 0);
        int y = at / m[1] + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
        return World.blocked(m[0], x, y) ? -1 : y * m[1] + x;
    }

    /** A structure's owner (open for use), state, status and lock (0x2D21, 0x2D16, 0x2D14, 0x2D03). */
    static void addBuildingState(World world, Client c, int id) {
        int[] b = building(world, id);
        c.add(new Out(0x2D21).i(id).b(1).b(1));
        c.add(new Out(0x2D16).i(id).b(b[2]));
        c.add(new Out(0x2D14).i(id).b(b[0]));
        c.add(new Out(0x2D03).i(id).b(b[1]));
    }

    /** A pet's mood and happiness (0x2D25), then its status (0x2D24). */
    static void addPet(World world, Client c, int id) {
        int[] pet = pet(world, id);
        c.add(new Out(0x2D25).i(id).b(pet[0]).b(pet[1]));
        c.add(new Out(0x2D24).i(id).b(pet[2]).b(0));
    }

    /** 0x0F07: the player's tasks, taken and not handed back, with the NPC who gave each. */
    static Out overview(World world, Client c) {
        int[] log = log(world, c);
        int n = 0;
        for (int k = 0; k < TASKS.length; k++) {
            n += log[k] == ACCEPTED || log[k] == DONE ? 1 : 0;
        }
        Out o = new Out(0x0F07).b(n);
        for (int k = 0; k < TASKS.length; k++) {
            if (log[k] == ACCEPTED || log[k] == DONE) {
                o.i(TASKS[k][0]).s(TASKS[k][1]).u("t" + TASKS[k][0]).b(log[k] == DONE ? 1 : 0).b(log[k]);
            }
        }
        return o;
    }

    /** 0x0F03: the task list (menu 63), the same tasks with what each asks for. */
    static Out taskList(World world, Client c) {
        int[] log = log(world, c);
        int n = 0;
        for (int k = 0; k < TASKS.length; k++) {
            n += log[k] == ACCEPTED || log[k] == DONE ? 1 : 0;
        }
        Out o = new Out(0x0F03).b(n);
        for (int k = 0; k < TASKS.length; k++) {
            if (log[k] == ACCEPTED || log[k] == DONE) {
                o.i(TASKS[k][0]).u("t" + TASKS[k][0]).u(name(TASKS[k][2]));
            }
        }
        return o;
    }

    /** What is done of task k: the thing to do and 0/1 or 1/1. */
    static String objective(int k, int state) {
        return name(TASKS[k][2]) + " " + (state >= DONE ? 1 : 0) + "/1";
    }

    /**
     * A task of the list chosen (menu 63): its details (0x0F10 kind 1: text, rewards, what is done;
     * then the item part: no items). A task not in the player's list gets the list again.
     */
    static void details(World world, Client c, int taskId) {
        int[] log = log(world, c);
        for (int k = 0; k < TASKS.length; k++) {
            if (TASKS[k][0] == taskId && (log[k] == ACCEPTED || log[k] == DONE)) {
                c.add(new Out(0x0F10).b(1).i(taskId).u(name(TASKS[k][2])).i(TASKS[k][3]).i(TASKS[k][4])
                        .b(1).i(TASKS[k][2]).b(log[k] == DONE ? 1 : 0).u(objective(k, log[k])).b(0));
                c.add(new Out(0x0F10).b(2).i(taskId).b(0).b(0).i(0));
                return;
            }
        }
        c.add(taskList(world, c));
    }

    /** The talk dialog answered: yes to an NPC of the map does what a task asked (0x0F08). */
    static void answerTalk(World world, Client c, int answer, int npcId) {
        int[] npc = npc(npcId);
        if (answer != 1 || npc == null || npc[1] != c.player.map || !progress(world, c, npcId)) {
            c.ack();
        }
    }

    /** The player talked to or used target: each taken task that asked for it is done (0x0F08). */
    static boolean progress(World world, Client c, int target) {
        int[] log = log(world, c);
        boolean any = false;
        for (int k = 0; k < TASKS.length; k++) {
            if (TASKS[k][2] == target && log[k] == ACCEPTED) {
                log[k] = DONE;
                any = true;
                c.add(new Out(0x0F08).i(TASKS[k][0]).i(target).b(1).u(objective(k, DONE)).b(1));
            }
        }
        return any;
    }

    /** 0x1A01 (options, kind 11): the tasks an NPC gives that are not handed back yet. */
    static void taskMenu(World world, Client c, int npcId) {
        int[] log = log(world, c);
        int n = 0;
        for (int k = 0; k < TASKS.length; k++) {
            n += TASKS[k][1] == npcId && log[k] != FINISHED ? 1 : 0;
        }
        int[] menu = new int[n + 1];
        menu[0] = npcId;
        Out o = frame(npcId).u(name(npcId)).b(n);
        n = 0;
        for (int k = 0; k < TASKS.length; k++) {
            if (TASKS[k][1] == npcId && log[k] != FINISHED) {
                menu[++n] = k;
                o.u("t" + TASKS[k][0]).b(0);
            }
        }
        state(world).menus.put(new Integer(c.role.id), menu);
        c.add(o);
    }

    /** 0x1A01 (options, kind 11): a structure's services: the stage it goes to, lock (1) or not (0), the pet to feed. */
    static void buildingMenu(World world, Client c, int id) {
        int[] b = building(world, id);
        state(world).menus.put(new Integer(c.role.id), new int[] {id, 0, 1, 2});
        c.add(frame(id).u(name(id)).b(3).u("" + (b[0] % 3 + 1)).b(0).u("" + (1 - b[1])).b(0).u(name(PETS[0][0])).b(0));
    }

    /** The head of a menu frame answering the scene the client opened (target 0: the first level). */
    static Out frame(int scene) {
        return new Out(0x1A01).i(scene).i(0).b(CATEGORY).b(2);
    }

    /** A row of the open NPC menu chosen (the scene is the NPC or structure it belongs to). */
    static void choose(World world, Client c, int row, int scene) {
        Integer key = new Integer(c.role.id);
        int[] menu = (int[]) state(world).menus.get(key);
        if (menu == null || menu[0] != scene || row < 0 || row >= menu.length - 1) {
            c.ack();
            return;
        }
        if (npc(scene) == null) {
            useBuilding(world, c, scene, menu[row + 1]);
        } else {
            useTask(world, c, row, menu[row + 1]);
        }
    }

    /**
     * The reward's count on the quick bar: the bar again (Items.quickBar gives the bag's consumables
     * the slots no command or skill holds), then 0x0422 (bar from 1, slot of its 8, kind, count).
     */
    static void barCount(World world, Client c) {
        Items.Stock st = Items.stock(world, c);
        c.add(Items.quickBar(st, c.player));
        int slot = -1;
        int amount = 0;
        Vector placed = new Vector();
        for (int i = 0; i < st.bag.size(); i++) {
            Items.Thing t = (Items.Thing) st.bag.elementAt(i);
            if (Items.kind(t.kind)[2] >= 0 || placed.contains(new Integer(t.kind))) {
                continue;
            }
            placed.addElement(new Integer(t.kind));
            slot++;
            while (slot < 26 && (Combat.skillAt(c.player, slot) != 0 || isCommandSlot(slot))) {
                slot++;
            }
            if (t.kind == REWARD_KIND && slot < 26) {
                amount = t.amount;
                break;
            }
        }
        if (amount > 0) {
            c.add(new Out(0x0422).b(1).b(slot / 8 + 1).b(slot % 8).i(REWARD_KIND).s(amount));
        }
    }

    static boolean isCommandSlot(int slot) {
        for (int k = 0; k < World.QUICK_BAR.length; k++) {
            if (World.QUICK_BAR[k][0] == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * A task of the NPC's menu chosen: an offered one is taken (0x0F11 event 1) and its row taken off
     * the NPC's list (0x1A06); a done one is handed back (0x0F11 event 2) for its gold, exp and an
     * item (0x1A03 puts it in the bag); either way the menu is cleared (0x1A05) and closed (0x1A04).
     * One still to do shows what is left (0x0F08).
     */
    static void useTask(World world, Client c, int row, int k) {
        int[] log = log(world, c);
        int[] t = TASKS[k];
        World.Actor p = c.player;
        if (log[k] == OFFERED) {
            log[k] = ACCEPTED;
            c.add(new Out(0x0F11).b(1).i(t[0]).u("t" + t[0]).s(t[1]).b(0).b(ACCEPTED));
            c.add(new Out(0x1A06).b(CATEGORY).b(0).i(row));
        } else if (log[k] == DONE) {
            log[k] = FINISHED;
            p.gold += t[3];
            p.exp += t[4];
            c.add(new Out(0x0403).b(1).i(t[3]));
            c.add(new Out(0x0404).b(1).i(t[4]).i(p.exp).i(p.expMax));
            if (p.exp >= p.expMax) {
                p.level++;
                p.exp -= p.expMax;
                p.maxHp += 20;
                p.hp = p.maxHp;
                c.add(new Out(0x0402).i(p.id).s(p.level).i(p.maxHp).i(p.maxMp).s(1));
            }
            c.add(reward(world, c));
            barCount(world, c);
            c.add(new Out(0x0F11).b(2).i(t[0]).u("t" + t[0]));
        } else {
            c.add(new Out(0x0F08).i(t[0]).i(t[2]).b(0).u(objective(k, log[k])).b(0));
            return;
        }
        state(world).menus.remove(new Integer(c.role.id));
        c.add(new Out(0x1A05));
        c.add(new Out(0x1A04));
    }

    /** The reward item joins the player's bag (of the items part); 0x1A03 replaces its bag entry. */
    static Out reward(World world, Client c) {
        Items.Stock st = Items.stock(world, c);
        Items.Thing t = null;
        for (int i = 0; i < st.bag.size(); i++) {
            if (((Items.Thing) st.bag.elementAt(i)).kind == REWARD_KIND) {
                t = (Items.Thing) st.bag.elementAt(i);
            }
        }
        if (t == null) {
            t = new Items.Thing();
            t.id = world.server.newId();
            t.kind = REWARD_KIND;
            st.bag.addElement(t);
        }
        t.amount++;
        int[] kind = Items.kind(REWARD_KIND);
        // readEntry(in, true): place, id, kind, name, type; no properties, no durability, price, no colours
        return new Out(0x1A03).b(CATEGORY).b(st.bag.indexOf(t)).i(t.id).s(t.kind).u(Items.name(t.kind)).b(kind[1])
                .b(-1).u("").b(0).b(0).s(0).i(kind[4]).u("").s(0).s(0).b(0);
    }

    /**
     * A service of the structure: 0 raises its stage (the map's structures again, 0x2D02, then the
     * stage, 0x0F06), 1 locks or unlocks it, 2 feeds the pet; everyone on the map sees it. The menu
     * closes.
     */
    static void useBuilding(World world, Client c, int id, int service) {
        int[] b = building(world, id);
        World.Actor p = c.player;
        if (service == 0) {
            b[0] = b[0] % 3 + 1;
            // readScene: no players, no units, the structure built anew, no blocks, no creatures
            world.tellMap(p.map, new Out(0x2D02).s(0).b(0).s(1).i(id).u(name(id)).u("").b(0).u("").b(0).b(1)
                    .b(World.STRUCTURE_X).b(World.STRUCTURE_Y).b(0).b(0).s(0).s(0).b(0).s(0));
            world.tellMap(p.map, new Out(0x0F06).i(id).b(b[0]));
            tellBuilding(world, p.map, id);
        } else if (service == 1) {
            b[1] = 1 - b[1];
            b[2] = b[1];
            tellBuilding(world, p.map, id);
        } else {
            for (int k = 0; k < PETS.length; k++) {
                if (PETS[k][1] == p.map) {
                    int[] pet = pet(world, PETS[k][0]);
                    pet[1] = Math.min(100, pet[1] + 10);
                    pet[0] = pet[1] / 25;
                    pet[2] = 1;
                    for (int a = 0; a < world.actors.size(); a++) {
                        World.Actor o = (World.Actor) world.actors.elementAt(a);
                        if (o.owner != null && o.map == p.map) {
                            addPet(world, o.owner, PETS[k][0]);
                        }
                    }
                }
            }
        }
        state(world).menus.remove(new Integer(c.role.id));
        c.add(new Out(0x1A04));
    }

    /** Everyone on the map gets the structure's state again. */
    static void tellBuilding(World world, int mapId, int id) {
        for (int a = 0; a < world.actors.size(); a++) {
            World.Actor o = (World.Actor) world.actors.elementAt(a);
            if (o.owner != null && o.map == mapId) {
                addBuildingState(world, o.owner, id);
            }
        }
    }
}

package stubs;

import java.io.DataInputStream;
import java.io.IOException;

/** The stand-in server's answers about NPCs, tasks, pets and buildings (J13, J15, J19). */
class Quests {
    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            default:
                return false;
        }
    }
}

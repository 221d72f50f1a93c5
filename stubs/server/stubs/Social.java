package stubs;

import java.io.DataInputStream;
import java.io.IOException;

/** The stand-in server's answers about chat, party, friends, trade and exchange (J16, J17, J18). */
class Social {
    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            default:
                return false;
        }
    }
}

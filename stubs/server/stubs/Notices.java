package stubs;

import java.io.DataInputStream;
import java.io.IOException;

/** The stand-in server's answers about settings and notices (J22, J23). */
class Notices {
    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            default:
                return false;
        }
    }
}

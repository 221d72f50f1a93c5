package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One packet of the stand-in server: the opcode, then fields written as the client reads them. */
class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(bytes);

    Out(int opcode) {
        s(opcode);
    }

    Out b(int v) {
        try {
            data.writeByte(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    Out s(int v) {
        b(v >> 8);
        return b(v);
    }

    Out i(int v) {
        s(v >> 16);
        return s(v);
    }

    Out l(long v) {
        i((int) (v >> 32));
        return i((int) v);
    }

    Out u(String v) {
        try {
            data.writeUTF(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    Out raw(byte[] v) {
        for (int k = 0; k < v.length; k++) {
            b(v[k]);
        }
        return this;
    }

    byte[] bytes() {
        return bytes.toByteArray();
    }
}

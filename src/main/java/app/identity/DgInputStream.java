package app.identity;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The content of a card's data group file as its parsers read it: fixed-width fields one after
 * another, or data objects (a two-byte tag, a BER length, the value) found by their tag.
 */
public class DgInputStream extends ByteArrayInputStream {

    public DgInputStream(byte[] file) {
        super(file);
    }

    /** The next {@code length} bytes; the file must hold them. */
    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        if (length > 0 && read(bytes, 0, length) < length) {
            throw new EOFException("The data group ends inside a field");
        }
        return bytes;
    }

    /** The next data object's tag, or -1 at the end of the file. */
    public int readTag() throws IOException {
        if (available() == 0) {
            return -1;
        }
        byte[] tag = readBytes(2);
        return (tag[0] & 0xFF) << 8 | (tag[1] & 0xFF);
    }

    /** A BER length: one byte below 0x80, else 0x81 or 0x82 followed by that many length bytes. */
    public int readLength() throws IOException {
        int first = readBytes(1)[0] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (byte b : readBytes(first & 0x7F)) {
            length = length << 8 | (b & 0xFF);
        }
        return length;
    }

    /** The value of the data object with {@code tag}, looked for from the start of the file. */
    public byte[] readValue(int tag) throws IOException {
        reset();
        for (int next = readTag(); next != -1; next = readTag()) {
            byte[] value = readBytes(readLength());
            if (next == tag) {
                return value;
            }
        }
        throw new EOFException(String.format("The data group has no data object %04X", tag));
    }
}

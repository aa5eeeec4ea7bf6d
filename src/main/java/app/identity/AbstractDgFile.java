package app.identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A chip file of fixed-width fields: keeps the file's bytes and has the subclass read its fields
 * from them once, in order.
 */
public abstract class AbstractDgFile {

    private final byte[] encoded;
    private final Charset charset;

    protected AbstractDgFile(byte[] file, Charset charset) throws IOException {
        this.encoded = file;
        this.charset = charset;
        read(new DgInputStream(new ByteArrayInputStream(file)));
    }

    public abstract void read(DgInputStream in) throws IOException;

    /** The next {@code length} bytes as text; a file that ends sooner throws EOFException. */
    protected String readString(DgInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, charset);
    }

    protected void skip(DgInputStream in, int length) throws IOException {
        in.readFully(new byte[length]);
    }

    public byte[] getEncoded() {
        return encoded;
    }
}

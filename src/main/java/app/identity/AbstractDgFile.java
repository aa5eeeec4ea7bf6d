package app.identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * A chip file of fixed-width fields: keeps the file's bytes and has the subclass read its fields
 * from them once, in order. Like a data group of a card's file system, the file is one BER-TLV
 * data object; the fields are its value.
 */
public abstract class AbstractDgFile {

    private final byte[] encoded;
    private final Charset charset;

    protected AbstractDgFile(byte[] file, Charset charset) throws IOException {
        this.encoded = file;
        this.charset = charset;
        TLVInputStream dataGroup = new TLVInputStream(new ByteArrayInputStream(file));
        dataGroup.readTag();
        dataGroup.readLength();
        read(new DgInputStream(new ByteArrayInputStream(dataGroup.readValue())));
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

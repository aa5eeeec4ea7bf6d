package app.identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * A card data group file, parsed by its subclass's {@code read} when it is made; its text fields
 * are in {@code charset}. Like any data group in a card's file system, the file is one BER-TLV
 * data object (whose header gives the file's length); {@code read} gets its value.
 */
public abstract class AbstractDgFile {

    private final byte[] encoded;

    protected final Charset charset;

    protected AbstractDgFile(byte[] file, Charset charset) throws IOException {
        this.encoded = file.clone();
        this.charset = charset;
        TLVInputStream dataGroup = new TLVInputStream(new ByteArrayInputStream(file));
        dataGroup.readTag();
        dataGroup.readLength();
        read(new DgInputStream(dataGroup.readValue()));
    }

    public abstract void read(DgInputStream in) throws IOException;

    /** The file's bytes as the card gave them. */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /** The next {@code length} bytes as text. */
    protected String readString(DgInputStream in, int length) throws IOException {
        return new String(in.readBytes(length), charset);
    }

    protected void skip(DgInputStream in, int length) throws IOException {
        in.readBytes(length);
    }
}

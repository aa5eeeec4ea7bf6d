package app.identity;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A data group file of tagged data objects (see {@link DgInputStream}), whose values are found by
 * their tag.
 */
public abstract class AbstractTlvDgFile extends AbstractDgFile {

    protected AbstractTlvDgFile(byte[] file, Charset charset) throws IOException {
        super(file, charset);
    }

    /** Reads every data object to the end of the file, so a file that doesn't parse throws. */
    @Override
    public void read(DgInputStream in) throws IOException {
        while (in.readTag() != -1) {
            in.readBytes(in.readLength());
        }
    }

    /** The value of the data object with {@code tag} as text. */
    @Override
    protected String readString(DgInputStream in, int tag) throws IOException {
        return new String(readBytes(in, tag), charset);
    }

    protected byte[] readBytes(DgInputStream in, int tag) throws IOException {
        return in.readValue(tag);
    }
}

package app.identity;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The bytes of a chip file as its parser reads them.
 */
public class DgInputStream extends DataInputStream {

    public DgInputStream(InputStream in) {
        super(in);
    }
}

/*
 * Turns a card's second data group into a Data holder: read takes one 8-character expiry date,
 * trims it and closes the stream even when reading fails.
 */
package app.identity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The Bahrain ID's second file: the card's expiry date (yyyyMMdd).
 */
public final class DG2File extends AbstractDgFile {

    public static final Charset charset = StandardCharsets.UTF_8;

    public Data data;

    public DG2File(byte[] file) throws IOException {
        super(file, charset);
    }

    @Override
    public final void read(DgInputStream in) throws IOException {
        try {
            // Trimming removes whitespace around the yyyyMMdd value; if the read throws, data
            // keeps its earlier value.
            String expiryDate = readString(in, 8).trim();

            data = new Data(expiryDate);
        } finally {
            in.close();
        }
    }

    public static final class Data {
        public final String expiryDate;

        public Data(String expiryDate) {
            this.expiryDate = expiryDate;
        }
    }
}

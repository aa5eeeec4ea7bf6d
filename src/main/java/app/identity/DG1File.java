/*
 * Turns a card's first data group into a Data holder: read takes a 9-character card number, then
 * an 8-character date of birth, trims each and closes the stream even when reading fails.
 */
package app.identity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The Bahrain ID's first file: the card number (9 characters) and the date of birth (yyyyMMdd).
 */
public final class DG1File extends AbstractDgFile {

    public static final Charset charset = StandardCharsets.UTF_8;

    public Data data;

    public DG1File(byte[] file) throws IOException {
        super(file, charset);
    }

    @Override
    public final void read(DgInputStream in) throws IOException {
        try {
            String documentNumber = readString(in, 9).trim();
            String dateOfBirth = readString(in, 8).trim();

            // Data is assigned only after both reads succeed, so a failed read leaves data
            // unchanged.
            data = new Data(documentNumber, dateOfBirth);
        } finally {
            in.close();
        }
    }

    public static final class Data {
        public final String documentNumber;
        public final String dateOfBirth;

        public Data(String documentNumber, String dateOfBirth) {
            this.documentNumber = documentNumber;
            this.dateOfBirth = dateOfBirth;
        }
    }
}

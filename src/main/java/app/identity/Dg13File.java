/*
 * Parses a tag-based data group into four text fields, handing UTF-16LE to the base parser as its
 * charset. read pulls one string and three byte values from the stream in a fixed sequence and
 * renders the byte values as hex text. It stores the result in data, and the stream is closed
 * whether or not parsing succeeds.
 */
package app.identity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.util.Hex;

public final class Dg13File extends AbstractTlvDgFile {

    public static final Charset charset = StandardCharsets.UTF_16LE;

    /**
     * Assigned only at the end of read, after all four fields have been read, so a failure partway
     * leaves it unchanged.
     */
    public Data data;

    public Dg13File(byte[] file) throws IOException {
        super(file, charset);
    }

    @Override
    public final void read(DgInputStream in) throws IOException {
        try {
            String sponsorRelationship = readString(in, 0xAD2D);
            // The remaining three fields are read as raw bytes and turned into hex strings rather
            // than decoded with the charset.
            String sponsorNumber = Hex.toHexString(readBytes(in, 0x2D2E));
            String sponsorIssueDate = Hex.toHexString(readBytes(in, 0x4D2F));
            String sponsorExpiryDate = Hex.toHexString(readBytes(in, 0x4D30));

            data = new Data(sponsorRelationship, sponsorNumber, sponsorIssueDate, sponsorExpiryDate);
        } finally {
            // Closing in finally releases the stream even when a read throws and the exception
            // propagates to the caller.
            in.close();
        }
    }

    @Override
    public final String toString() {
        return "DG13File{" +
                "data=" + data +
                '}';
    }

    public static final class Data {
        public final String sponsorRelationship;
        public final String sponsorNumber;
        public final String sponsorIssueDate;
        public final String sponsorExpiryDate;

        public Data(String sponsorRelationship, String sponsorNumber, String sponsorIssueDate, String sponsorExpiryDate) {
            this.sponsorRelationship = sponsorRelationship;
            this.sponsorNumber = sponsorNumber;
            this.sponsorIssueDate = sponsorIssueDate;
            this.sponsorExpiryDate = sponsorExpiryDate;
        }

        @Override
        public final String toString() {
            return "Data{" +
                    "sponsorRelationship='" + sponsorRelationship + '\'' +
                    ", sponsorNumber='" + sponsorNumber + '\'' +
                    ", sponsorIssueDate='" + sponsorIssueDate + '\'' +
                    ", sponsorExpiryDate='" + sponsorExpiryDate + '\'' +
                    '}';
        }
    }
}

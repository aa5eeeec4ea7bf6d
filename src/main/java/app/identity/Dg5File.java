/*
 * Parses a fixed-layout data group of contact and address fields, handing UTF-8 to the base parser
 * as its charset. read consumes the stream strictly in order, skipping spans between fields. It
 * trims surrounding whitespace from each string and packs them into one Data value. The stream is
 * closed in a finally block whatever the outcome.
 */
package app.identity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Dg5File extends AbstractDgFile {

    public static final Charset charset = StandardCharsets.UTF_8;

    public Data data;

    public Dg5File(byte[] file) throws IOException {
        super(file, charset);
    }

    @Override
    public final void read(DgInputStream in) throws IOException {
        try {
            // Each call advances the stream, so this sequence is the layout: resizing or
            // reordering one read or skip shifts every field after it. The counts passed to
            // readString and skip here sum to 64 + 36 + 5 + 4 + 7 + 6 + 62 + 128 + 4 + 64 + 128 +
            // 4 = 512.
            String email = readString(in, 64).trim();
            // Two consecutive skips, 36 and then 5, pass over spans whose contents are not kept.
            skip(in, 36);

            skip(in, 0x05);
            String flatNumber = readString(in, 0x04).trim();
            String buildingNumber = readString(in, 0x07).trim();
            String roadNumber = readString(in, 0x06).trim();
            String roadName = readString(in, 0x3E).trim();
            String roadNameArabic = readString(in, 0x80).trim();
            String blockNumber = readString(in, 0x04).trim();
            String areaName = readString(in, 0x40).trim();
            String areaNameArabic = readString(in, 0x80).trim();
            // The trailing span is consumed but nothing from it is stored.
            skip(in, 0x04);

            // Assigned only after every field has been read, so a failure partway leaves data
            // unchanged.
            data = new Data(email, flatNumber, buildingNumber, roadNumber, roadName, roadNameArabic, blockNumber, areaName, areaNameArabic);
        } finally {
            in.close();
        }
    }

    @Override
    public final String toString() {
        return "DG5File{" +
                "data=" + data +
                '}';
    }

    /**
     * When built by read, every string it holds has already been trimmed.
     */
    public static final class Data {
        public final String email;
        public final String flatNumber;
        public final String buildingNumber;
        public final String roadNumber;
        public final String roadName;
        public final String roadNameArabic;
        public final String blockNumber;
        public final String areaName;
        public final String areaNameArabic;

        public Data(String email, String flatNumber, String buildingNumber, String roadNumber, String roadName, String roadNameArabic, String blockNumber, String areaName, String areaNameArabic) {
            this.email = email;
            this.flatNumber = flatNumber;
            this.buildingNumber = buildingNumber;
            this.roadNumber = roadNumber;
            this.roadName = roadName;
            this.roadNameArabic = roadNameArabic;
            this.blockNumber = blockNumber;
            this.areaName = areaName;
            this.areaNameArabic = areaNameArabic;
        }

        @Override
        public final String toString() {
            return "Data{" +
                    "email='" + email + '\'' +
                    ", flatNumber='" + flatNumber + '\'' +
                    ", buildingNumber='" + buildingNumber + '\'' +
                    ", roadNumber='" + roadNumber + '\'' +
                    ", roadName='" + roadName + '\'' +
                    ", roadNameArabic='" + roadNameArabic + '\'' +
                    ", blockNumber='" + blockNumber + '\'' +
                    ", areaName='" + areaName + '\'' +
                    ", areaNameArabic='" + areaNameArabic + '\'' +
                    '}';
        }
    }
}

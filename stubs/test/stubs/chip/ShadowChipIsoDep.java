// Stand-in for the phone's NFC link to a chip: a Robolectric shadow of IsoDep (registered in robolectric.properties)
// whose transceive reaches the simulated Chip that the run placed in the field with NfcField.
package stubs.chip;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {

    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (NfcField.INSTANCE.chipFor(tag) == null) {
            throw new TagLostException("Tag was lost.");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        Chip chip = NfcField.INSTANCE.chipFor(tag);
        if (chip == null) {
            throw new TagLostException("Tag was lost.");
        }
        return chip.transceive(data);
    }

    @Resetter
    public static void reset() {
        NfcField.INSTANCE.clear();
    }
}

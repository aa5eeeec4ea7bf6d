// Stand-in for scuba's Android IsoDepCardService (scuba-sc-android is not served): the CardService that
// CardService.getInstance(isoDep) finds by name; it sends each APDU through android.nfc.tech.IsoDep.transceive.
package net.sf.scuba.smartcards;

import android.nfc.tech.IsoDep;

import java.io.IOException;

public class IsoDepCardService extends CardService {

    private final IsoDep isoDep;
    private int apduCount;

    public IsoDepCardService(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        if (isOpen()) {
            return;
        }
        try {
            isoDep.connect();
        } catch (IOException e) {
            throw new CardServiceException("Could not connect to the chip", e);
        }
        state = SESSION_STARTED_STATE;
    }

    @Override
    public boolean isOpen() {
        return isoDep.isConnected();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU commandAPDU) throws CardServiceException {
        byte[] response;
        try {
            response = isoDep.transceive(commandAPDU.getBytes());
        } catch (IOException e) {
            throw new CardServiceException("Could not exchange an APDU with the chip", e);
        }
        if (response == null || response.length < 2) {
            throw new CardServiceException("The chip sent no status word");
        }
        ResponseAPDU responseAPDU = new ResponseAPDU(response);
        notifyExchangedAPDU(new APDUEvent(this, "ISODep", ++apduCount, commandAPDU, responseAPDU));
        return responseAPDU;
    }

    @Override
    public byte[] getATR() {
        // A contactless chip has no ATR; its historical bytes (type A) or higher-layer response (type B) stand for it.
        byte[] bytes = isoDep.getHistoricalBytes();
        return bytes != null ? bytes : isoDep.getHiLayerResponse();
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return isoDep.isExtendedLengthApduSupported();
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException ignored) {
            // The link is gone either way.
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        // transceive fails with an IOException (TagLostException among them) only when the link to the chip is broken.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}

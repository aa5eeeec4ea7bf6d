/*
 * Reports NFC hardware presence by checking for a default adapter.
 */
package app.identity

import android.content.Context
import android.nfc.NfcAdapter

object NfcSupport {
    fun isNfcAvailable(context: Context): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }
}

// Stand-in for the NFC field in front of the phone: the run places simulated chips there and gets their Tags,
// and delivers a Tag the way Android's NFC service does to an activity that has foreground dispatch on.
package stubs.chip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object NfcField {
    private val chips = HashMap<ByteBuffer, Chip>()
    private var serial = 0

    /** Puts [chip] in the field and returns the Tag a phone would see for it (NFC-A with ISO-DEP). */
    fun place(chip: Chip): Tag {
        val id = ByteBuffer.allocate(7).put(0x04).putInt(++serial).array()
        chips[ByteBuffer.wrap(id)] = chip
        return Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP), arrayOf(Bundle(), Bundle()), 0L)
    }

    /** Takes the chip away: its IsoDep then fails with TagLostException. */
    fun remove(tag: Tag) {
        chips.remove(ByteBuffer.wrap(tag.id))
    }

    fun chipFor(tag: Tag?): Chip? = tag?.let { chips[ByteBuffer.wrap(it.id)] }

    fun clear() = chips.clear()

    /** Gives the device an NFC adapter, switched on. */
    fun enableNfc(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
    }

    /**
     * Holds [tag] to the phone while the controller's activity is in front: like Android's NFC service, fills the
     * PendingIntent the activity gave enableForegroundDispatch with ACTION_TECH_DISCOVERED and the Tag, and
     * delivers it to the activity (onPause, onNewIntent, onResume).
     */
    fun tap(controller: ActivityController<out Activity>, tag: Tag) {
        val activity = controller.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        check(adapter.enabledActivity === activity && adapter.intent != null) { "foreground dispatch is not on for $activity" }
        check(adapter.techLists.orEmpty().any { IsoDep::class.java.name in it }) { "foreground dispatch does not ask for IsoDep" }
        val intent = Intent(shadowOf(adapter.intent).savedIntent)
            .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, tag.id)
        controller.newIntent(intent)
    }
}

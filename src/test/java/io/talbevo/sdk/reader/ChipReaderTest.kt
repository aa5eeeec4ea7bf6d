/*
 * Reader tests for chip documents built by passportChip: the passport and several national IDs.
 * Each test starts a reader through ReaderTest's enrollment and taps a chip built with the
 * features that type needs: active authentication, EC keys, chip authentication or extra data
 * groups. It then checks the uploaded parts, the chip's command log, or the result the reader
 * finishes with. Other tests cover the help pager, a tag lost mid-read, NFC missing or turned off,
 * skipping, the forced-reading timeout and the back button. The shared backend is reset in setUp,
 * so request counts see only the current test.
 */
package io.talbevo.sdk.reader

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.identity.ErrorStatus
import app.identity.R
import io.talbevo.sdk.core.CLOCK_TURN
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.ReadingSpecification
import io.talbevo.sdk.core.waitFor
import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.backend.ReadRoutes
import stubs.chip.Lds
import stubs.chip.NfcField
import stubs.chip.passportChip

@RunWith(RobolectricTestRunner::class)
class ChipReaderTest : ReaderTest() {

    @Test
    fun passportReaderShowsItsHelpReadsSodDg1Dg2AndUploadsThem() {
        val chip = passportChip("P1234567", DOB, DOE)
        val reader = startReader(DocumentType.PASSPORT, "P1234567")

        // Opens the help before any chip is tapped; idle then runs the posted main-thread work, so
        // the fragment transaction has finished before the pager is inspected.
        reader.get().findViewById<View>(R.id.btnHelp).performClick()
        idle()
        // The help pager has four pages.
        assertEquals(4, reader.get().findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // Back closes the help and leaves the reader in place, ready for the read below.
        reader.get().onBackPressed()
        idle()
        assertNull((reader.get() as FragmentActivity).supportFragmentManager.findFragmentByTag("help_fragment"))

        val upload = readsToOk(reader, chip, "passport")
        // The passport upload holds only these three parts.
        assertEquals(setOf("dg1", "dg2", "sod"), upload.parts.keys)
        // dg1 is the chip's file 0x0101, uploaded unchanged.
        assertArrayEquals(chip.applets[0].files[0x0101], upload.parts["dg1"])
    }

    @Test
    fun algeriaReaderRunsActiveAuthenticationAndUploadsTheListedGroups() {
        // dg11 and dg12 are turned on here so that they appear in the upload.
        val chip = passportChip("D1234567", DOB, DOE, "I<", activeAuthentication = true, dg11 = true, dg12 = true)
        val upload = readsToOk(startReader(DocumentType.DZA_ID, "D1234567"), chip, "dza/id")
        assertEquals(setOf("dg1", "dg2", "dg11", "dg12", "dg15", "sod"), upload.parts.keys)
        // Every part, dg15 included, carries data, because this chip has active authentication.
        assertTrue(upload.parts.values.all { it.isNotEmpty() })
        assertTrue(chip.commands.any { it.ins == 0x88 })
    }

    @Test
    fun turkeyReaderRunsActiveAuthenticationAndUploads() {
        val chip = passportChip("T1234567", DOB, DOE, "ID", activeAuthentication = true)
        val upload = readsToOk(startReader(DocumentType.TUR_ID, "T1234567"), chip, "tur/id")
        // dg15 is filled, while dg11 is sent empty because this chip was built without it.
        assertTrue(upload.parts["dg15"]!!.isNotEmpty() && upload.parts["dg11"]!!.isEmpty())
        assertTrue(chip.commands.any { it.ins == 0x88 })
    }

    @Test
    fun activeAuthenticationWithAnEcKeyVerifiesWithTheAlgorithmDg14Names() {
        for ((type, code) in listOf(DocumentType.TUR_ID to "ID", DocumentType.DZA_ID to "I<", DocumentType.SEN_ID to "I<")) {
            val chip = passportChip("E1234567", DOB, DOE, code, activeAuthentication = true, ecActiveAuthentication = true)
            // The route comes from the type name, for example TUR_ID gives "tur/id". readsToOk
            // passes only if the read ends with RESULT_OK and one upload.
            readsToOk(startReader(type, "E1234567"), chip, type.name.lowercase().replace('_', '/'))
        }
    }

    @Test
    fun forcedReadingTimeoutRunsOnAfterAFailedUpload() {
        for ((type, code) in listOf(DocumentType.PASSPORT to "P<", DocumentType.DZA_ID to "I<", DocumentType.TUR_ID to "ID", DocumentType.SEN_ID to "I<", DocumentType.GHA_ID to "I<")) {
            // All five types use one number, each with the document code its reader expects.
            assertTimeoutRunsOnAfterAFailedUpload(type, "F1234567", passportChip("F1234567", DOB, DOE, code))
        }
    }

    @Test
    fun senegalReaderReadsAChipWithoutDg15AndUploads() {
        val chip = passportChip("S1234567", DOB, DOE, "I<", dg11 = true)
        val upload = readsToOk(startReader(DocumentType.SEN_ID, "S1234567"), chip, "sen/id")
        // Without active authentication the chip has no dg15, so that part is sent empty.
        assertTrue(upload.parts["dg15"]!!.isEmpty() && upload.parts["dg11"]!!.isNotEmpty())
    }

    @Test
    fun ghanaReaderRunsChipAuthenticationAndUploadsDg14() {
        val chip = passportChip("G1234567", DOB, DOE, "I<", chipAuthentication = true)
        val upload = readsToOk(startReader(DocumentType.GHA_ID, "G1234567"), chip, "gha/id")
        // dg14 is the chip's file 0x010E.
        assertArrayEquals(chip.applets[0].files[0x010E], upload.parts["dg14"])
        assertTrue(chip.commands.any { it.ins == 0x22 })
    }

    @Test
    fun aChipThatRefusesTheScannedKeyShowsTheMismatchAndSendsTheDocumentBackToTheScan() {
        // The chip is keyed to X7654321 while the scan says D1234567.
        assertMismatchSendsBackToScan(startReader(DocumentType.DZA_ID, "D1234567"), passportChip("X7654321", DOB, DOE, "I<"))
        assertTrue(backend.requests.none { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun aLostTagShowsTheErrorAndTheReaderWaitsForTheChipAgain() {
        val chip = passportChip("T1234567", DOB, DOE, "ID")
        val reader = startReader(DocumentType.TUR_ID, "T1234567")
        // The tag is taken away before the tap, so the reader gets one that is already gone.
        val lost = NfcField.place(chip).also { NfcField.remove(it) }
        NfcField.tap(reader, lost)
        val error = reader.get().findViewById<View>(R.id.errorView)
        // The error view first shows and then hides again; only after that does the same chip read
        // successfully.
        waitFor(CLOCK_TURN) { error.takeIf { it.visibility == View.VISIBLE } }
        waitFor(CLOCK_TURN) { error.takeIf { it.visibility == View.GONE } }
        readsToOk(reader, chip, "tur/id")
    }

    @Test
    fun uploadsTheServerRefusesFinishWithReadingInvalidDocument() {
        // The scan the session holds names another document than the chip: READ_DOCUMENT_VALIDATION_FAILED.
        for ((type, code) in listOf(DocumentType.PASSPORT to "P<", DocumentType.DZA_ID to "I<", DocumentType.TUR_ID to "ID", DocumentType.SEN_ID to "I<", DocumentType.GHA_ID to "I<")) {
            val reader = startReader(type, "N1234567")
            // The server's scan is overwritten after the reader has its own, so the reader uploads
            // and the server refuses.
            backend.session(TOKEN).data[ReadRoutes.SCANNED] = scan("N7654321")
            NfcField.tap(reader, NfcField.place(passportChip("N1234567", DOB, DOE, code)))
            assertEquals(ErrorStatus.READING_INVALID_DOCUMENT, finished(reader).resultIntent.getSerializableExtra("key_error"))
        }
        // A face image changed after the document was signed: READ_DOCUMENT_INVALID_SIGNATURE.
        val chip = passportChip("P1234567", DOB, DOE).apply { applets[0].files[0x0102] = Lds.dg2(Lds.faceJpeg(30, 40)) }
        val reader = startReader(DocumentType.PASSPORT, "P1234567")
        NfcField.tap(reader, NfcField.place(chip))
        assertEquals(ErrorStatus.READING_INVALID_DOCUMENT, finished(reader).resultIntent.getSerializableExtra("key_error"))
        // Six uploads: five from the loop and one for the altered face image.
        assertEquals(6, backend.requests.count { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun failedActiveOrChipAuthenticationFinishesWithChipValidationFailed() {
        // DG15 holds another key than the one the chip signs with; a smaller modulus, so the signature decrypts under
        // DG15's key and is refused, rather than being too large for it (a crypto error, shown as a read error).
        val senegal = passportChip("S1234567", DOB, DOE, "I<", activeAuthentication = true).apply {
            val dg15Modulus = (applets[0].aaKey as RSAPrivateKey).modulus
            // Draws fresh key pairs until the first with a smaller modulus than the original, and
            // makes it the key the chip signs with.
            applets[0].aaKey = generateSequence { Lds.rsaKeyPair().private as RSAPrivateKey }.first { it.modulus < dg15Modulus }
        }
        val sen = startReader(DocumentType.SEN_ID, "S1234567")
        NfcField.tap(sen, NfcField.place(senegal))
        assertEquals(ErrorStatus.CHIP_VALIDATION_FAILED, finished(sen).resultIntent.getSerializableExtra("key_error"))
        // The chip knows its chip-authentication key under another id than DG14 gives.
        val ghana = passportChip("G1234567", DOB, DOE, "I<", chipAuthentication = true).apply { applets[0].caKeyId = BigInteger.TWO }
        val gha = startReader(DocumentType.GHA_ID, "G1234567")
        NfcField.tap(gha, NfcField.place(ghana))
        assertEquals(ErrorStatus.CHIP_VALIDATION_FAILED, finished(gha).resultIntent.getSerializableExtra("key_error"))
        // Neither failed check lets an upload go out.
        assertTrue(backend.requests.none { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun withoutNfcTheStepIsSkippedOrQuitAsReadingIsForced() {
        // beforeStart runs after the enrollment but before the reader is built, so the reader
        // starts on a device with no NFC hardware. The step is not forced, so it is skipped.
        assertSkipped(finished(startReader(DocumentType.PASSPORT, "P1234567") { ShadowNfcAdapter.setNfcHardwareExists(false) }))
        // Puts the hardware back for the cases below.
        ShadowNfcAdapter.setNfcHardwareExists(true)

        // NFC is present but turned off, so each reader below opens a dialog.
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(context)).setEnabled(false)
        val optional = startReader(DocumentType.SEN_ID, "S1234567")
        // Its negative button skips an optional step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertSkipped(finished(optional))
        val forced = startReader(DocumentType.GHA_ID, "G1234567", ReadingSpecification(forceReading = true))
        // The same button on a forced step quits instead: the result is RESULT_CANCELED with no
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val quit = finished(forced)
        assertEquals(Activity.RESULT_CANCELED, quit.resultCode)
        assertNull(quit.resultIntent)
    }

    @Test
    fun skipTheForcedReadingTimeoutAndBackEndTheStep() {
        val skipped = startReader(DocumentType.DZA_ID, "D1234567")
        // btnRight skips a step that is not forced.
        skipped.get().findViewById<View>(R.id.btnRight).performClick()
        assertSkipped(finished(skipped))

        val forced = startReader(DocumentType.TUR_ID, "T1234567", ReadingSpecification(forceReading = true, timeoutInSeconds = 1))
        // Under forced reading the skip button is hidden, and only the timeout dialog offers a way
        // out.
        assertEquals(View.GONE, forced.get().findViewById<View>(R.id.btnRight).visibility)
        // With a 1-second timeout, the test waits until the dialog is actually showing.
        val timeout = waitFor(CLOCK_TURN) { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        timeout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining the timeout dialog skips the step even though it is forced.
        assertSkipped(finished(forced))

        val back = startReader(DocumentType.PASSPORT, "P1234567")
        back.get().onBackPressed()
        // Back asks for confirmation; confirming cancels the step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Activity.RESULT_CANCELED, finished(back).resultCode)
    }
}

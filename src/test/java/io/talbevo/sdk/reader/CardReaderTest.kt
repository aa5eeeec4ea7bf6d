/*
 * Drives the readers for three card types end to end under Robolectric. Each test starts a reader
 * through the enrollment that ReaderTest runs, places a simulated chip in the NFC field, and then
 * checks one of these: the upload the backend received, the result the reader finished with, or
 * the commands the chip logged. The licence reader also gets the scan's MRZ text and a generation
 * number as extra scan fields, which licence builds. Success, mismatch, forced-timeout, failed
 * chip-check and server-refusal cases run across all three types.
 */
package io.talbevo.sdk.reader

import android.widget.ProgressBar
import app.identity.ErrorStatus
import app.identity.R
import io.talbevo.sdk.core.domain.model.DocumentType
import java.security.interfaces.RSAPrivateKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.ReadRoutes
import stubs.chip.Chip
import stubs.chip.IdCards.nldMrz
import stubs.chip.Lds
import stubs.chip.NfcField
import stubs.chip.nldLicenceChip
import stubs.chip.omanIdChip
import stubs.chip.uaeIdChip

/** The Netherlands driving licence, Oman ID and UAE ID readers. */
@RunWith(RobolectricTestRunner::class)
class CardReaderTest : ReaderTest() {

    /**
     * Extra scan fields for the licence reader. The generation goes in as a string, so
     * licence(mrz, 2) yields "generation" to "2".
     */
    private fun licence(mrz: String, generation: Int) = mapOf("mrzText" to mrz, "generation" to "$generation")

    @Test
    fun licenceReaderOpensTheChipWithItsMrzChecksActiveAuthenticationByDg14AndUploads() {
        // The chip is keyed to the same number and MRZ that the scan carries, so this read is
        // expected to succeed.
        val chip = nldLicenceChip(nldMrz("5012345678"), "5012345678", DOB, DOE, generation = 2)
        val reader = startReader(DocumentType.NLD_DL, "5012345678", extra = licence(nldMrz("5012345678"), 2))
        val upload = readsToOk(reader, chip, "nld/dl")
        // A set comparison, so any group that is missing or extra fails the test.
        assertEquals(setOf("com", "dg1", "dg5", "dg6", "dg12", "dg13", "dg14", "sod"), upload.parts.keys)
        // The dg13 part must reach the server byte for byte as the chip's file 0x0D holds it.
        assertArrayEquals(chip.applets[0].files[0x0D], upload.parts["dg13"])
        // This is checked on the chip's own command log, not on anything the reader reports.
        assertTrue(chip.commands.any { it.ins == 0x88 })
        // The progress bar must stand at its end value, 100, once the read has finished.
        assertEquals(100, reader.get().findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun omanReaderReadsTheDataGroupsAndSendsAnEmptyPartForTheOneTheCardLacks() {
        val chip = omanIdChip("O12345678", DOB, DOE)
        val upload = readsToOk(startReader(DocumentType.OMN_ID, "O12345678"), chip, "omn/id")
        assertEquals(setOf("dg1", "dg2", "dg4", "dg6", "dg10", "dg11", "dg13"), upload.parts.keys)
        // The card lacks dg10, yet the part is still sent, with an empty body, rather than being
        // left out of the upload.
        assertTrue(upload.parts.getValue("dg10").isEmpty())
        assertArrayEquals(chip.applets[0].files[0x010D], upload.parts["dg13"])
    }

    @Test
    fun forcedReadingTimeoutRunsOnAfterAFailedUpload() {
        // The licence gets its MRZ extras, as in the other licence tests, here with generation 1.
        assertTimeoutRunsOnAfterAFailedUpload(DocumentType.OMN_ID, "O12345678", omanIdChip("O12345678", DOB, DOE))
        assertTimeoutRunsOnAfterAFailedUpload(DocumentType.UAE_ID, "784199012", uaeIdChip("784199012", DOB, DOE))
        val mrz = nldMrz("5012345678")
        assertTimeoutRunsOnAfterAFailedUpload(DocumentType.NLD_DL, "5012345678", nldLicenceChip(mrz, "5012345678", DOB, DOE), licence(mrz, 1))
    }

    @Test
    fun uaeReaderOpensAVersion1CardWithBacAndReadsBothApplets() {
        val chip = uaeIdChip("784199012", DOB, DOE)
        val upload = readsToOk(startReader(DocumentType.UAE_ID, "784199012"), chip, "uae/id")
        // The parts are counted, not named; the photography part is among them but empty.
        assertEquals(8, upload.parts.size)
        assertTrue(upload.parts.getValue("photography").isEmpty())
        // This part comes from the second applet's file 0x0A02, which shows that both applets were
        // read.
        assertArrayEquals(chip.applets[1].files[0x0A02], upload.parts["rootCertificate"])
        assertTrue(chip.commands.any { it.ins == 0x82 })
    }

    @Test
    fun chipsKeyedToOtherDataAndAVersion2CardWithOtherDatesShowTheMismatchAndUploadNothing() {
        // Every reader gets the scan number "784199012". The licence chip is keyed to 5087654321
        // while its MRZ extra names 5012345678. The Oman and first UAE chips carry other numbers.
        // The version-2 UAE chip matches the number but has the birth date 850101 against DOB
        // 900115.
        val cases = listOf<Triple<DocumentType, Chip, Map<String, Any>>>(
            Triple(DocumentType.NLD_DL, nldLicenceChip(nldMrz("5087654321"), "5087654321", DOB, DOE), licence(nldMrz("5012345678"), 1)),
            Triple(DocumentType.OMN_ID, omanIdChip("O87654321", DOB, DOE), emptyMap()),
            Triple(DocumentType.UAE_ID, uaeIdChip("784000000", DOB, DOE), emptyMap()),
            // No access control: the reader compares the scan with DG1 and DG3 itself.
            Triple(DocumentType.UAE_ID, uaeIdChip("784199012", "850101", DOE, version = 2), emptyMap()),
        )
        for ((type, chip, extra) in cases) {
            // type.name is the assertion message, so a failing case names its document type.
            assertMismatchSendsBackToScan(startReader(type, "784199012", extra = extra), chip, type.name)
        }
        // No case reaches the upload.
        assertTrue(backend.requests.none { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun aLicenceThatFailsActiveAuthenticationFinishesWithChipValidationFailed() {
        // DG13 holds another key than the one the chip signs with; a smaller modulus, so the signature decrypts under
        // DG13's key and is refused, rather than being too large for it (a crypto error, shown as a read error).
        val chip = nldLicenceChip(nldMrz("5012345678"), "5012345678", DOB, DOE).apply {
            val dg13Modulus = (applets[0].aaKey as RSAPrivateKey).modulus
            // Draws fresh key pairs lazily until the first one whose modulus is below the original
            // key's, and makes it the key the chip signs with.
            applets[0].aaKey = generateSequence { Lds.rsaKeyPair().private as RSAPrivateKey }.first { it.modulus < dg13Modulus }
        }
        val reader = startReader(DocumentType.NLD_DL, "5012345678", extra = licence(nldMrz("5012345678"), 1))
        NfcField.tap(reader, NfcField.place(chip))
        // The error arrives as the key_error extra of the result intent.
        assertEquals(ErrorStatus.CHIP_VALIDATION_FAILED, finished(reader).resultIntent.getSerializableExtra("key_error"))
        assertTrue(backend.requests.none { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun readsTheServerRefusesFinishWithReadingInvalidDocument() {
        // The session's scan names another document than the chip: READ_DOCUMENT_VALIDATION_FAILED.
        val cases = listOf<Triple<DocumentType, Chip, Map<String, Any>>>(
            Triple(DocumentType.NLD_DL, nldLicenceChip(nldMrz("D12345678"), "D12345678", DOB, DOE), licence(nldMrz("D12345678"), 1)),
            Triple(DocumentType.OMN_ID, omanIdChip("D12345678", DOB, DOE), emptyMap()),
            Triple(DocumentType.UAE_ID, uaeIdChip("D12345678", DOB, DOE, version = 2), emptyMap()),
        )
        for ((type, chip, extra) in cases) {
            val reader = startReader(type, "D12345678", extra = extra)
            // This overwrites the server's copy of the scan after startReader stored it. The
            // reader still holds the scan that fits the chip, so it uploads, and only the server
            // sees the mismatch.
            backend.session(TOKEN).data[ReadRoutes.SCANNED] = scan("N7654321")
            NfcField.tap(reader, NfcField.place(chip))
            assertEquals(type.name, ErrorStatus.READING_INVALID_DOCUMENT, finished(reader).resultIntent.getSerializableExtra("key_error"))
        }
        // Each of the three cases sent exactly one upload, so the refusal came after the upload.
        assertEquals(3, backend.requests.count { it.path.startsWith("api/v2/read/") })
    }
}

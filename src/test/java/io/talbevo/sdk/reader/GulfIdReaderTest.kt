/*
 * Reader tests for three Gulf ID cards whose chips come from BhrCard, qatIdChip and sauIdChip. The
 * cards take the companion's numbers and dates widened to full years ("19" + DOB, "20" + DOE),
 * while the scan stored by ReaderTest keeps the six-digit dates. readableCards builds one matching
 * card per type, and the server-refusal, server-error and timeout tests reuse it. The tests
 * compare uploaded parts with the chip's files, inspect the chip's command log, and check mismatch
 * handling and recovery after 503 answers.
 */
package io.talbevo.sdk.reader

import android.content.DialogInterface
import android.view.View
import app.identity.ErrorStatus
import app.identity.R
import io.talbevo.sdk.core.CLOCK_TURN
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.ReadingSpecification
import io.talbevo.sdk.core.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.ReadRoutes
import stubs.chip.BhrCard
import stubs.chip.Chip
import stubs.chip.NfcField
import stubs.chip.qatIdChip
import stubs.chip.sauIdChip

/** The Bahrain, Qatar and Saudi ID readers. */
@RunWith(RobolectricTestRunner::class)
class GulfIdReaderTest : ReaderTest() {

    @Test
    fun bahrainReaderOpensTheCardWithItsDefaultKeyAndUploadsBothApplicationsFiles() {
        // File 8 is removed from the first application so that the matching dg8 part is sent
        // empty, as checked at the end.
        val files = BhrCard.files(BHR, "19$DOB", "20$DOE").also { it.getValue(BhrCard.APP1).remove(8) }
        val chip = BhrCard.chip(files)
        val upload = readsToOk(startReader(DocumentType.BHR_ID, BHR), chip, "bhr/id")
        assertTrue(chip.commands.any { it.ins == 0x82 })
        // The dg1, dg3 and dg5 parts are the first application's files 1, 3 and 5.
        for ((part, file) in listOf("dg1" to 1, "dg3" to 3, "dg5" to 5)) assertArrayEquals(files.getValue(BhrCard.APP1)[file], upload.parts[part])
        // The second application's files 1 and 2 go up as app2DG1 and app2DG2.
        assertArrayEquals(files.getValue(BhrCard.APP2)[1], upload.parts["app2DG1"])
        assertArrayEquals(files.getValue(BhrCard.APP2)[2], upload.parts["app2DG2"])
        assertEquals(0, upload.parts.getValue("dg8").size)
    }

    @Test
    fun qatarReaderReadsTheFilePartsWithoutAccessControlAndUploadsThem() {
        val chip = qatIdChip(QAT, "19$DOB", "20$DOE")
        val upload = readsToOk(startReader(DocumentType.QAT_ID, QAT), chip, "qat/id")
        val files = chip.applets[0].files
        // Each named part is matched to the chip file it must hold unchanged.
        for ((part, fid) in listOf("infoIndexPart" to 0x0001, "infoDataPart" to 0x0002, "photoIndexPart" to 0x0101, "photoDataPart" to 0x0102)) {
            assertArrayEquals(files[fid], upload.parts[part])
        }
        // Unlike the Bahrain card, no command with instruction 0x82 reaches this chip.
        assertFalse(chip.commands.any { it.ins == 0x82 })
    }

    @Test
    fun saudiReaderOpensTheCardWithTheIdNumberSetsTheReadingOptionsAndUploads() {
        // Built without dg13, so that part is expected empty below.
        val chip = sauIdChip(SAU, "19$DOB", dg13 = false)
        val upload = readsToOk(startReader(DocumentType.SAU_ID, SAU), chip, "sau/id")
        // At least one command with class 0x80 and instruction 0x10 must have been sent.
        assertTrue(chip.commands.any { it.cla == 0x80 && it.ins == 0x10 })
        assertArrayEquals(chip.applets[0].files[0x0011], upload.parts["dg11"])
        assertArrayEquals(chip.applets[0].files[0x0018], upload.parts["dg18"])
        assertEquals(0, upload.parts.getValue("dg13").size)
    }

    @Test
    fun chipsThatDoNotMatchTheScanShowTheMismatchAndSendTheDocumentBackToTheScan() {
        // Bahrain: another expiry date in file 2; Qatar: another number; Saudi: the card refuses the scanned ID number (6982).
        for ((type, number, chip) in listOf(
            Triple(DocumentType.BHR_ID, BHR, BhrCard.chip(BhrCard.files(BHR, "19$DOB", "20330630"))),
            Triple(DocumentType.QAT_ID, QAT, qatIdChip("28463499999", "19$DOB", "20$DOE")),
            Triple(DocumentType.SAU_ID, SAU, sauIdChip("1099999999", "19$DOB"))
        )) {
            // The type name is the assertion message, so a failing card is named.
            assertMismatchSendsBackToScan(startReader(type, number), chip, type.name)
        }
        assertTrue(backend.requests.none { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun uploadsTheServerRefusesFinishWithReadingInvalidDocument() {
        // The session's scan names another document than the card holds.
        for ((type, number, chip) in readableCards()) {
            val reader = startReader(type, number)
            // Replaces the server's scan after the reader took its own, so the reader uploads and
            // the server refuses.
            backend.session(TOKEN).data[ReadRoutes.SCANNED] = scan("N7654321")
            NfcField.tap(reader, NfcField.place(chip))
            assertEquals(ErrorStatus.READING_INVALID_DOCUMENT, finished(reader).resultIntent.getSerializableExtra("key_error"))
        }
        // One upload per card, three in all.
        assertEquals(3, backend.requests.count { it.path.startsWith("api/v2/read/") })
    }

    @Test
    fun aServerErrorOnUploadLeavesTheReaderWaitingForTheCardAgain() {
        for ((type, number, chip) in readableCards()) {
            val reader = startReader(type, number)
            val document = type.name.lowercase().replace('_', '/')
            // The request manager tries once more after a 5xx.
            backend.failNext("api/v2/read/$document", Backend.Response.error(503, "SERVICE_UNAVAILABLE"), Backend.Response.error(503, "SERVICE_UNAVAILABLE"))
            // Clears earlier toasts, so the wait below sees only the one from this tap.
            ShadowToast.reset()
            NfcField.tap(reader, NfcField.place(chip))
            waitFor(CLOCK_TURN) { ShadowToast.getTextOfLatestToast() }
            assertEquals(context.getString(R.string.uq_error_service_unavailable), ShadowToast.getTextOfLatestToast())
            // The reader stays open with its progress hidden, waiting for the card again.
            assertFalse(reader.get().isFinishing)
            assertEquals(View.GONE, reader.get().findViewById<View>(R.id.progressView).visibility)
            // Clears the log so that readsToOk's single() sees only the upload that follows.
            backend.requests.clear()
            readsToOk(reader, chip, document)
        }
        // Answers with no body, then a proxy's page instead of the error JSON, are the same busy server.
        val (type, number, chip) = readableCards().first()
        val reader = startReader(type, number)
        // The Bahrain card comes first in readableCards, so its route is the one that fails here.
        backend.failNext("api/v2/read/bhr/id", Backend.Response(503), Backend.Response(503, "<html>Service Unavailable</html>"))
        ShadowToast.reset()
        NfcField.tap(reader, NfcField.place(chip))
        assertEquals(context.getString(R.string.uq_error_service_unavailable), waitFor(CLOCK_TURN) { ShadowToast.getTextOfLatestToast() })
        assertFalse(reader.get().isFinishing)
    }

    @Test
    fun forcedReadingTimeoutRunsOnAfterAFailedUpload() {
        for ((type, number, chip) in readableCards()) assertTimeoutRunsOnAfterAFailedUpload(type, number, chip)
    }

    @Test
    fun theForcedReadingTimeoutOffersTheSkip() {
        for (type in listOf(DocumentType.BHR_ID, DocumentType.QAT_ID, DocumentType.SAU_ID)) {
            // No card is tapped, so all three types can share the Saudi number.
            val reader = startReader(type, SAU, ReadingSpecification(forceReading = true, timeoutInSeconds = 1))
            assertEquals(View.GONE, reader.get().findViewById<View>(R.id.btnRight).visibility)
            // The 1-second timeout opens the dialog, and its negative button skips the step.
            waitFor(CLOCK_TURN) { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertSkipped(finished(reader))
        }
    }

    /**
     * One card per type whose number and dates fit the scan startReader stores, so each reads
     * through to an upload.
     */
    private fun readableCards(): List<Triple<DocumentType, String, Chip>> = listOf(
        Triple(DocumentType.BHR_ID, BHR, BhrCard.chip(BhrCard.files(BHR, "19$DOB", "20$DOE"))),
        Triple(DocumentType.QAT_ID, QAT, qatIdChip(QAT, "19$DOB", "20$DOE")),
        Triple(DocumentType.SAU_ID, SAU, sauIdChip(SAU, "19$DOB"))
    )

    private companion object {
        const val BHR = "123456789"
        const val QAT = "28463412345"
        const val SAU = "1012345678"
    }
}

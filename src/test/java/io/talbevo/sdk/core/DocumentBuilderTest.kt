/*
 * Checks the builders that assemble a session's configuration. The first test builds a full
 * SdkSessionParams, writes it to a Parcel, rewinds, reads a copy through CREATOR and asserts that
 * every setting came through. It also fixes which value wins when a setter is called twice. The
 * second test covers the IllegalStateException thrown by build and by some setters, and how
 * enableUpload interacts with reading when the device reports no NFC.
 */
package io.talbevo.sdk.core

import android.content.pm.PackageManager
import android.os.Parcel
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.LookupSpecification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentBuilderTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun builtSessionSurvivesTheParcelThatCarriesItToTheSdk() {
        // The timeout stays 30 after forceReadingTimeout(-5). Likewise the expected results keep
        // age 18 after enableAgeVerification(0) and keep 2 after setMaxAttempts(5).
        val reading = ReadingConfigurationBuilder().forceReadingIfSupported(true).forceReadingTimeout(30).forceReadingTimeout(-5).build()
        val passport = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).enableReading(reading)
            .enableScanReview(backSide = false).enableAgeVerification(18).enableAgeVerification(0)
            .disableExpiryValidation().disableHelpPage().build()
        val uaeId = DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).build()
        val face = FacialRecognitionConfigurationBuilder().enrollFace().allowClosedEyes().setMaxAttempts(2).setMaxAttempts(5)
            .enableAuditTrailImageObfuscation(ObfuscationType.FILLED).setScanMinimumMatchLevel(3).build()
        val check = BackgroundCheckConfigurationBuilder().setBackgroundCheckType(BackgroundCheckType.DOWJONES).enableMonitoring().skipView().build()
        // Arguments are positional: documents, token, nonce, a flag, face spec, background check
        // spec, lookup spec, session id, user id, and the last true, which the copy must report as
        // isVerbose.
        val params = SdkSessionParams(arrayListOf(passport, uaeId), "token", "nonce", false, face, check,
            LookupSpecification(listOf(DocumentType.NGA_NIN, DocumentType.KEN_ID)), "session", "user", true)

        val parcel = Parcel.obtain()
        params.writeToParcel(parcel, 0)
        // Rewinds the parcel; without it createFromParcel would start reading at the end of what
        // was just written.
        parcel.setDataPosition(0)
        val copy = SdkSessionParams.CREATOR.createFromParcel(parcel)

        val document = copy.documentList[0]
        assertEquals(DocumentType.PASSPORT, document.documentType)
        assertTrue(document.readingConfiguration!!.forceReadingIfSupported)
        assertEquals(30, document.readingConfiguration!!.timeoutInSeconds)
        assertTrue(document.isFrontSideReviewEnabled)
        assertFalse(document.isBackSideReviewEnabled)
        assertEquals(18, document.minimumAge)
        assertTrue(document.isExpiredDocumentAllowed)
        assertFalse(document.isHelpPageVisible)
        assertEquals(DocumentType.UAE_ID, copy.documentList[1].documentType)
        assertEquals(2, copy.facialRecognitionSpec!!.maxAttempts)
        assertEquals(ObfuscationType.FILLED, copy.facialRecognitionSpec!!.auditTrailImageObfuscationType)
        assertEquals(3, copy.facialRecognitionSpec!!.scanMinimumMatchLevel)
        assertEquals(BackgroundCheckType.DOWJONES, copy.backgroundCheckSpec!!.backgroundCheckType)
        assertTrue(copy.backgroundCheckSpec!!.skipView && copy.backgroundCheckSpec!!.monitoringEnabled)
        assertEquals(listOf(DocumentType.NGA_NIN, DocumentType.KEN_ID), copy.lookupSpec!!.documents)
        assertTrue(copy.isVerbose)
    }

    @Test
    fun buildChecksTypeReadingSupportAndNfcAndUploadDropsReading() {
        // A builder with no document type fails at build. So does KWT_ID with reading enabled.
        assertThrows(IllegalStateException::class.java) { DocumentBuilder(context).build() }
        assertThrows(IllegalStateException::class.java) {
            DocumentBuilder(context).setDocumentType(DocumentType.KWT_ID).enableReading().build()
        }
        // These two throw when the setter is called, before any build, for a match level of 0 or
        // -1.
        assertThrows(IllegalStateException::class.java) { DocumentBuilder(context).setFaceScanMinimumMatchLevel(0) }
        assertThrows(IllegalStateException::class.java) { FacialRecognitionConfigurationBuilder().setReadMinimumMatchLevel(-1) }

        // With NFC reported absent, forced reading still fails even with upload enabled. The
        // exception's message is the nfc-not-found string.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        val forced = ReadingConfigurationBuilder().forceReading(true).build()
        val error = assertThrows(UnsupportedDeviceException::class.java) {
            DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).enableReading(forced).enableUpload().build()
        }
        assertEquals(context.getString(app.identity.R.string.uq_error_nfc_not_found), error.message)

        // Still without NFC, plain enableReading plus enableUpload builds. The result has upload
        // on and no reading configuration.
        val upload = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).enableReading().enableUpload().build()
        assertTrue(upload.isUploadEnabled)
        assertNull(upload.readingConfiguration)
    }
}

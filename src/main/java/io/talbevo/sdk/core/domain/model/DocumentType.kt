/*
 * Lists each supported identity document as an enum constant carrying fixed capability flags and
 * portrait placement hints. Each constant supplies a string resource id for its description, flags
 * for reading, facial recognition and single-side capture, and a TextAlignment and CardSide for
 * the photo. These six are positional. The classifier, enrollment and lookup flags come last with
 * defaults, so an entry names only the ones that differ. Document parcels a constant by its name,
 * so names are part of the wire format.
 */
package io.talbevo.sdk.core.domain.model

import app.identity.CardSide
import app.identity.R
import app.identity.TextAlignment

enum class DocumentType(val description: Int,
                        val readingSupported: Boolean,
                        val facialRecognitionSupported: Boolean,
                        val singleSideDocument: Boolean,
                        val photoPosition: TextAlignment,
                        val photoSide: CardSide,
                        val classifierSupported: Boolean = false,
                        val enrollmentSupported: Boolean = true,
                        val lookupSupported: Boolean = false,
                        val lookupFacialRecognitionSupported: Boolean = false) {

    /**
     * Reading BHR_ID positionally gives its description, reading supported, facial recognition
     * supported, two-sided, photoPosition RIGHT, photoSide FRONT, and classifierSupported set by
     * name.
     */
    BHR_ID(R.string.uq_bahrain_id_description, true, true, false, TextAlignment.RIGHT, CardSide.FRONT, classifierSupported = true),
    GENERIC_ID(R.string.uq_generic_id_description, false, true, false, TextAlignment.CENTER, CardSide.FRONT),
    KWT_ID(R.string.uq_kuwait_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    OMN_ID(R.string.uq_omn_id_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    OMN_ID_NATIONAL(R.string.uq_omn_id_national_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    OMN_ID_RESIDENT(R.string.uq_omn_id_resident_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    PAK_ID(R.string.uq_pakistan_id_description, false, true, false, TextAlignment.RIGHT, CardSide.FRONT),
    /**
     * PASSPORT is single-sided here, while the ID cards above it are all two-sided.
     */
    PASSPORT(R.string.uq_passport_description, true, true, true, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    SAU_ID(R.string.uq_saudi_id_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    SAU_ID_NATIONAL(R.string.uq_saudi_id_national_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    /**
     * Unlike SAU_ID and SAU_ID_NATIONAL, this entry has reading off but shares their classifier
     * flag.
     */
    SAU_ID_RESIDENT(R.string.uq_saudi_id_resident_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    UAE_ID(R.string.uq_uae_id_description, true, true, false, TextAlignment.CENTER, CardSide.FRONT, classifierSupported = true),
    UAE_DL(R.string.uq_uae_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    NLD_DL(R.string.uq_nld_dl_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    UAE_VISA(R.string.uq_visa_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    /**
     * Every entry with facialRecognitionSupported false pairs it with TextAlignment.NONE and
     * CardSide.NONE: this one, SDN_VL, OMN_VL, NGA_BVN and MRZ.
     */
    UAE_VL(R.string.uq_uae_vl_description, false, false, false, TextAlignment.NONE, CardSide.NONE, classifierSupported = true),
    QAT_ID(R.string.uq_qatar_id_description, true, true, false, TextAlignment.RIGHT, CardSide.FRONT, classifierSupported = true),
    DEU_ID(R.string.uq_german_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    SDN_ID(R.string.uq_sdn_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    SDN_DL(R.string.uq_sdn_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    SDN_VL(R.string.uq_sdn_vl_description, false, false, false, TextAlignment.NONE, CardSide.NONE, classifierSupported = true),
    GHA_ID(R.string.uq_gha_id_description, true, true, false, TextAlignment.RIGHT, CardSide.FRONT, classifierSupported = true),
    /**
     * In every entry that sets lookupFacialRecognitionSupported, lookupSupported is also true.
     * Every lookup-capable entry has readingSupported false.
     */
    NGA_DL(R.string.uq_nga_dl_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true, lookupSupported = true, lookupFacialRecognitionSupported = true),
    NGA_VOTER_ID(R.string.uq_nga_voter_id_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true, lookupSupported = true),
    NGA_NIN(R.string.uq_nga_nin_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true, lookupSupported = true, lookupFacialRecognitionSupported = true),
    GBR_DL(R.string.uq_gbr_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    /**
     * The trailing positional true fills the seventh parameter, classifierSupported. Every other
     * entry that enables it passes it by name.
     */
    SAU_DL(R.string.uq_sau_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, true),
    /**
     * Lookup can be enabled without the classifier, as here and in the GHA lookup entries below.
     */
    ZAF_ID(R.string.uq_zaf_id_description, false, true, false, TextAlignment.RIGHT, CardSide.FRONT, lookupSupported = true, lookupFacialRecognitionSupported = true),
    ZAF_DL(R.string.uq_zaf_dl_description, false, true, false, TextAlignment.RIGHT, CardSide.FRONT),
    EGY_ID(R.string.uq_egy_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    RWA_ID(R.string.uq_rwa_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    KEN_ID(R.string.uq_ken_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, lookupSupported = true),
    GHA_DL(R.string.uq_gha_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, lookupSupported = true, lookupFacialRecognitionSupported = true),
    GHA_VOTER_ID(R.string.uq_gha_voter_id_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, lookupSupported = true, lookupFacialRecognitionSupported = true),
    GHA_SSNIT(R.string.uq_gha_ssnit_description, false, true, false, TextAlignment.RIGHT, CardSide.FRONT, lookupSupported = true, lookupFacialRecognitionSupported = true),
    UGA_ID(R.string.uq_uga_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    IND_ID(R.string.uq_ind_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, lookupSupported = true, lookupFacialRecognitionSupported = true),
    UGA_VOTER_ID(R.string.uq_uga_voter_id_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT, lookupSupported = true),
    SEN_ID(R.string.uq_sen_id_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT),
    DZA_ID(R.string.uq_dza_id_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT),
    TUR_ID(R.string.uq_tur_id_description, true, true, false, TextAlignment.LEFT, CardSide.FRONT),
    GBR_ID(R.string.uq_gbr_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    COD_DL(R.string.uq_cod_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    OMN_DL(R.string.uq_omn_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    OMN_VL(R.string.uq_omn_vl_description, false, false, false, TextAlignment.NONE, CardSide.NONE, classifierSupported = true),
    COD_VOTER_ID(R.string.uq_cod_voter_id_description, false, true, true, TextAlignment.LEFT, CardSide.FRONT),
    USA_DL(R.string.uq_usa_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    QAT_DL(R.string.uq_qat_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    BHR_DL(R.string.uq_bhr_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    PHL_DL(R.string.uq_phl_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT),
    RSL_ID(R.string.uq_rsl_id_description, false, true, true, TextAlignment.RIGHT, CardSide.FRONT),
    /**
     * IND_PAN combines CENTER photo alignment, single-side capture, classifier support and lookup
     * without facial lookup.
     */
    IND_PAN(R.string.uq_ind_pan_description, false, true, true, TextAlignment.CENTER, CardSide.FRONT, classifierSupported = true, lookupSupported = true),
    /**
     * NGA_BVN is the only entry with enrollmentSupported false. It is lookup-only, with reading,
     * facial recognition and photo placement all off.
     */
    NGA_BVN(R.string.uq_nga_bvn_description, false, false, false, TextAlignment.NONE, CardSide.NONE, enrollmentSupported = false, lookupSupported = true, lookupFacialRecognitionSupported = true),
    LBN_ID(R.string.uq_lbn_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    LBN_DL(R.string.uq_lbn_dl_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true),
    /**
     * MRZ is the only entry with reading supported but facial recognition off. It is single-sided,
     * has no photo placement and keeps the classifier flag.
     */
    MRZ(R.string.uq_mrz_description, true, false, true, TextAlignment.NONE, CardSide.NONE, classifierSupported = true),
    /**
     * values() and ordinal follow this declaration order, but Document's parcel depends only on
     * names, so appending or reordering entries doesn't affect parcelled data.
     */
    IRQ_ID(R.string.uq_irq_id_description, false, true, false, TextAlignment.LEFT, CardSide.FRONT, classifierSupported = true);

}

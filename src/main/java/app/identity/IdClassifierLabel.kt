/*
 * Maps each output slot of the ID classifier to one document type and one side, and exposes them
 * through the DocumentCatalog members supportedDocumentTypes and documentSide. Each constant names
 * its slot in index, which runs from 0 through 55 with no gaps. In every entry, index equals the
 * constant's ordinal. Two-sided types take two neighbouring slots, front first. Single-sided types
 * take one slot, which moves the position of every pair after them by one.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * The classes of the ID classifier (ID_CLS, 81 outputs): one per side of each document type that
 * has classifierSupported (MRZ has its own classifier), single-sided types with their front only, in
 * DocumentType's order. Outputs from 56 up belong to no label, so they count as a wrong document.
 */
internal enum class IdClassifierLabel(
    val index: Int,
    documentType: DocumentType,
    override val documentSide: DocumentSide
) : DocumentCatalog {
    /**
     * BHR_ID takes slots 0 and 1, and every two-sided type below likewise has its front at n and
     * its back at n + 1.
     */
    BHR_ID_FRONT(0, DocumentType.BHR_ID, DocumentSide.FRONT),
    BHR_ID_BACK(1, DocumentType.BHR_ID, DocumentSide.BACK),
    OMN_ID_FRONT(2, DocumentType.OMN_ID, DocumentSide.FRONT),
    OMN_ID_BACK(3, DocumentType.OMN_ID, DocumentSide.BACK),
    OMN_ID_NATIONAL_FRONT(4, DocumentType.OMN_ID_NATIONAL, DocumentSide.FRONT),
    OMN_ID_NATIONAL_BACK(5, DocumentType.OMN_ID_NATIONAL, DocumentSide.BACK),
    OMN_ID_RESIDENT_FRONT(6, DocumentType.OMN_ID_RESIDENT, DocumentSide.FRONT),
    OMN_ID_RESIDENT_BACK(7, DocumentType.OMN_ID_RESIDENT, DocumentSide.BACK),
    /**
     * PASSPORT has only a front, so slot 8 is its one class and SAU_ID_FRONT starts at the odd
     * slot 9.
     */
    PASSPORT_FRONT(8, DocumentType.PASSPORT, DocumentSide.FRONT),
    SAU_ID_FRONT(9, DocumentType.SAU_ID, DocumentSide.FRONT),
    SAU_ID_BACK(10, DocumentType.SAU_ID, DocumentSide.BACK),
    SAU_ID_NATIONAL_FRONT(11, DocumentType.SAU_ID_NATIONAL, DocumentSide.FRONT),
    SAU_ID_NATIONAL_BACK(12, DocumentType.SAU_ID_NATIONAL, DocumentSide.BACK),
    SAU_ID_RESIDENT_FRONT(13, DocumentType.SAU_ID_RESIDENT, DocumentSide.FRONT),
    SAU_ID_RESIDENT_BACK(14, DocumentType.SAU_ID_RESIDENT, DocumentSide.BACK),
    UAE_ID_FRONT(15, DocumentType.UAE_ID, DocumentSide.FRONT),
    UAE_ID_BACK(16, DocumentType.UAE_ID, DocumentSide.BACK),
    UAE_DL_FRONT(17, DocumentType.UAE_DL, DocumentSide.FRONT),
    UAE_DL_BACK(18, DocumentType.UAE_DL, DocumentSide.BACK),
    NLD_DL_FRONT(19, DocumentType.NLD_DL, DocumentSide.FRONT),
    NLD_DL_BACK(20, DocumentType.NLD_DL, DocumentSide.BACK),
    /**
     * UAE_VISA is front-only at 21, so UAE_VL takes 22 and 23.
     */
    UAE_VISA_FRONT(21, DocumentType.UAE_VISA, DocumentSide.FRONT),
    UAE_VL_FRONT(22, DocumentType.UAE_VL, DocumentSide.FRONT),
    UAE_VL_BACK(23, DocumentType.UAE_VL, DocumentSide.BACK),
    QAT_ID_FRONT(24, DocumentType.QAT_ID, DocumentSide.FRONT),
    QAT_ID_BACK(25, DocumentType.QAT_ID, DocumentSide.BACK),
    SDN_ID_FRONT(26, DocumentType.SDN_ID, DocumentSide.FRONT),
    SDN_ID_BACK(27, DocumentType.SDN_ID, DocumentSide.BACK),
    SDN_DL_FRONT(28, DocumentType.SDN_DL, DocumentSide.FRONT),
    SDN_DL_BACK(29, DocumentType.SDN_DL, DocumentSide.BACK),
    SDN_VL_FRONT(30, DocumentType.SDN_VL, DocumentSide.FRONT),
    SDN_VL_BACK(31, DocumentType.SDN_VL, DocumentSide.BACK),
    GHA_ID_FRONT(32, DocumentType.GHA_ID, DocumentSide.FRONT),
    GHA_ID_BACK(33, DocumentType.GHA_ID, DocumentSide.BACK),
    /**
     * Three NGA types in a row are front-only, so they take 34, 35 and 36 and have no back slots.
     */
    NGA_DL_FRONT(34, DocumentType.NGA_DL, DocumentSide.FRONT),
    NGA_VOTER_ID_FRONT(35, DocumentType.NGA_VOTER_ID, DocumentSide.FRONT),
    NGA_NIN_FRONT(36, DocumentType.NGA_NIN, DocumentSide.FRONT),
    GBR_DL_FRONT(37, DocumentType.GBR_DL, DocumentSide.FRONT),
    GBR_DL_BACK(38, DocumentType.GBR_DL, DocumentSide.BACK),
    SAU_DL_FRONT(39, DocumentType.SAU_DL, DocumentSide.FRONT),
    SAU_DL_BACK(40, DocumentType.SAU_DL, DocumentSide.BACK),
    UGA_ID_FRONT(41, DocumentType.UGA_ID, DocumentSide.FRONT),
    UGA_ID_BACK(42, DocumentType.UGA_ID, DocumentSide.BACK),
    OMN_VL_FRONT(43, DocumentType.OMN_VL, DocumentSide.FRONT),
    OMN_VL_BACK(44, DocumentType.OMN_VL, DocumentSide.BACK),
    QAT_DL_FRONT(45, DocumentType.QAT_DL, DocumentSide.FRONT),
    QAT_DL_BACK(46, DocumentType.QAT_DL, DocumentSide.BACK),
    BHR_DL_FRONT(47, DocumentType.BHR_DL, DocumentSide.FRONT),
    BHR_DL_BACK(48, DocumentType.BHR_DL, DocumentSide.BACK),
    /**
     * IND_PAN is front-only at 49, which puts the LBN pairs at 50 to 53.
     */
    IND_PAN_FRONT(49, DocumentType.IND_PAN, DocumentSide.FRONT),
    LBN_ID_FRONT(50, DocumentType.LBN_ID, DocumentSide.FRONT),
    LBN_ID_BACK(51, DocumentType.LBN_ID, DocumentSide.BACK),
    LBN_DL_FRONT(52, DocumentType.LBN_DL, DocumentSide.FRONT),
    LBN_DL_BACK(53, DocumentType.LBN_DL, DocumentSide.BACK),
    IRQ_ID_FRONT(54, DocumentType.IRQ_ID, DocumentSide.FRONT),
    /**
     * As the 56th constant at index 55, this keeps index equal to ordinal through the whole list.
     */
    IRQ_ID_BACK(55, DocumentType.IRQ_ID, DocumentSide.BACK);

    /**
     * The constructor's documentType is not kept as a property of its own. It lives on only inside
     * this one-element array, which is built anew for each constant.
     */
    override val supportedDocumentTypes = arrayOf(documentType)
}

package app.identity

class ScannerUseCase(private val scannerRepository: ScanRepository) :
    UseCase2<OcrOutput, Any?>() {
    /**
     * params is ignored; the OCR output from scanOcr is returned unchanged.
     */
    override suspend fun buildUseCaseObservable(params: Any?): OcrOutput {
        return scannerRepository.scanOcr()
    }
}

package app.identity

class ScannerUseCase(val scannerRepository: ScanRepository) :
    UseCase2<OcrOutput, Any?>()

/*
 * Use case typed UseCase<OcrOutput, Any?> that exposes scannerRepository.
 */
package app.identity

class ScannerUseCase(val scannerRepository: ScanRepository) :
    UseCase<OcrOutput, Any?>()

/*
 * Pairs a card segmentation run's optional output mask with its text execution log.
 */
package app.identity

import org.opencv.core.Mat

data class CardSegmentationModelExecutionResult(
    val outputMask: Mat?,
    val executionLog: String
)

package io.talbevo.sdk.core.domain.model

enum class BackgroundCheckType {
    RDC,
    DOWJONES
}

package io.talbevo.sdk.reader.tur.id.view

/** Receives the number of files read so far from the TUR ID chip reader. */
typealias NfcProgressCallback = (Int) -> Unit

/*
 * Stand-in for the Scanbot SDK's PDFPageSize (licensed SDK, not served).
 */
package io.scanbot.sdk.process

enum class PDFPageSize {
    FIXED_A4
}

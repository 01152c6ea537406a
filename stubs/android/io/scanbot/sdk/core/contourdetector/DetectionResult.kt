/*
 * Stand-in for the Scanbot SDK's DetectionResult (licensed SDK, not served).
 */
package io.scanbot.sdk.core.contourdetector

enum class DetectionResult {
    OK
}

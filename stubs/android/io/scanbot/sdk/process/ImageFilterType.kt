/*
 * Stand-in for the Scanbot SDK's ImageFilterType (licensed SDK, not served).
 */
package io.scanbot.sdk.process

enum class ImageFilterType {
    NONE
}

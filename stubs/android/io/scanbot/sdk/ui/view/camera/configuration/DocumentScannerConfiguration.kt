/*
 * Stand-in for the Scanbot SDK's DocumentScannerConfiguration (licensed SDK, not served). The
 * stand-in scanner has no camera, so there is nothing to configure.
 */
package io.scanbot.sdk.ui.view.camera.configuration

class DocumentScannerConfiguration

/*
 * Stand-in for the Scanbot SDK's PageProcessor (licensed SDK, not served). Without a licence
 * (and there is none here) detection does nothing: the page comes back as it is, so its whole
 * picture stays the document image.
 */
package io.scanbot.sdk.docprocessing

import io.scanbot.sdk.persistence.Page

class PageProcessor internal constructor() {

    fun detectDocument(page: Page) = page
}

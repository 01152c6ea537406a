/*
 * Keeps brochure-viewing state in a single object and sends tracking events for brochure open,
 * page views, page view durations and clickouts. onBrochureOpen stores the retailer and brochure
 * IDs that every later event carries, and onBrochureClosed clears them. The page callbacks report
 * events, then restart or stop a per-second counter whose value goes out as the page view
 * duration. Whenever a tracking response carries a trackUuid, it is kept and sent with later
 * duration events.
 */
package de.melterel.android.app.brochures

import de.elvivio.util.TimerHandler
import de.melterel.android.api.ApiCalls
import de.melterel.android.tracking.Tracking

object BrochureTrackingHelper {
    private var mBrochureId = 0
    private var mRetailerId = 0
    private var seconds = 0
    private var secondsCounter = TimerHandler()
    /**
     * Adds one to the seconds count on each timer tick, locked on this object.
     */
    private val runnable = Runnable { synchronized(this) { seconds++ } }

    private var mTrackUuid = ""

    fun onBrochureOpen(retailerId: Int, brochureId: Int) {
        mRetailerId = retailerId
        mBrochureId = brochureId
        trackEvent(
            TrackingEvent(
                TrackingEventName.OPEN,
                TrackingEvent.TrackingProps(
                    mRetailerId, mBrochureId,
                    Tracking.getLastKnownTrackingLocation()
                )
            )
        )
    }

    /**
     * Calls each tracking bug URL and ignores the response. An empty list sends nothing.
     */
    fun onBrochureLoaded(trackingBugs: List<String>) {
        trackingBugs.forEach {
            ApiCalls().callTrackingBug(it) { _, _, _ ->
            }
        }
    }

    fun onPageOpened(pageNumber: Int) {
        trackPageOpened(pageNumber)
        resetAndStartTimer()
    }

    /**
     * The old page is closed first so its duration uses the seconds counted before
     * resetAndStartTimer sets them back to zero.
     */
    fun onPageChanged(newPageNumber: Int, oldPageNumber: Int) {
        trackPageClosed(oldPageNumber)
        trackPageOpened(newPageNumber)
        resetAndStartTimer()
    }

    /**
     * The close event is sent before stopTimer so it still carries the elapsed seconds.
     */
    fun onPageClosed(pageNum: Int) {
        trackPageClosed(pageNum)
        stopTimer()
    }

    fun onBrochureClosed() {
        stopTimer()
        mRetailerId = 0
        mBrochureId = 0
        mTrackUuid = ""
    }

    fun onClickout(pageNum: Int, target: String) {
        trackEvent(
            TrackingEvent(
                TrackingEventName.CLICKOUT,
                TrackingEvent.TrackingProps(
                    mRetailerId,
                    mBrochureId,
                    Tracking.getLastKnownTrackingLocation(),
                    pageNum,
                    null,
                    null,
                    null,
                    null,
                    target
                )
            )
        )
    }

    private fun trackPageClosed(pageNum: Int) {
        trackEvent(
            TrackingEvent(
                TrackingEventName.PAGE_VIEW_DURATION,
                TrackingEvent.TrackingProps(
                    mRetailerId,
                    mBrochureId,
                    Tracking.getLastKnownTrackingLocation(),
                    pageNum,
                    seconds,
                    mTrackUuid
                )
            )
        )
    }

    private fun trackPageOpened(pageNum: Int) {
        trackEvent(
            TrackingEvent(
                TrackingEventName.PAGE_VIEWED,
                TrackingEvent.TrackingProps(
                    mRetailerId,
                    mBrochureId,
                    Tracking.getLastKnownTrackingLocation(),
                    pageNum
                )
            )
        )
    }

    /**
     * Called when a clickout's custom tab returns, to continue counting the current page's time.
     */
    fun resumeTimer(){
        secondsCounter.resume()
    }

    fun pauseTimer(){
        secondsCounter.pause()
    }

    /**
     * Stops and zeroes the counter before starting it again with the 1000 ms values, so each page
     * starts its count from zero.
     */
    private fun resetAndStartTimer() {
        stopTimer()
        secondsCounter.start(runnable, 1000, 1000)
    }

    private fun stopTimer() {
        secondsCounter.stop()
        seconds = 0
    }

    private fun trackEvent(trackingEvent: TrackingEvent) {
        Tracking.trackBrochureEvent(trackingEvent) { response ->
            response?.let {
                response.trackUuid?.let {
                    mTrackUuid = it
                }
            }
        }
    }
}

package de.melterel.android.app.brochures

import de.melterel.android.model.LatLngLocation

/**
 * Body of an event sent to the tracking API; app events carry no props.
 */
class TrackingEvent(val eventName: TrackingEventName, val epsProps: TrackingProps? = null) {

    /**
     * duration is the seconds spent on the page, clickoutUrl the link tapped in the brochure.
     */
    class TrackingProps(
        val retailerId: Int,
        val brochureId: Int? = null,
        val location: LatLngLocation? = null,
        val pageNumber: Int? = null,
        val duration: Int? = null,
        val trackUuid: String? = null,
        val posId: String? = null,
        val couponUuid: String? = null,
        val clickoutUrl: String? = null
    )

    class BrochureTrackingResponse(val trackUuid: String?)
}

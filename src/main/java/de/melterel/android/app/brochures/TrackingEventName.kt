/*
 * Fixed set of tracking event kinds, from app start and push events to coupon redemption attempts.
 */
package de.melterel.android.app.brochures

enum class TrackingEventName {
    APP_START,
    APP_OPEN,
    PUSH_OPENED,
    PUSH_RECEIVED,
    LOGOUT,
    IMPRESSION,
    OPEN,
    CLICKOUT,
    PAGE_VIEW_DURATION,
    PAGE_VIEWED,
    COUPON_PREVIEW,
    REDEMPTION_ATTEMPT
}

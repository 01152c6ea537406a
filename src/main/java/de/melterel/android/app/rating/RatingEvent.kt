package de.melterel.android.app.rating

/**
 * Things a user does that count toward the rating prompt; the score is how much each one counts.
 */
enum class RatingEvent(val score: Int) {
    APP_OPEN(1),
    CLOSE_DETAIL(1),
    SET_FAVORITE(2),
    INCREASE_CASHBACK(3),
    UPLOAD_RECEIPT(3),
    CASHBACK_PAYOUT(5)
}

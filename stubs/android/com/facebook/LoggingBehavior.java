/*
 * Stand-in for the Facebook SDK's LoggingBehavior (an ad-tracking service this host can't reach).
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}

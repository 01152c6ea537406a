/*
 * Consent kinds for push and email notifications, named in lowercase.
 */
package de.melterel.android.model

enum class ConsentType {
  push_notification,
  email_notification
}

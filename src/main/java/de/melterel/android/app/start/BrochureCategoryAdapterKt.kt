package de.melterel.android.app.start

package de.melterel.android.app.selection

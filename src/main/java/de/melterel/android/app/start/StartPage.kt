package de.melterel.android.app.start

import java.io.Serializable

/**
 * The result of getStartPage: the sections the fragment lists, in order.
 */
data class StartPage(
		val sections:Array<Section>
):Serializable

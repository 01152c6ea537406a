/*
 * Loads an image URL into an AsyncImageView while the placeholder's opacity pulses, then stops the
 * pulse and fades the bitmap in if loading was slow. The extension function holds the logic. The
 * view-first object function and the top-level function both forward to it, so every entry point
 * follows the same path.
 */
package de.melterel.android.app.start

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import de.elvivio.image.ImageTask
import de.elvivio.widget.AsyncImageView
import kotlin.jvm.JvmStatic

object ImageLoadingAnimationHelper {

	/**
	 * One pulse from alpha 1 to 0.2 lasts 750 ms and then reverses, repeating until the animation
	 * is cleared.
	 */
	private const val LOADING_ANIMATION_REPEAT_DURATION = 750L
	private const val FINISH_ANIMATION_DURATION = 500L
	/**
	 * A bitmap that arrives within 250 ms appears at once. If it arrives after, say, 300 ms, it
	 * fades in over 500 ms.
	 */
	private const val FINISH_ANIMATION_THRESHOLD = 250L

	private fun createLoadingAnimation():Animation {
		return AlphaAnimation(1F, 0.2F).apply {
			repeatCount = Animation.INFINITE
			repeatMode = Animation.REVERSE
			duration = LOADING_ANIMATION_REPEAT_DURATION
			interpolator = AccelerateDecelerateInterpolator()
		}
	}

	private fun createAppearAnimation():Animation {
		return AlphaAnimation(0F, 1F).apply {
			interpolator = AccelerateInterpolator()
			duration = FINISH_ANIMATION_DURATION
		}
	}

	@JvmStatic
	@JvmOverloads
	fun AsyncImageView.setImageUrlWithAnimation(imageUrl:String?, placeHolderImageRes:Int = 0) {
		cacheReadPolicy = ImageTask.CacheReadPolicy.PREFER_STREAM
		val startTime = System.currentTimeMillis()
		// Stops any animation left over from an earlier bind of the same view.
		clearAnimation()
		setImageResource(placeHolderImageRes)
		startAnimation(createLoadingAnimation())
		// The handler always stops the pulse. A null bitmap leaves the placeholder showing,
		// without animation.
		setBitmapHandler { imageView, bitmap ->
			clearAnimation()
			if (bitmap != null) {
				// fade in only if loading took noticeably long
				if (System.currentTimeMillis() - startTime > FINISH_ANIMATION_THRESHOLD)
					imageView.startAnimation(createAppearAnimation())
				imageView.setImageBitmap(bitmap)
			}
		}
		// The handler is installed before loading starts, so it is in place for the result.
		setImageUrl(imageUrl)
	}

	/**
	 * The same for callers that pass the view as the first argument.
	 */
	@JvmName("setImageUrlWithAnimationOn")
	fun setImageUrlWithAnimation(view:AsyncImageView, imageUrl:String?, placeHolderImageRes:Int = 0) =
		view.setImageUrlWithAnimation(imageUrl, placeHolderImageRes)
}

fun setImageUrlWithAnimation(view:AsyncImageView, imageUrl:String?, placeHolderImageRes:Int = 0) =
	ImageLoadingAnimationHelper.setImageUrlWithAnimation(view, imageUrl, placeHolderImageRes)

/*
 * Builds one pager page per coupon of a branch, filling text, images and a product list from the
 * coupon and the shared BranchInfo. For each page it derives a raw code from the branch's
 * redemption type: the coupon's gcns joined for type 0, otherwise its couponCode. It encodes that
 * code with ZXing into a black-and-white bitmap. The page then shows either the pulsing barcode
 * or, for TAN branches, the TAN container. Barcode format and height depend on the redemption type
 * and the branch's barcodeScale.
 */
package de.melterel.android.app.coupon

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import de.elvivio.adapter.SimplePagerAdapter
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.LinearAdapterLayout
import de.melterel.android.R
import de.melterel.android.model.BranchInfo
import java.util.HashMap

/**
 * Coupon detail adapter.
 */
class CouponDetailAdapter(context: Context,
						  private val fragmentManager: FragmentManager,
						  private val branchInfo: BranchInfo,
						  coupons: List<BranchInfo.Coupon>) :
		SimplePagerAdapter<BranchInfo.Coupon>(context, coupons) {

	/**
	 * Builds the page for the coupon at position; hint and TAN come from the branch, so they read
	 * the same on every page.
	 */
	override fun createPage(inflater: LayoutInflater, position: Int): View {
		val view = inflater.inflate(R.layout.item_coupon_detail, null, false)
		val coupon = items!![position]

		view.findViewById<AsyncImageView>(R.id.image_product).setImageUrl(coupon.headerImage)
		view.findViewById<TextView>(R.id.text_save_amount).text = coupon.facevalueText
		view.findViewById<TextView>(R.id.text_product_name).text = coupon.name
		view.findViewById<TextView>(R.id.text_condition).text = coupon.condition
		view.findViewById<TextView>(R.id.text_hint).text = branchInfo.hint
		view.findViewById<TextView>(R.id.text_tan).text = branchInfo.tan
		// The hint row is hidden when the branch hint is empty, and the disclaimer likewise when
		// the coupon's disclaimer is empty.
		view.findViewById<View>(R.id.container_hint).visibility = if (branchInfo.hint.isEmpty()) View.GONE else View.VISIBLE
		view.findViewById<TextView>(R.id.text_disclaimer).also {
			it.text = coupon.disclaimer
			it.visibility = if (coupon.disclaimer.isEmpty()) View.GONE else View.VISIBLE
		}

		val rebatableItems = coupon.rebatableItems
		val listProducts = view.findViewById<LinearAdapterLayout>(R.id.list_products)
		listProducts.adapter = ProductsAdapter(LayoutInflater.from(context), rebatableItems)
		// The products block is hidden when the coupon has no rebatable items, though the list
		// still gets an adapter over the empty list.
		view.findViewById<View>(R.id.container_products).visibility = if (rebatableItems.isEmpty()) View.GONE else View.VISIBLE
		// Tapping cashback opens the cashback_url resource in any app that handles ACTION_VIEW;
		// with no such app the tap does nothing.
		view.findViewById<View>(R.id.cashback).setOnClickListener {
			try {
				context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.cashback_url))))
			} catch (e: ActivityNotFoundException) {
				// no app can handle the link
			}
		}

		val containerTan = view.findViewById<View>(R.id.container_tan)
		val containerQR = view.findViewById<View>(R.id.container_qr)
		val imageQR = view.findViewById<ImageView>(R.id.image_qr)
		val textQRCode = view.findViewById<TextView>(R.id.text_qr_code)

		// Code and bitmap are built before the branch type is checked. The bitmap is null when the
		// code is empty or the type has no barcode format, and setImageBitmap then shows no image.
		val rawCode = createRawCode(branchInfo.redemptionType, coupon)
		val barcode = createBarcode(rawCode, branchInfo.redemptionType, branchInfo.barcodeScale)
		when {
			branchInfo.isTanBranch -> {
				containerQR.visibility = View.GONE
				containerTan.visibility = View.VISIBLE
			}
			else -> {
				containerQR.visibility = View.VISIBLE
				containerTan.visibility = View.GONE
				imageQR.setImageBitmap(barcode)
				when {
					// Only single-coupon branches print the raw code under the barcode.
					branchInfo.isSingleCoupon -> {
						textQRCode.text = rawCode
						textQRCode.visibility = View.VISIBLE
					}
					else -> {
						textQRCode.visibility = View.GONE
					}
				}
				// Pulses the barcode between 80% and 100% of its size around its centre, 2 s each
				// way, reversing without end.
				ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).let {
					it.repeatCount = Animation.INFINITE
					it.repeatMode = Animation.REVERSE
					it.duration = 2000
					imageQR.startAnimation(it)
				}
			}
		}

		return view
	}

	private fun createRawCode(redemptionType: Int, coupons: List<BranchInfo.Coupon>): String? {
		return when (redemptionType) {
			0 -> {
				var isFirst = true
				coupons.fold(StringBuilder()) { sb, coupon ->
					coupon.gcns.forEach { code ->
						if (isFirst) {
							isFirst = false
						} else {
							sb.append(";")
						}
						sb.append(code)
					}
					sb
				}.toString()
			}
			else -> when {
				coupons.isEmpty() -> null
				else -> coupons[0].couponCode
			}
		}
	}

	/**
	 * For type 0 joins the coupon's gcns with semicolons, e.g. ["123", "456"] gives "123;456", and
	 * isFirst keeps a separator off the front. With no gcns the result is an empty string, which
	 * createBarcode turns into null. Every other type uses couponCode as is.
	 */
	private fun createRawCode(redemptionType: Int, coupon: BranchInfo.Coupon): String? {
		return when (redemptionType) {
			0 -> {
				var isFirst = true
				coupon.gcns.fold(StringBuilder()) { sb, code ->
					if (isFirst) {
						isFirst = false
					} else {
						sb.append(";")
					}
					sb.append(code)
					sb
				}.toString()
			}
			else -> coupon.couponCode
		}
	}

	/**
	 * Returns null for empty input or an unmapped type such as 1, otherwise a bitmap. Width is
	 * requested as 1000 and height as 1000 × aspectRatio × barcodeScale, so CODE_128 at scale 1.0
	 * asks for 1000×250 and QR at 1.2 asks for 1000×600.
	 */
	private fun createBarcode(rawData: String?, redemtionType: Int, barcodeScale: Float): Bitmap? {
		if (TextUtils.isEmpty(rawData)) return null

		val barcodeFormat: BarcodeFormat
		val aspectRatio: Float
		when (redemtionType) {
			0, 5 -> {
				barcodeFormat = BarcodeFormat.QR_CODE
				aspectRatio = 0.5f
			}
			6 -> {
				barcodeFormat = BarcodeFormat.DATA_MATRIX
				aspectRatio = 0.4f
			}
			3 -> {
				barcodeFormat = BarcodeFormat.AZTEC
				aspectRatio = 0.5f
			}
			4 -> {
				barcodeFormat = BarcodeFormat.CODE_128
				aspectRatio = 0.25f
			}
			2 -> {
				barcodeFormat = BarcodeFormat.EAN_13
				aspectRatio = 0.4f
			}
			else -> return null
		}

		val matrix: BitMatrix
		try {
			val hints = HashMap<EncodeHintType, Any>()
			// A margin of 0 drops the quiet zone around the symbol.
			hints[EncodeHintType.MARGIN] = 0
			val scale = 1000
			matrix = MultiFormatWriter().encode(rawData, barcodeFormat, scale, (scale * aspectRatio * barcodeScale).toInt(), hints)
		} catch (e: ExceptionInInitializerError) {
			e.printStackTrace()
			return null
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}
		val width = matrix.width
		val height = matrix.height
		val pixels = IntArray(width * height)
		var y = 0
		// Copies the matrix row by row into an int array, set bits black and the rest white; x and
		// y advance in step with j and i.
		for (i in 0 until height) {
			val rowOffset = y * width
			var x = 0
			for (j in 0 until width) {
				pixels[rowOffset + x] = if (matrix.get(j, i)) Color.BLACK else Color.WHITE
				x++
			}
			y++
		}
		// RGB_565 has no alpha channel, which a two-colour image doesn't need, and uses half the
		// memory of ARGB_8888.
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
		return bitmap
	}
}

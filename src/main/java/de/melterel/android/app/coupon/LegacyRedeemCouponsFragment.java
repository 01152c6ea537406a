/*
 * Shows a full-screen screen for redeeming a set of coupons at one branch. The three static
 * factories all store the coupons, branch info and branch in one argument bundle; onCreateView
 * reads them back into fields, and onViewCreated then uses those fields. onViewCreated logs
 * screen, per-coupon and Facebook tracking events, fills in branch details, and shows either the
 * TAN container or a pulsing barcode. The barcode content comes from createRawCode, and
 * createBarcode renders it into a black-and-white bitmap with ZXing.
 */
package de.melterel.android.app.coupon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import de.elvivio.app.FragmentContainerActivity;
import de.elvivio.json.JsonUtils;
import de.elvivio.model.Defaulter;
import de.elvivio.widget.AsyncImageView;
import de.melterel.android.R;
import de.melterel.android.app.brochures.TrackingEventName;
import de.melterel.android.app.components.ModalFullScreenDialogFragment;
import de.melterel.android.model.Branch;
import de.melterel.android.model.BranchInfo;
import de.melterel.android.model.CouponFacebookTrackingInfo;
import de.melterel.android.tracking.FacebookTracking;
import de.melterel.android.tracking.FirebaseTracking;
import de.melterel.android.tracking.Tracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegacyRedeemCouponsFragment extends ModalFullScreenDialogFragment {

    /**
     * Bundle keys shared by createArguments and onCreateView; both sides must use the same key for
     * each value.
     */
    private final static String ARG_COUPONS = "Coupons";
    private final static String ARG_BRANCH_INFO = "BranchInfo";
    private final static String ARG_BRANCH = "Branch";

    private BranchInfo info;
    private Branch branch;
    private List<BranchInfo.Coupon> coupons;

    /**
     * Stores every value as Serializable; the coupons must be an ArrayList because onCreateView
     * casts them back to that type.
     */
    public static Bundle createArguments(final Branch branch, final BranchInfo info,
                                         final ArrayList<BranchInfo.Coupon> coupons) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COUPONS, coupons);
        args.putSerializable(ARG_BRANCH_INFO, info);
        args.putSerializable(ARG_BRANCH, branch);
        return args;
    }

    /**
     * Builds an Intent that hosts this fragment in FragmentContainerActivity with the same
     * arguments that createInstance sets directly.
     */
    public static Intent createIntent(final Context context, final Branch branch, final BranchInfo info,
                                      final ArrayList<BranchInfo.Coupon> coupons) {
        return FragmentContainerActivity.createIntent(context,
                FragmentContainerActivity.class, LegacyRedeemCouponsFragment.class, createArguments
                        (branch, info, coupons));
    }

    public static LegacyRedeemCouponsFragment createInstance(final Branch branch, final BranchInfo info,
                                                             final ArrayList<BranchInfo.Coupon> coupons) {
        LegacyRedeemCouponsFragment fragment = new LegacyRedeemCouponsFragment();
        fragment.setArguments(createArguments(branch, info, coupons));
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The fields are filled here, before onViewCreated reads them; requireArguments throws
        // IllegalStateException if no arguments were set.
        coupons = (ArrayList<BranchInfo.Coupon>) (requireArguments().getSerializable(ARG_COUPONS));
        info = (BranchInfo) (requireArguments().getSerializable(ARG_BRANCH_INFO));
        branch = (Branch) (requireArguments().getSerializable(ARG_BRANCH));
        return inflater.inflate(R.layout.fragment_redeem_tan, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseTracking.getInstance().trackScreen(requireActivity(), R.string.tracking_screen_coupon_redeem);

        Bundle facebookEventParameters = new Bundle();
        List<CouponFacebookTrackingInfo> couponFacebookTrackingItems = new ArrayList<>();
        // Logs one REDEMPTION_ATTEMPT event per coupon with the branch's retailer and POS ids, and
        // collects one Facebook tracking item per coupon for the single event below.
        for (BranchInfo.Coupon coupon : coupons) {
            couponFacebookTrackingItems.add(new CouponFacebookTrackingInfo(coupon));

            Tracking.trackCouponEvent(TrackingEventName.REDEMPTION_ATTEMPT, branch.getRetailer().getId(), branch.getPosId(), coupon
                    .getCouponUUID());
        }
        // The collected items go through Defaulter.get with an empty typed array, and the result
        // is serialized to JSON under the "coupons" parameter.
        facebookEventParameters.putString("coupons", JsonUtils
            .createFrom(Defaulter
                    .get(couponFacebookTrackingItems, new CouponFacebookTrackingInfo[0])));

        FacebookTracking.getInstance().logEvent("coupon_redemption_screen", facebookEventParameters);

        ((TextView) view.findViewById(R.id.text_redeem)).setText(coupons.size()+" Coupons einl\u00f6sen");
        ((AsyncImageView) view.findViewById(R.id.image_branch)).setImageUrl(branch.getRetailerLogoUrl());
        ((TextView) view.findViewById(R.id.text_address))
                .setText(branch.getStreet() + "\n" + branch.getZipcode() + " " + branch.getCity());

        ((TextView) view.findViewById(R.id.text_hint)).setText(info.getHint());
        ((TextView) view.findViewById(R.id.text_tan)).setText(info.getTan());

        View tanContainerView = view.findViewById(R.id.container_tan);
        View qrContainerView = view.findViewById(R.id.container_qr);
        ImageView barcodeImage = view.findViewById(R.id.image_qr);
        TextView barcodeCodeText = view.findViewById(R.id.text_qr_code);

        // Both values are computed even for TAN branches, which never show them. The barcode is
        // null for empty content, an unsupported type or a failed encode, so the image is then
        // cleared.
        String rawCode = createRawCode(info.getRedemptionType(), coupons);
        Bitmap barcode = createBarcode(rawCode, info.getRedemptionType(), info.getBarcodeScale());

        if (info.isTanBranch()) {
            qrContainerView.setVisibility(View.GONE);
            tanContainerView.setVisibility(View.VISIBLE);
        } else {
            qrContainerView.setVisibility(View.VISIBLE);
            tanContainerView.setVisibility(View.GONE);
            barcodeImage.setImageBitmap(barcode);
            // Hide the coupon code text if there is more than one coupon.
            if (info.isSingleCoupon()) {
                barcodeCodeText.setText(rawCode);
                barcodeCodeText.setVisibility(View.VISIBLE);
            } else {
                barcodeCodeText.setVisibility(View.GONE);
            }

            // Pulses the barcode from 80% to 105% of its size around its centre, 2000 ms each way,
            // reversing forever.
            Animation anim =
                    new ScaleAnimation(0.8f, 1.05f, 0.8f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setDuration(2000);

            barcodeImage.startAnimation(anim);
        }

        view.findViewById(R.id.cashback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can handle the cashback URL, the ActivityNotFoundException is
                    // swallowed and the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cashback_url))));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
    }

    /**
     * For any type other than 0, only the first coupon's code is used, and an empty list yields
     * null. For type 0, an empty list, or coupons with no GCNs, yields "", which createBarcode
     * also turns into null.
     */
    private String createRawCode(int redemptionType, List<BranchInfo.Coupon> coupons) {

        // type 0 joins all GCNs of all coupons, separated by ";"
        if (redemptionType != 0) {
            if (!coupons.isEmpty()) {
                return coupons.get(0).getCouponCode();
            } else {
                return null;
            }
        } else {
            // The first flag puts separators only between GCNs, so coupons with GCNs [a, b] and
            // [c] give "a;b;c" with no leading or trailing ";".
            boolean first = true;
            StringBuilder builder = new StringBuilder();
            for (BranchInfo.Coupon coupon : coupons) {
                for (String gcn : coupon.getGcns()) {
                    if (!first) {
                        builder.append(";");
                    } else {
                        first = false;
                    }
                    builder.append(gcn);
                }
            }
            return builder.toString();
        }

    }

    /**
     * Maps the redemption type to a barcode format and a height-to-width ratio; type 1 and any
     * type not listed return null.
     */
    private Bitmap createBarcode(String text, int redemptionType, float barcodeScale) {

        if (TextUtils.isEmpty(text)) {
            return null;
        }
        BarcodeFormat format;
        float ratio;
        switch (redemptionType) {
            case 2:
                format = BarcodeFormat.EAN_13;
                ratio = 0.4f;
                break;

            case 4:
                format = BarcodeFormat.CODE_128;
                ratio = 0.25f;
                break;

            case 0:
            case 5:
                format = BarcodeFormat.QR_CODE;
                ratio = 0.5f;
                break;

            case 3:
                format = BarcodeFormat.AZTEC;
                ratio = 0.5f;
                break;

            case 6:
                format = BarcodeFormat.DATA_MATRIX;
                ratio = 0.4f;
                break;
            default:
                return null;
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix barcode;
        try {
            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
            // A zero margin drops the quiet zone around the code, so the bitmap contains only the
            // symbol.
            hintMap.put(EncodeHintType.MARGIN, 0);
            // calculate image resolution based on desired height and ratio; also apply scaling from Backend
            int mPixels = 1000;
            // Width is fixed at 1000 and height is ratio × 1000 × scale, truncated. For example,
            // EAN_13 (ratio 0.4) with a scale of 1.5 gives 1000 × 600, and a scale of 1 gives 1000
            // × 400.
            int nPixels = (int) (ratio * mPixels * barcodeScale);
            barcode = writer.encode(text, format, mPixels, nPixels, hintMap);
        } catch (ExceptionInInitializerError | Exception e) {
            e.printStackTrace();
            return null;
        }
        // Uses the matrix's own size, which can differ from the requested 1000 × height.
        int width = barcode.getWidth();
        int height = barcode.getHeight();
        int[] pixels = new int[width * height];
        int offset = 0;
        // Fills pixels row by row: offset is y × width, so the module at (x, y) lands at index y ×
        // width + x.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = barcode.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            offset += width;
        }
        // RGB_565 has no alpha and is enough for pure black and white modules.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

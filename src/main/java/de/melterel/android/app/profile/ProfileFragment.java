/*
 * Runs the profile screen: it switches between the logged-in and logged-out sections, greets the
 * user, shows the cashback credit and opens a dialog or screen for each tapped row. Each resume or
 * visibility change calls reload, which starts requests for user data, payment information and
 * receipt history plus a remote config fetch. Their callbacks arrive in any order, fill the shared
 * fields or the stored credit, and each one re-runs the redeem-button rule. Dialogs opened from
 * here call reload when dismissed, so edits made in them show up at once.
 */
package de.melterel.android.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.elvivio.app.ApplicationPreferencesStore;
import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentContainerActivity;
import de.elvivio.app.FragmentUtil;
import de.elvivio.http.HttpResult;
import de.elvivio.uicomponents.privacy.ImprintDialog;
import de.elvivio.uicomponents.privacy.PrivacyDialog;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.cashbackHistory.CashbackHistoryMainFragment;
import de.melterel.android.app.cashbackHistory.ReceiptsData;
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionFormFragment;
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionWithPreviousPaymentFragment;
import de.melterel.android.app.cashbackRedemption.PaymentInformation;
import de.melterel.android.app.components.CachingWebViewDialogFragment;
import de.melterel.android.app.components.FullScreenDialogFragment;
import de.melterel.android.app.favoriteBranchEdit.FavoriteBranchEditFragment;
import de.melterel.android.app.rating.RatingEvent;
import de.melterel.android.app.rating.RatingManager;
import de.melterel.android.model.FormType;
import de.melterel.android.model.UserData;
import de.melterel.android.tracking.Tracking;
import de.melterel.android.util.ExtensionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Set only through setUserStatus: null after each reload's final reset, then the response once
   * the user-data request succeeds.
   */
  private UserData userData;
  /**
   * Filled from the remote config key "disablePayout"; while true the redeem button stays disabled
   * even with positive credit.
   */
  private boolean disablePayout = false;
  /**
   * Null until the payment callback first runs; after that it is never null again, because a
   * missing response is replaced by an all-null PaymentInformation.
   */
  private PaymentInformation paymentInfo = null;

  //
  // initialize
  //

  public static ProfileFragment createInstance() {
    return new ProfileFragment();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_profile, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.button_login).setOnClickListener(this);
    view.findViewById(R.id.button_cashback_redemption).setOnClickListener(this);
    view.findViewById(R.id.history).setOnClickListener(this);
    view.findViewById(R.id.personal).setOnClickListener(this);
    view.findViewById(R.id.notifications).setOnClickListener(this);
    view.findViewById(R.id.favorites).setOnClickListener(this);
    view.findViewById(R.id.savings).setOnClickListener(this);
    view.findViewById(R.id.help).setOnClickListener(this);
    view.findViewById(R.id.contact).setOnClickListener(this);
    view.findViewById(R.id.imprint).setOnClickListener(this);
    view.findViewById(R.id.privacy).setOnClickListener(this);
    view.findViewById(R.id.terms).setOnClickListener(this);
    view.findViewById(R.id.logout_btn).setOnClickListener(this);
  }


  //
  // activity life cycle
  //

  @Override
  public void onPostResume() {
    super.onPostResume();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes status, credit and payment data each time the screen returns to the foreground.
    reload();
  }

  //
  // logic
  //

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Runs reload whether the fragment is being hidden or shown, since the flag is not checked.
    reload();
  }

  /**
   * Assigned in reload and read again inside the fetch callback to get the payout flag.
   */
  private FirebaseRemoteConfig mFirebaseRemoteConfig;

  /**
   * Starts every request first, then shows the cached state at once; the callbacks later overwrite
   * that state with fresh data.
   */
  private void reload() {
    // status
    new ApiCalls().getUserData((statusCode, response, exception) -> {
      // A failed request leaves the status untouched, so the greeting stays at the plain form set
      // at the end of reload.
      if (HttpResult.isStatusOK(statusCode)) {
        setUserStatus(response);
      }
    });

    Button redeemCashbackButton = findViewById(R.id.button_cashback_redemption);

    mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    // A zero minimum interval lets each fetch go to the server instead of reusing a cached result.
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(0)
        .build();
    mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);


    mFirebaseRemoteConfig.fetchAndActivate()
        .addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
          @Override
          public void onComplete(@NonNull Task<Boolean> task) {
            if (task.isSuccessful()) {
              boolean updated = task.getResult();
            }
            // Read whether or not the fetch succeeded; on failure getBoolean yields the last
            // activated value or the default from remote_config_defaults.
            disablePayout = mFirebaseRemoteConfig.getBoolean("disablePayout");
            enableCashbackButtonIfAppropriate(redeemCashbackButton);
          }
        });

    // Hidden again only in the payment-info callback, so the spinner tracks that request alone.
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    updatePaymentInfo(redeemCashbackButton, progressBar);

    // cashback credit
    final TextView creditView = findViewById(R.id.cashback_credit);
    // Cached credit from the last receipt-history response, 0 if none was stored; shown before the
    // fresh balance arrives.
    int loadedCredit = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0);
    creditView.setText(ExtensionsKt.centToEuroString(loadedCredit, creditView.getContext()));
    if (redeemCashbackButton != null) {
      enableCashbackButtonIfAppropriate(redeemCashbackButton);
    }

    updateReceiptsHistory(creditView, redeemCashbackButton);

    // Updates section visibility from the login state right away and resets the greeting; the
    // user-data callback adds the first name later.
    setUserStatus(null);
  }

  /**
   * Click handling
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_login:
        new LoginDialogFragment()
            .setOnDismissListener(dialogInterface -> reload())
            .show(getFragmentManager(), null);
        break;
      case R.id.button_cashback_redemption:
          FullScreenDialogFragment dialog;
          // Saved payment details open the form that reuses them; otherwise the blank form is
          // seeded with userData, which may still be null.
          if (this.paymentInfo != null && this.paymentInfo.isNotEmpty()) {
            dialog = CashbackRedemptionWithPreviousPaymentFragment.createInstance(this.paymentInfo);
          } else {
            dialog = CashbackRedemptionFormFragment.createInstance(userData);
          }

        dialog.setOnDismissListener(dialogInterface -> reload());
        dialog.show(getParentFragmentManager(), null);
        break;
      case R.id.history:
        new CashbackHistoryMainFragment().show(getChildFragmentManager(), null);
        break;
      case R.id.personal:
        // Personal data can only be edited once user data and payment data have loaded.
        if (userData != null && paymentInfo != null) {
          UserDataFragment.createInstance(userData, paymentInfo)
              .setOnDismissListener(dialogInterface -> reload())
              .show(getFragmentManager(), null);
        }
        break;
      case R.id.notifications:
        NotificationsFragment.createInstance()
            .setOnDismissListener(dialogInterface -> reload())
            .show(getParentFragmentManager(), null);
        break;
      case R.id.favorites:
        new FragmentUtil(requireContext(), R.anim.fade_in, R.anim.fade_out).startFragmentAsActivity(FavoriteBranchEditFragment.class, FragmentContainerActivity.class, null);
        break;
      case R.id.savings:
        HistoryFragment.createInstance().show(getFragmentManager(), null);
        break;
      case R.id.help:
        HelpFragment.createInstance(FormType.FORM_HELP).show(getFragmentManager(), null);
        break;
      case R.id.contact:
        HelpFragment.createInstance(FormType.FORM_CONTACT).show(getFragmentManager(), null);
        break;
      case R.id.imprint:
        new ImprintDialog(requireContext(), getString(R.string.imprint_url)).show();
        break;
      case R.id.privacy:
        new PrivacyDialog(requireContext(), Tracking.getDescriptions(), getString(R.string.privacy_url)).show();
        break;
      case R.id.terms:
        CachingWebViewDialogFragment.createInstance(getString(R.string.terms_url), CachingWebViewDialogFragment.getUrlForRawFile(getContext(), R.raw.nutzungsbedingungen), "Nutzungsbedingungen").show(getFragmentManager(), null);
        break;
      case R.id.logout_btn:
        logout();
        break;
    }
  }

  private void logout() {
    // The token is cleared only from the tracking callback, so the logout event is recorded while
    // the session still exists; returning null satisfies the Unit return type.
    Tracking.trackLogout(new Function0<Unit>() {
      @Override
      public Unit invoke() {
        logoutAndRestartApp();
        return null;
      }
    });
  }

  private void logoutAndRestartApp() {
    ApiCalls.setToken(null);

    // Builds an intent for the launcher activity that clears the existing task, so the app
    // restarts with no screens left from the logged-in session.
    Intent intent = Intent.makeRestartActivityTask(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()).getComponent());
    getContext().startActivity(intent);
  }

  private void setUserStatus(UserData userData) {
    this.userData = userData;

    // Visibility follows the token state, not userData, so the logged-in sections appear even
    // before user data has loaded.
    boolean isLoggedIn = ApiCalls.isLoggedIn();

    // navigation items
    View personalContainer = findViewById(R.id.container_personal);
    personalContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    View loginContainer = findViewById(R.id.container_login);
    loginContainer.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);

    View cashbacksContainer = findViewById(R.id.container_cashbacks);
    cashbacksContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

    // salutation
    TextView salutation = findViewById(R.id.text_salutation);
    // Produces "Hallo" plus the first name once user data is present, and plain "Hallo" otherwise.
    salutation.setText(userData != null ? String.format("Hallo %1$s", userData.getFirstName()) : "Hallo");
  }

  private void updatePaymentInfo(Button redeemCashbackButton, ProgressBar progressBar) {
    new ApiCalls().getPaymentInformation((result, responsePayment, exception) -> {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      // Replacing a null response keeps paymentInfo non-null, which unlocks the personal-data row.
      if (responsePayment != null) {
        paymentInfo = responsePayment;
      } else {
        paymentInfo = new PaymentInformation(null, null, null, null);
      }
      // Re-checks the button because this callback may be the last of the data sources to arrive.
      enableCashbackButtonIfAppropriate(redeemCashbackButton);
    });
  }

  private void updateReceiptsHistory(TextView creditView, Button redeemCashbackButton) {
    new ApiCalls().getReceiptHistory((statusCode, response, exception) -> {
      if (response != null && creditView != null) {

        // The old balance must be read before the new one is stored below; for example, a stored
        // 500 and a new 700 request a rating, while 700 and 700 do not.
        int oldBalance = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0);
        int newBalance = response.getBalance();

        if (newBalance > oldBalance) {
          RatingManager.increaseScoreAndRequestRating(RatingEvent.INCREASE_CASHBACK, getActivity());
        }

        String balance = ExtensionsKt.centToEuroString(response.getBalance(), creditView.getContext());
        // Persisting the balance feeds both the next reload's cached display and
        // enableCashbackButtonIfAppropriate, which reads only the stored value.
        ApplicationPreferencesStore.getInstance().storeValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, response.getBalance());
        creditView.setText(balance);
        enableCashbackButtonIfAppropriate(redeemCashbackButton);
      }
    });
  }

  /**
   * Enabled only when the stored credit is above zero and payout is not disabled: credit 0 gives
   * disabled, credit 250 with disablePayout true gives disabled, credit 250 with it false gives
   * enabled. It is called after each data source updates, so the last call decides the state.
   */
  private void enableCashbackButtonIfAppropriate(Button button) {
    int credit = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0);
    if (button != null) {
      if (credit > 0) {
        button.setEnabled(!disablePayout);
      } else {
        button.setEnabled(false);
      }
    }
  }

}

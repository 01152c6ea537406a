/*
 * Shows branches as map markers and in a bottom-sheet list, with a coupon panel for the selected
 * branch. The map view is built 400 ms after inflation, and onMapReady then creates the map
 * manager, the list adapter and the location client, so the code that uses them depends on the map
 * being ready. The map manager calls retrievePlaces with a center, radius and bounds. Results pass
 * through updateBranches into the manager's listener and the list adapter. onPlaceSelected, the
 * selection hook, stores the branch, opens the sheet and loads that branch's coupons.
 */
package de.melterel.android.app.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.BaseFragment;
import de.elvivio.app.FontManager;
import de.elvivio.context.PermissionHelper;
import de.elvivio.geo.MapManager;
import de.elvivio.geo.SimpleMapManager;
import de.elvivio.http.HttpResult;
import de.elvivio.image.ImageTarget;
import de.elvivio.image.ImageTask;
import de.elvivio.image.ImageUrlTask;
import de.elvivio.model.Defaulter;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.api.ErrorResponse;
import de.melterel.android.api.PlacesApi;
import de.melterel.android.app.profile.LoginDialogFragment;
import de.melterel.android.app.start.SectionAdapter;
import de.melterel.android.model.Branch;
import de.melterel.android.util.Keyboard;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BranchesFragment extends BaseFragment implements OnMapReadyCallback,
                                                              GoogleApiClient.ConnectionCallbacks,
                                                              GoogleApiClient.OnConnectionFailedListener,
                                                              MapManager.MapManagerListener<Branch>,
                                                              ApiCalls.TokenChangeListener {

	/**
	 * Request code handed to PermissionHelper for the fine-location request.
	 */
	private static final int REQUEST_FINE_LOCATION = 8651;

	/**
	 * Compared against the radius given to retrievePlaces to switch to favorites only, and also
	 * set as the manager's marker visible radius in onMapReady.
	 */
	private static final double MAX_MARKER_VISIBLE_RADIUS = 10000.0;
	private static final float STANDARD_ZOOM = 16f;
	/**
	 * Used only to post the delayed map-view creation.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until createMapView runs, so every lifecycle forwarder checks it first.
	 */
	private MapView mapView;

	private ImageView buttonMyLocation;
	private View buttonFavorites;

	private ViewGroup bottomSheetContent;
	private BottomSheetBehavior<View> bottomSheetBehavior;
	private MapBottomSheetCallback bottomSheetCallback;

	private SimpleMapManager<Branch> mapManager;
	private BranchAdapter branchAdapter;
	private GoogleApiClient googleApiClient;

	/**
	 * Last known device position; the my-location button recenters on it and the favorites button
	 * includes it in the zoom.
	 */
	private LatLng lastPosition;

	/**
	 * True until the first location fix moves the camera; a location failure sets it again so a
	 * later fix zooms once more.
	 */
	private boolean autoZoomToCurrentLocation = true;

	/**
	 * Center of the most recent request; a server response for a different center is dropped.
	 */
	private LatLng lastLatLng = null;

	public static BranchesFragment createInstance() {
		return new BranchesFragment();
	}

	@Override
	public boolean onBackPressed() {
		// Back clears an open selection instead of leaving the screen.
		if (null != currentSelectedPlace) {
			onPlaceSelected(null);
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onPlaceSelected(Branch place) {
		// Set before selectPlace so the staleness check in loadCoupons' callback matches this
		// branch.
		currentSelectedPlace = place;
		branchAdapter.selectItem(place);
		selectPlace(place);
	}

	@Override
	public void onMapMoved(boolean keepSelection) {
		if (!keepSelection) {
			mapManager.selectPlace(null);
		}
	}

	/**
	 * Branch whose coupon panel is open, or null.
	 */
	private Branch currentSelectedPlace;
	private View marketView;

	/**
	 * With a branch it fetches coupons and opens the sheet half-expanded with a peek of three
	 * fifths of the map height, so a 1500 px map gives 900 px; this needs mapView to exist. With
	 * null it hides the coupon area, the dragger and the sheet.
	 */
	private void selectPlace(Branch place) {
		if (place != null) loadCoupons(place);

		ImageView dragger = findViewById(R.id.dragger);
		View coupons = findViewById(R.id.coupons);
		if (place != null) {
			if (coupons != null) {
				coupons.setVisibility(View.VISIBLE);
			}
			if (dragger != null) {
				dragger.setVisibility(View.VISIBLE);
			}
			bottomSheetBehavior.setPeekHeight(mapView.getHeight() * 3 / 5);
			bottomSheetBehavior.setSkipCollapsed(false);
			bottomSheetBehavior.setFitToContents(false);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
		} else {
			if (coupons != null) {
				coupons.setVisibility(View.GONE);
			}
			if (dragger != null) {
				dragger.setVisibility(View.GONE);
			}
			bottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
			bottomSheetBehavior.setSkipCollapsed(true);
			bottomSheetBehavior.setFitToContents(true);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
	}

	@Override
	public void retrievePlaces(LatLng latLng, int radius, LatLngBounds bounds, Consumer<List<Branch>> listener) {
		lastLatLng = latLng;
		// when zoomed out too far, only the favorites are shown
		if (radius > MAX_MARKER_VISIBLE_RADIUS) {
			// Favorites go through the success path as a copy with status OK, tooWide set and no
			// bounds, so none are filtered out; for example radius 12000 lands here, radius 5000
			// does not.
			updateBranches(true, HttpURLConnection.HTTP_OK, new ArrayList<>(Branch.getFavorites()), null, listener);
		}
		else {
			retrieveBranches(latLng, radius, bounds, listener);
		}
	}

	/**
	 * The radius is sent divided by 1000, so 5000 becomes 5.0.
	 */
	private void retrieveBranches(LatLng latLng, int radius, LatLngBounds bounds, Consumer<List<Branch>> listener) {
		observeTask(new ApiCalls().getBranches((statusCode, data, error) -> {
			// If a newer request changed the center meanwhile, the old result is discarded and the
			// listener receives null.
			if (latLng.equals(lastLatLng)) {
				updateBranches(false, statusCode, Defaulter.get(data), bounds, listener);
			}
			else {
				listener.accept(null);
			}
		}, latLng, radius / 1000f));
	}

	/**
	 * Null bounds keep every branch; favorites mode passes null.
	 */
	private List<Branch> filterBranchesInBounds(Collection<Branch> data, LatLngBounds bounds) {
		List<Branch> branches = new ArrayList<>();
		for (Branch branch : data) {
			if (bounds == null || bounds.contains(branch.getPosition())) {
				branches.add(branch);
			}
		}
		return branches;
	}

	/**
	 * Runs the same way for favorites and server results. On a failed status the listener is not
	 * called and the no-signal hint is shown. Every path ends with the sheet hidden, unless the
	 * places came and a branch is selected: its sheet stays.
	 */
	private void updateBranches(boolean tooWide, int statusCode, List<Branch> data, LatLngBounds bounds, Consumer<List<Branch>> listener) {

		TextView textNoBranches = findViewById(R.id.text_no_branches);

		// The filtered list is what the listener, adapter and favorites update receive; inBounds
		// only drives the logo prefetch and the empty hint.
		List<Branch> branches = Branch.filter(data);
		List<Branch> inBounds = filterBranchesInBounds(branches, bounds);
		// prefetch the retailer logos into the image cache
		for (Branch branch : inBounds) {
			new ImageUrlTask(new ImageTarget() {
				@Override
				public void setTag(int key, Object value) {

				}

				@Override
				public Object getTag(int key) {
					return null;
				}

				@Override
				public void handleImageBitmap(Bitmap bitmap) {

				}
			}, branch.getRetailerLogoUrl()).setCacheReadPolicy(ImageTask.CacheReadPolicy.PREFER_CACHE).run();
		}

		// Runs before the status check, so it also sees the data of a failed response.
		Branch.updateFavorites(branches);

		if (HttpResult.isStatusOK(statusCode)) {
			listener.accept(branches);
			branchAdapter.setDataSet(branches);

			// Example: radius 12000 gives tooWide, so the zoom-in icon and text; a server result
			// with nothing inside the bounds gives the zoom-out ones.
			if (inBounds.isEmpty() || tooWide) {
				textNoBranches.setCompoundDrawablesWithIntrinsicBounds(0, tooWide ? R.drawable.ic_map_zoom_in : R.drawable.ic_map_zoom_out, 0, 0);
				textNoBranches.setVisibility(View.VISIBLE);
				textNoBranches.setText(tooWide ? R.string.map_zoom_in : R.string.map_zoom_out);
			}
			else {
				textNoBranches.setVisibility(View.GONE);
			}
		}
		else {
			textNoBranches.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_map_no_signal, 0, 0);
			textNoBranches.setVisibility(View.VISIBLE);
			textNoBranches.setText(R.string.map_no_signal);
			selectPlace(null);
		}
		if (currentSelectedPlace == null) selectPlace(null);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);

		buttonMyLocation = view.findViewById(R.id.button_mylocation);
		buttonFavorites = view.findViewById(R.id.button_favorites);

		View bottomSheet = view.findViewById(R.id.bottomSheet);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		// Hideable so selectPlace and showListSheet can move the sheet to STATE_HIDDEN.
		bottomSheetBehavior.setHideable(true);

		bottomSheetContent = bottomSheet.findViewById(R.id.bottomSheet_content);
		bottomSheetCallback = new MapBottomSheetCallback();
		bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

		// Cleared so lifecycle calls during the 400 ms delay skip the map view; createMapView then
		// calls onCreate, onStart and onResume on it itself.
		mapView = null;
		handler.postDelayed(() -> createMapView(view, savedInstanceState), 400);

		EditText editText = view.findViewById(R.id.edit_text_search);
		editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				Keyboard.hideKeyboard(textView);
				// Only the first candidate is used; an empty or failed result shows an alert
				// instead.
				new PlacesApi().searchLocation((statusCode, result, error) -> {
					List<PlacesApi.Candidate> candidates = Defaulter.get(result);
					if (HttpResult.isStatusOK(statusCode) && !candidates.isEmpty()) {
						LatLng position = new LatLng(candidates.get(0).geometry.location.lat, candidates.get(0).geometry.location.lng);
						mapManager.setCameraPosition(position, STANDARD_ZOOM);
					}
					else {
						new AlertDialog.Builder(getContext()).setTitle("Hoppla!").setMessage("Deine Suche ergab leider keinen Treffer.").setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel()).create().show();
					}
				}, textView.getText().toString(), getContext());
				// Returning true consumes the search action; other editor actions fall through.
				return true;
			}
			return false;
		});

		return view;
	}

	/**
	 * Forwards onStart and onResume directly because the fragment's own callbacks already passed
	 * while mapView was null.
	 */
	private void createMapView(View view, Bundle savedInstanceState) {
		mapView = view.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		mapView.onStart();
		mapView.onResume();
		mapView.getMapAsync(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onStart() {
		// googleApiClient exists only after onMapReady, which also connects it; later starts
		// reconnect it here.
		if (googleApiClient != null) {
			googleApiClient.connect();
		}
		if (mapView != null) {
			mapView.onStart();
		}
		super.onStart();
		// Registered here and removed in onStop, so onTokenChange only runs while the fragment is
		// started.
		ApiCalls.addTokenChangeListener(this);
	}

	@Override
	public void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}

		if (mapView != null) {
			mapView.onStop();
		}
		super.onStop();
		ApiCalls.removeTokenChangeListener(this);
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The bottom-sheet callback and the adapter built in showListSheet both take this manager,
		// so it must be created first.
		mapManager = new SimpleMapManager<>(googleMap, this);
		mapManager.setMarkerVisibleRadius(MAX_MARKER_VISIBLE_RADIUS);
		mapManager.setMarkerPrefetchScale(1.5f);
		mapManager.setZoomToSelectedMarker(true);

		bottomSheetCallback.setMapManager(mapManager);

		Context context = getContext();
		if (context != null) {
			// Once connected, onConnected asks for the current location.
			googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

			googleApiClient.connect();
		}

		showListSheet(bottomSheetContent);

		buttonFavorites.setOnClickListener(view -> {
			// Zooms to fit all favorites plus the device position when it is known.
			Collection<LatLng> markers = mapManager.createPositions(Branch.getFavorites());
			if (lastPosition != null) {
				markers.add(lastPosition);
			}
			mapManager.zoomTo(markers);
		});
	}

	/**
	 * Runs neither callback when the activity is not an ActivityStarter. With permission it
	 * enables the my-location layer, makes the button recenter on lastPosition and asks for the
	 * last known location; without it the button reopens the forced rationale and failure is
	 * called.
	 */
	private void getCurrentLocation(OnSuccessListener<Location> success, OnFailureListener failure) {
		if (getActivity() instanceof ActivityStarter) {
			PermissionHelper.ensurePermission((ActivityStarter) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_FINE_LOCATION, () -> {
				mapManager.setMyLocationEnabled(true);

				buttonMyLocation.setImageResource(R.drawable.ic_map_location_button_with_release);
				buttonMyLocation.setOnClickListener((view) -> {
					if (lastPosition != null) {
						mapManager.setCameraPosition(lastPosition, STANDARD_ZOOM);
					}
				});

				FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext());
				locationProviderClient.getLastLocation().addOnSuccessListener(success).addOnFailureListener(failure);
			}, () -> {
				buttonMyLocation.setImageResource(R.drawable.ic_map_location_button_without_release);
				buttonMyLocation.setOnClickListener((view) -> new PermissionRationaleController(this).showPermissionRationale(true));
				failure.onFailure(new Exception("Keine Berechtigung"));
			});
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// A null location changes nothing; only the first non-null fix while auto-zoom is set
		// moves the camera to STANDARD_ZOOM.
		getCurrentLocation((location) -> {
			if (location != null) {
				lastPosition = new LatLng(location.getLatitude(), location.getLongitude());
				if (autoZoomToCurrentLocation) {
					autoZoomToCurrentLocation = false;
					mapManager.setCameraPosition(lastPosition, STANDARD_ZOOM);
				}
			}
		}, (exception) -> {
			// Failure sets auto-zoom again, shows a fixed fallback view at zoom 5.5 and offers the
			// rationale unforced, so the controller decides whether it appears.
			autoZoomToCurrentLocation = true;
			LatLng germany = new LatLng(51.133481, 10.018343);
			mapManager.setCameraPosition(germany, 5.5f);
			new PermissionRationaleController(this).showPermissionRationale(false);
		});
	}

	/**
	 * With a null container no adapter is built and the sheet hides; otherwise the list replaces
	 * any previous content and the sheet collapses to its automatic peek.
	 */
	private void showListSheet(ViewGroup listView) {
		if (listView != null) {
			listView.removeAllViews();
			View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_places_list, listView, false);
			FontManager.getInstance().overrideFonts(getContext(), view);
			marketView = view.findViewById(R.id.market);
			RecyclerView places = view.findViewById(R.id.list_places);
			// branchAdapter is assigned only here, so onPlaceSelected and updateBranches rely on
			// onMapReady having run.
			places.setAdapter(branchAdapter = new BranchAdapter(requireActivity(), mapManager, places.getLayoutManager(), null));
			branchAdapter.setOnItemClickListener(holder -> mapManager.selectPlace(holder.getItem()));
			listView.addView(view);
		}
		bottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
		bottomSheetBehavior.setSkipCollapsed(true);
		bottomSheetBehavior.setFitToContents(true);
		bottomSheetBehavior.setState(listView != null ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_HIDDEN);
	}

	private void loadCoupons(Branch branch) {
		View progress = findViewById(R.id.progress);
		TextView noCoupons = findViewById(R.id.text_no_coupons);

		// Shows the spinner and hides the previous market content until the branch info arrives.
		noCoupons.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		marketView.setVisibility(View.GONE);

		new ApiCalls().getBranchInfo((statusCode, data, error) -> {
			// ignore responses for a branch that is no longer selected
			if (!branch.equals(currentSelectedPlace))
				return;

			progress.setVisibility(View.GONE);
			if (HttpResult.isStatusOK(statusCode) && data != null) {
				// A disabled branch gets the no-offers text instead of the market view.
				if (!branch.isDisabled()) {
					noCoupons.setVisibility(View.GONE);
					marketView.setVisibility(View.VISIBLE);

					SectionAdapter.fillMarket(marketView, data.toSection(), null);

					TextView favoriteHint = marketView.findViewById(R.id.text_favorite_hint);
					View favorite = marketView.findViewById(R.id.image_favorite);
					favorite.setVisibility(View.VISIBLE);
					favorite.setActivated(branch.isFavorite());
					// The favorite toggle is enabled only if one favorite may be removed (already
					// a favorite) or added (not yet one); the hint about the limit shows only
					// while the toggle is disabled.
					if (branch.isFavorite()) {
						favorite.setEnabled(Branch.canDeleteFavorite(1));
						favoriteHint.setText(R.string.hint_min_favorites);
					}
					else {
						favorite.setEnabled(Branch.canAddFavorite(1));
						favoriteHint.setText(R.string.hint_max_favorites);
					}
					favoriteHint.setVisibility(favorite.isEnabled() ? View.GONE : View.VISIBLE);
					favorite.setOnClickListener(v -> {
						branch.setIsFavorite(!branch.isFavorite(), true);
						favorite.setActivated(branch.isFavorite());
						// After toggling, the branch is selected again through the map manager.
						mapManager.selectPlace(branch);
					});
				}
				else {
					noCoupons.setVisibility(View.VISIBLE);
					noCoupons.setText("Aktuell sind keine Angebote f\u00fcr diese Filliale verf\u00fcgbar");
				}
			}
			else if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
				// A 401 opens the login dialog and leaves both the spinner and the no-coupons text
				// hidden.
				new LoginDialogFragment().show(getParentFragmentManager(), null);
			}
			else {
				noCoupons.setVisibility(View.VISIBLE);
				noCoupons.setText(ErrorResponse.getErrorMessage(requireContext(), error));
			}

		}, branch.getPosId());
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onTokenChange(String token) {
		// Clears the selection and syncs favorites for the new token; mapManager is still null
		// before the map is ready.
		if (mapManager != null) {
			mapManager.selectPlace(null);
		}
		Branch.syncFavorites();
	}
}

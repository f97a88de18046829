/*
 * Lets the current user pick one of their featurable pictures from a grid and spend credits to
 * feature it at near, country or world scope. refresh fills the shared medias list from the API,
 * and ImageAdapter draws it. The selection is held in selectedMedia and selectedCheckmark, which
 * both the grid click listener and the adapter's getView update. Each price button records
 * chosenProduct and then either calls featureImage when the cached credit count covers the price
 * or opens billing. featureImage maps the product to a region, sends the request, deducts the
 * price locally and asks the who's-on screen to refresh before closing.
 */
package com.on.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.MediaListResult;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.utils.CommonPopups;
import com.on.utils.Event;
import com.on.view.AsyncImageView;

import java.util.ArrayList;

/**
 * This will show the current user a list of the media they can feature.
 * They will choose a pic, and then purchase the "get on top" on it, which is sent off to the servers.
 * 
 */
public class GetOnTopFragment extends BaseFragment {

	private GridView gridView;
	private ImageAdapter adapter;
	private final ArrayList<Media> medias = new ArrayList<Media>();

	private Media selectedMedia = null;
	private View selectedCheckmark = null;
	private Billing.CreditProduct chosenProduct = null;

	/**
	 * When no fragment is current, WhosOnFragment is pushed on the ON tab first so this fragment
	 * sits above it; always returns true.
	 */
	public static Boolean loadFromUri(final NavbarBaseActivity act, final Uri uri, final Bundle extras) {
		/*
		 * need to load this fragment with whosonfragment underneath
		 * to ensure that when uri's are clicked, they go to the correct pages
		 */
		if (Conf.currentFragment == null) {
			act.addFragment(new WhosOnFragment(), NavbarBaseActivity.TabType.ON);
		}
		act.addFragment(new GetOnTopFragment());
		return true;
	}
	
	/*
	 * Overrides of BaseFragment
	 */

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setShowNavbar(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.get_on_top, container, false);
		adapter = new ImageAdapter(activity);

		/*
		 * Setup grid view
		 */

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

				if (selectedCheckmark != null) {
					selectedCheckmark.setVisibility(View.INVISIBLE);
				}
				// The position comes from the grid, so getItem is within range here and does not
				// return its out-of-range null.
				selectedMedia = adapter.getItem(position);
				selectedCheckmark = v.findViewById(R.id.checkmark);
				selectedCheckmark.setVisibility(View.VISIBLE);
				// Redrawing makes getView reapply the selection by reference to selectedMedia, so
				// recycled cells keep the mark only on the chosen picture.
				adapter.notifyDataSetChanged();
			}
		});

		/*
		 * Setup buttons
		 */

		if (Conf.currentUser.geo != null) {
			// Labels are replaced only with non-empty values; otherwise the layout's text stays,
			// and setupButton then extends whichever text is shown.
			if ((Conf.currentUser.geo.country != null) && (Conf.currentUser.geo.country.length() > 0)) {
				((TextView) findViewById(R.id.feature_country)).setText(Conf.currentUser.geo.country);
			}
			if ((Conf.currentUser.geo.region != null) && (Conf.currentUser.geo.region.length() > 0)) {
				((TextView) findViewById(R.id.feature_local)).setText(Conf.currentUser.geo.region);
			}
		}

		// Must run after the labels are set, because setupButton appends to the current text; a
		// label "X" with price 50 becomes "X - 50 Credits".
		setupButton(R.id.feature_world, Billing.FEATURE_WORLD);
		setupButton(R.id.feature_country, Billing.FEATURE_COUNTRY);
		setupButton(R.id.feature_local, Billing.FEATURE_NEAR);

		/*
		 * Start loading the data
		 */

		refresh();
		return view;
	}
	
	/*
	 * Private method to help quickly setup buttons
	 */

	private void setupButton(final int buttonResId, final Billing.CreditProduct product) {
		final Button button = (Button) findViewById(buttonResId);
		button.setText(button.getText().toString() + " - " + product.price + " Credits");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (selectedMedia == null) {
					/*
					 * Tell them to choose a pic they look good in
					 */
					toast(R.string.no_pic_selected);
				}
				else {
					// Compares against the locally cached credit count; an equal count is enough.
					if (Conf.currentUser.credits >= product.price) {
						/*
						 * They can afford to buy the product !
						 */
						chosenProduct = product;
						featureImage();	
					}
					else {
						/*
						 * Cant afford
						 */
						chosenProduct = product;
						// chosenProduct is still recorded, so a later featureImage call uses the
						// product picked here.
						activity.showBilling(product);
					}
				}
			}
		});
	}
	
	/*
	 * Overrides of BaseFragment
	 */

	@Override
	public String getTitle() {
		return getString(R.string.get_on_top);
	}

	public void featureImage() {

		/*
		 * Send API call to feature the image
		 */

		if (chosenProduct != null) {
			// Products are compared by reference, and NEAR is the fallback for any product other
			// than the country and world ones.
			API.FeatureRegion region = API.FeatureRegion.NEAR;
			if (chosenProduct == Billing.FEATURE_COUNTRY) {
				region = API.FeatureRegion.COUNTRY;
			}
			if (chosenProduct == Billing.FEATURE_WORLD) {
				region = API.FeatureRegion.WORLD;
			}

			showPopupLoading();
			App.api.featureMedia(selectedMedia.id, region, new API.APICallback<APIResult>() {
				@Override
				public void gotAPI(final APIResult apiResult) {
					hideLoading();
					// Only the cached count is lowered; the server's balance is not reloaded.
					Conf.currentUser.credits = Conf.currentUser.credits - chosenProduct.price;
					CommonPopups.showConfirm(activity, R.string.congrats, R.string.pic_will_be_shown, false, new Runnable() {
						@Override
						public void run() {
							App.bus.post(new Event.WhosOnRefresh()); // make sure the "on top" pic is refreshed as soon as possible
							finish();
						}
					});
				}

				@Override
				public void requestFailed() {
					hideLoading();
				}
			});
		}
	}

	/*
	 * Data loading
	 */

	private void refresh() {
		// Selection is reset with the list, so once cells are drawn getView selects position 0
		// again.
		showLoading();
		medias.clear();
		selectedMedia = null;
		selectedCheckmark = null;
		App.api.getFeaturableMedia(Conf.currentUserId, new API.APICallback<MediaListResult>() {
			@Override
			public void gotAPI(final MediaListResult apiResult) {
				// A null result or list leaves the grid empty without the empty text, which only
				// requestFailed shows.
				if ((apiResult != null) && (apiResult.media != null)) {
					medias.addAll(apiResult.media);
					adapter.notifyDataSetChanged();
				}
				hideLoading();
			}

			@Override
			public void requestFailed() {
				hideLoading();
				showEmptyListText(true, R.string.empty_on_top);
			}
		});
	}

	/**
	 * Adapter which will work with the GridView and create the item images
	 * 
	 * 
	 */
	public class ImageAdapter extends BaseAdapter {

		private final Context context;

		public ImageAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return medias.size();
		}

		@Override
		public Media getItem(final int position) {
			// Out-of-range positions yield null instead of throwing.
			return ((position >= 0) && (position < medias.size())) ? medias.get(position) : null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			final Media media = getItem(position);
			final String url = media.getUrl(MediaPath.MediaPathSize.THUMB);

			View cell = convertView;
			if (cell == null) {
				cell = View.inflate(context, R.layout.get_on_top_cell, null);
			}

			final View checkmark = cell.findViewById(R.id.checkmark);
			// With nothing selected, the cell at position 0 becomes the selection, so a fresh grid
			// starts with its first picture checked; afterwards the reference match keeps the mark
			// on the chosen media.
			if (((selectedCheckmark == null) && (position == 0)) || (selectedMedia == media)) {
				checkmark.setVisibility(View.VISIBLE);
				selectedCheckmark = checkmark;
				selectedMedia = media;
			}
			else {
				checkmark.setVisibility(View.INVISIBLE);
			}

			final AsyncImageView pic = (AsyncImageView) cell.findViewById(R.id.pic);
			// The image is reloaded only when the cell's url differs, ignoring case, so a recycled
			// cell already showing this thumbnail is left alone.
			if (!url.equalsIgnoreCase(pic.url)) {
				pic.setShowLoading(false);
				pic.getUrl(media.getUrl(MediaPath.MediaPathSize.THUMB));
			}

			return cell;
		}
	}
}

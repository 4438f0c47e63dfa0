/*
 * Lets the user build an ad banner from an image, a link URL, a refresh rate and a set of target
 * countries, then hands the result to AdsSubmitBannerTask. getInstance stores the package in the
 * arguments, and onCreateView reads it back, wires the buttons and starts a background fetch of
 * the country list. The ViewFlipper switches between the form and the country list. showPrevious
 * turns the ticked countries into selCountries, and showPreviewImage checks and scales the chosen
 * image and records its path. onValidFields must succeed and fill details before
 * onSubmittingBanner runs, because the submit task sends that object.
 */
package com.mivolia.classified.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.mivolia.classified.AdsAddBannerActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.adapters.CountriesListAdapter;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.util.AdsSubmitBannerTask;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.CompatibilityUtil;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both AsyncTasks keep their progress dialog in pDialog, and each clears it when it finishes.
 */
public class AdsAddBannerFragment extends Fragment {
	private EditText urlLink;
	private AdsPackage pack;
	private ImageView imageView;
	private boolean isPhoto;
	private int outWidth, outHeight;
	public ViewFlipper flipper;
	private EditText edtRefreshRate;
	private CountriesListAdapter adapter;
	private AdsBanner details;
	private String selectedImagePath;
	private String selCountries;
	private ArrayList<AdsPackage> packList;
	private int selectIndex;
	private ProgressDialog pDialog;
	private Bitmap bmp;
	private boolean isValidPack;
	private FileOutputStream out = null;
	/**
	 * Target width in pixels for the preview bitmap; wider decoded images are scaled down to it
	 * and saved to a file.
	 */
	private final int maxSize = 468;
	private final int BANNER_MIN_WIDTH_SIZE = 300;
	private final int BANNER_MIN_HEIGHT_SIZE = 50;

	private List<Countries> list = new ArrayList<Countries>();
	private CountrySync countrySync;
	public static final String crop_name = "crop_profile.png";

	public AdsAddBannerFragment() {
	}

	/**
	 * The values go into the argument bundle rather than fields, so onCreateView can read them
	 * back from getArguments().
	 */
	public static AdsAddBannerFragment getInstance(AdsPackage pack,
			ArrayList<AdsPackage> packList, int selectIndex) {
		AdsAddBannerFragment fragment = new AdsAddBannerFragment();
		Bundle args = new Bundle();
		args.putParcelable("ads_pack", pack);
		args.putParcelableArrayList("pack_list", packList);
		args.putInt("index", selectIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		pack = getArguments().getParcelable("ads_pack");
		packList = getArguments().getParcelableArrayList("pack_list");
		selectIndex = getArguments().getInt("index");
		View view = inflater.inflate(R.layout.ads_add_banner_layout, null);
		urlLink = (EditText) view.findViewById(R.id.urlEdit);

		imageView = (ImageView) view.findViewById(R.id.imageView);
		view.findViewById(R.id.image_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Item 0 opens the camera and stores the capture Uri on the hosting
						// activity, so the cast assumes an AdsAddBannerActivity host; any other
						// item opens the gallery.
						new AlertDialog.Builder(getContext()).setItems(R.array.CHOOSE_IMAGE_ONLY,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0)
											((AdsAddBannerActivity) getContext()).captureUri = Utility.openCamera(getContext());
										else
											Utility.openGallery(getContext());
									}
								}).create().show();
					}

				});
		view.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onValidFields()) {
							onSubmittingBanner();
						}
					}
				});
		view.findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		view.findViewById(R.id.btnSelectCountry).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utility.hideKeyboard(getContext());
						// Moves to the country list page; showPrevious moves back and records what
						// was ticked.
						flipper.showNext();
					}
				});
		edtRefreshRate = (EditText) view.findViewById(R.id.edtRefreshRate);
		// flipper
		flipper = (ViewFlipper) view.findViewById(R.id.flipper);

		// listView
		ListView listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new CountriesListAdapter(getActivity(),
				R.layout.simple_list_item_checkbox, R.id.textView, list);
		listView.setAdapter(adapter);
		// request country list
		getCountryList();
		return view;
	}

	private void getCountryList() {
		// countrySync stays non-null while a fetch runs and is reset in onPostExecute, so repeated
		// calls during a fetch start no second task.
		if (countrySync == null) {
			countrySync = new CountrySync();
			countrySync.execute();
		}
	}

	/**
	 * method to load, validate and scale the selected banner image for preview
	 *
	 * @param path
	 *            {@link String} location
	 */
	public void showPreviewImage(final String path) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String error = "Error unable to load image";
				// Dropping the old bitmap means that if this attempt fails, onPostExecute shows
				// the error instead of a stale preview.
				if (bmp != null) {
					bmp = null;
				}
				String imagePath = path;
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A bounds-only decode reads the width and height without loading pixels, so
					// the size checks cost no bitmap memory.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, opts);
					// Width must be at least height, so square images pass. Then the width must be
					// at least 300 and the height at least 50, and the first failing check decides
					// the message.
					if (opts.outWidth < opts.outHeight) {
						error = "Invalid image selected, only landscape image acceptable";
					} else if (opts.outWidth < BANNER_MIN_WIDTH_SIZE) {
						error = getString(R.string.required_banner_width_size);
					} else if (opts.outHeight < BANNER_MIN_HEIGHT_SIZE) {
						error = getString(R.string.required_banner_height_size);
					} else {
						int sampleSize = Utility.calculateInSampleSize(opts,
								maxSize, maxSize);
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = sampleSize;
						// The decode is copied into a mutable ARGB_8888 bitmap. After this full
						// decode, opts.outWidth and outHeight hold the sampled size, not the
						// file's size.
						bmp = BitmapFactory.decodeFile(imagePath, opts)
								.copy(Bitmap.Config.ARGB_8888, true);
						if (opts.outWidth > maxSize) {
							int inWidth = opts.outWidth;
							int inHeight = opts.outHeight;
							outWidth = maxSize;
							// Keeps the aspect ratio. For example, a decoded 800x200 image gives
							// 200*468/800 = 117, so the result is 468x117.
							outHeight = (inHeight * maxSize) / inWidth;
							bmp = Bitmap.createScaledBitmap(bmp, outWidth,
									outHeight, true);
							// saving into file
							String apppath = CompatibilityUtil
									.getDirectoryPath(getActivity());
							File dir = new File(apppath, "images");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// Every scaled image overwrites the same crop_profile.png under the
							// app's images directory. Android ignores the quality value for PNG
							// output.
							File file = new File(dir.getAbsolutePath(), crop_name);
							out = new FileOutputStream(file.getAbsolutePath());
							bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
							out.close();
							if (file.isFile()) {
								imagePath = file.getAbsolutePath();
							} else {
								return "File not created";
							}
						}
						selectedImagePath = imagePath;
						isPhoto = true;
						// An empty string tells onPostExecute the image is ready. Any non-empty
						// string is shown to the user as the error.
						error = "";
					}

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					error = "Out of memory";
				} catch (Exception e) {
				}
				// An exception other than OutOfMemoryError leaves the default "unable to load"
				// text as the result.
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				if (bmp != null && result.isEmpty()) {
					imageView.setImageBitmap(bmp);
				} else {
					showMessage(result);
				}
			}

		}.execute();
	}

	protected boolean onValidFields() {
		boolean isValid = false;
		// A fresh AdsBanner is built on every call, so only the most recent successful validation
		// is handed to the submit task.
		details = new AdsBanner();
		// banner link
		details.bannerLink = urlLink.getText().toString().trim();
		// package ID
		details.packageID = pack.Package_Order_ID;
		// refresh rate
		String refreshRate = edtRefreshRate.getText().toString().trim();
		// The checks run in order and stop at the first failure: photo, link presence, URL
		// pattern, refresh rate, then countries.
		if (!isPhoto) {
			showMessage("Please set photo for Ads Banner");
		} else if (details.bannerLink.isEmpty()) {
			urlLink.requestFocus();
			urlLink.setError("Please provide Url link for Ads Banner");
		} else if (!Patterns.WEB_URL.matcher(details.bannerLink).matches()) {
			urlLink.requestFocus();
			urlLink.setError("Invalid url entered");
		} else if (refreshRate.isEmpty()) {
			edtRefreshRate.requestFocus();
			edtRefreshRate.setError("Please set refresh rate value");
		} else {
			details.refreshRate = Integer.parseInt(refreshRate);
			// Accepts 30 to 60 inclusive, read as seconds. It is stored in milliseconds, so 45
			// becomes 45000.
			if (details.refreshRate < 30 || details.refreshRate > 60) {
				edtRefreshRate.requestFocus();
				edtRefreshRate.setError("Refresh rate value must be within 30-60");
			} else {
				details.refreshRate = details.refreshRate * 1000;
				if (selCountries == null) {
					// show message alert
					showMessage("Please select country");
				} else if (selCountries.isEmpty()) {
					showMessage("Please select country");
				} else {
					// check for last comma then added new one
					if (selCountries.endsWith(",")) {
						details.selectedCountries = "," + selCountries;
					} else {
						details.selectedCountries = "," + selCountries + ",";
					}
					// valid photo
					details.bannerImage = selectedImagePath;
					isValid = true;
				}
			}
		}
		return isValid;
	}

	// submit banner to remote server
	protected void onSubmittingBanner() {
		// Uses the details object that onValidFields filled, and passes the host activity as a
		// second argument, which requires an AdsBanner host.
		AdsSubmitBannerTask bannerTask = new AdsSubmitBannerTask(getContext(),
				details, (AdsAddBannerActivity) getContext());
		bannerTask.execute();
	}

	/** util from here */
	public void showMessage(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(R.string.ok, null).create().show();
	}

	/**
	 * Returns the hosting activity, so callers can cast it to AdsAddBannerActivity and use it as a
	 * Context for dialogs.
	 */
	private FragmentActivity getContext() {
		return getActivity();
	}

	/** task to get list of countries */
	private class CountrySync extends AsyncTask<Void, Void, String> {
		/**
		 * Filled on the background thread and merged into the adapter's list only in onPostExecute
		 * on the UI thread.
		 */
		private List<Countries> _list = new ArrayList<Countries>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the shown list first, so a reload does not append duplicate countries.
			list.clear();
			adapter.notifyDataSetChanged();
			pDialog = ProgressDialog.show(getContext(), "",
					getString(R.string.please_wait) + "\nLoading country list");

		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			HttpCalls request = new HttpCalls();
			try {
				String url = "http://api.example/classifieds/API/api_list_country.php";
				request.onGetExecute(url);
				result = parseJson(request.contents);
			} catch (JSONException e) {
				e.printStackTrace();
				result = getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = getString(R.string.io_error);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = null;
			list.addAll(_list);
			// On a successful parse the list always holds at least the "Select all" row, so the
			// error text appears only when the fetch or parse failed.
			if (list.size() > 0) {
				adapter.notifyDataSetChanged();
			} else if (list.size() == 0 && !result.equals("")) {
				showMessage(result);
			}
			countrySync = null;
		}

		// parsing json array response
		private String parseJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jBean = jArr.getJSONObject(i);
				_list.add(BuzzUtils.jsonToCountry(jBean));
			}
			// The synthetic row at index 0 has ID "-1". showPrevious checks this position to tell
			// whether all countries were chosen.
			Countries c = new Countries();
			c.countryCode = "0";
			c.countryName = "Select all";
			c.ID = "-1";
			_list.add(0, c);
			return "";
		}

	}

	// store the selected countries and show the previous view
	public void showPrevious() {
		StringBuilder sb = new StringBuilder();
		// If the "Select all" row is ticked, only "-1" is sent. Otherwise each ticked ID is
		// followed by a comma, so IDs 3 and 7 give "3,7,". With nothing ticked the string is
		// empty, and onValidFields rejects it.
		if (!list.isEmpty() && list.get(0).isSelected) {
			sb.append("-1");
		} else {
			for (Countries c : list) {
				if (c.isSelected) {
					sb.append(c.ID).append(",");
				}
			}
		}
		selCountries = sb.toString();
		// show previous view
		flipper.showPrevious();
	}
}

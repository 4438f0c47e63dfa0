/*
 * Runs a form for posting a classified ad. On creation, each spinner is seeded with a placeholder
 * row at position 0. If the device is online, categories, locations and subscription packages are
 * then fetched in the background to fill the spinners and a radio-style package list. Picking a
 * category or a location starts a further fetch that refills the sub-category or sub-location
 * spinner. Ten photo slots share photoIndex, which carries the chosen slot from the button tap
 * through the chooser dialog to onActivityResult. Submit validates the form into a Classified and
 * passes it to ClassifiedPostNewAdsTask, which reports back through onSubmittedLink or onFailed.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.classified.adapters.ClassifiedCategorySpinnerAdapter;
import com.mivolia.classified.adapters.ClassifiedCountriesSpinnerAdapter;
import com.mivolia.classified.adapters.ClassifiedStatesSpinnerAdapter;
import com.mivolia.classified.adapters.ClassifiedUserTypeSpinnerAdapter;
import com.mivolia.classified.listeners.OnClassifiedPostAdsListener;
import com.mivolia.classified.models.Classified;
import com.mivolia.classified.models.ClassifiedSubscriptPackage;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.models.MainCategory;
import com.mivolia.classified.util.AlertDialogManager;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.ClassifiedPostNewAdsTask;
import com.mivolia.classified.util.ConnectionDetector;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedPostNewAdsActivity extends BaseActivity
		implements OnClassifiedPostAdsListener {

	/**
	 * Despite its name, this manager shows every alert in the screen, since showMessage routes
	 * through it as well.
	 */
	private AlertDialogManager noConnDialog;

	private ConnectionDetector cd;

	/**
	 * Shared by all three background tasks: each one shows a dialog in onPreExecute, then
	 * dismisses it and sets this field to null in onPostExecute, so only the latest reference is
	 * kept.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Rebuilt from scratch by onValidFields on every submit attempt, then handed to the post task
	 * by onSubmittingLink.
	 */
	private Classified classified;

	/**
	 * Non-null while a sub-category fetch is running; getSubCategory starts no new fetch until
	 * onPostExecute sets it back to null.
	 */
	private CategoryListTask categoryListTask;

	/**
	 * Non-null while a sub-location fetch is running; getStateListByCountry starts no new fetch
	 * until onPostExecute sets it back to null.
	 */
	private CountrySync countrySync;

	private ActionBar actionBar;

	private ImageView imageView2;

	private EditText nameView;

	private EditText emailView;

	private LinearLayout packageContainer;

	/**
	 * Filled by getDefaultData. Index i matches child i of packageContainer and is the value
	 * stored in choosePackID.
	 */
	private List<ClassifiedSubscriptPackage> subPackList = new ArrayList<ClassifiedSubscriptPackage>();

	/**
	 * Position 0 holds the "Select Location" placeholder with ID "0". Server rows with ID "0" are
	 * dropped, so spinner positions map directly onto this list.
	 */
	private List<Countries> countryList = new ArrayList<Countries>();

	/**
	 * Rebuilt by CountrySync for each selected location, always starting with the ID "0"
	 * placeholder.
	 */
	private List<Countries> stateList = new ArrayList<Countries>();

	/**
	 * Rebuilt by CategoryListTask for each selected category, always starting with the ID "0"
	 * placeholder.
	 */
	private List<MainCategory> subCatList = new ArrayList<MainCategory>();

	private ImageView imageView1;

	private ImageView imageView3;

	private ImageView imageView4;

	private ImageView imageView5;

	private ImageView imageView6;

	private ImageView imageView7;

	private ImageView imageView8;

	private ImageView imageView9;

	private ImageView imageView10;

	private EditText descView;

	private EditText phoneView;

	private EditText titleView;

	private Spinner userTypeSpinner;

	/**
	 * The selected position plus one is sent as the user type, so "Private Person" becomes "1" and
	 * "Company/Professional" becomes "2".
	 */
	private String[] userType = { "Private Person", "Company/Professional" };

	private ClassifiedCountriesSpinnerAdapter countryAdapter;

	private ClassifiedUserTypeSpinnerAdapter userTypeAdapter;

	private Spinner countrySpinner;

	private Spinner stateSpinner;

	private Spinner categorySpinner;

	private Spinner subCategorySpinner;

	/**
	 * One of two string arrays, chosen by whether the slot already holds a photo. The dialog
	 * handler acts on positions 0 (camera), 1 (gallery) and 2 (reset slot).
	 */
	private String[] choosePhotoOpt;

	private ClassifiedStatesSpinnerAdapter stateAdapter;

	private ClassifiedCategorySpinnerAdapter categoryAdapter;

	private ClassifiedCategorySpinnerAdapter subCatAdapter;

	/**
	 * Position 0 is the "Select Category" placeholder; onValidFields treats that position as no
	 * selection.
	 */
	private List<MainCategory> mainCatList = new ArrayList<MainCategory>();

	/**
	 * Slot 0 to 9 whose browse button was tapped last. It is saved in the instance state so that a
	 * camera result still lands in the right slot after the activity is recreated.
	 */
	private int photoIndex;

	/**
	 * Set once any camera or gallery result arrives and never cleared; onValidFields copies
	 * photoList into the ad only while it is true.
	 */
	private boolean isPhoto;

	private String selectedImagePath;

	/**
	 * Index into subPackList of the checked package. It starts at 0, which matches the first
	 * package being checked when the list is built.
	 */
	private int choosePackID;

	/**
	 * One file path per slot, null for an empty slot. The reset option in promptPhoto sets a slot
	 * back to null.
	 */
	private String[] photoList = new String[10];

	/**
	 * Camera output location returned by Utility.openCamera. It is needed because the camera
	 * result itself carries no path.
	 */
	private Uri captureUri;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Restore the pending camera target and slot before any activity result is delivered,
		// because onActivityResult reads both.
		if (savedInstanceState != null) {
			captureUri = savedInstanceState.getParcelable("captureUri");
			photoIndex = savedInstanceState.getInt("photoIndex");
		}

		setContentView(R.layout.activity_classified_post_new_ads);
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.post_new_ads_title));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		ScrollView v = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		v.setEnabled(false);

		// Placeholder with ID "0" at position 0. The parsers skip server rows with ID "0", so this
		// stays the only such row, and validation reads position 0 as nothing chosen.
		MainCategory mc = new MainCategory();
		mc.ID = "0";
		mc.title = "Select Category";
		mainCatList.add(mc);
		categoryAdapter = new ClassifiedCategorySpinnerAdapter(getContext(),
				R.layout.spinner_item_view, mainCatList);
		categorySpinner = (Spinner) findViewById(R.id.select_category);
		categorySpinner.setAdapter(categoryAdapter);

		MainCategory subMc = new MainCategory();
		subMc.ID = "0";
		subMc.title = "Select Sub-Category";
		subCatList.add(subMc);
		subCatAdapter = new ClassifiedCategorySpinnerAdapter(getContext(),
				R.layout.spinner_item_view, subCatList);
		subCategorySpinner = (Spinner) findViewById(R.id.select_subcategory);
		subCategorySpinner.setAdapter(subCatAdapter);

		Countries c = new Countries();
		c.ID = "0";
		c.countryName = "Select Location";
		countryList.add(c);
		countryAdapter = new ClassifiedCountriesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, countryList);
		countrySpinner = (Spinner) findViewById(R.id.select_country);
		countrySpinner.setAdapter(countryAdapter);

		Countries c1 = new Countries();
		c1.ID = "0";
		c1.countryName = "Select Sub Location";
		stateList.add(c1);
		stateAdapter = new ClassifiedStatesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, stateList);
		stateSpinner = (Spinner) findViewById(R.id.select_state);
		stateSpinner.setAdapter(stateAdapter);

		titleView = (EditText) findViewById(R.id.title);
		descView = (EditText) findViewById(R.id.description);

		nameView = (EditText) findViewById(R.id.nameEdit);
		emailView = (EditText) findViewById(R.id.emailEdit);
		packageContainer = (LinearLayout) findViewById(R.id.packageContainer);

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		imageView5 = (ImageView) findViewById(R.id.imageView5);
		imageView6 = (ImageView) findViewById(R.id.imageView6);
		imageView7 = (ImageView) findViewById(R.id.imageView7);
		imageView8 = (ImageView) findViewById(R.id.imageView8);
		imageView9 = (ImageView) findViewById(R.id.imageView9);
		imageView10 = (ImageView) findViewById(R.id.imageView10);
		userTypeAdapter = new ClassifiedUserTypeSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, userType);
		userTypeSpinner = (Spinner) findViewById(R.id.select_user_type);
		userTypeSpinner.setAdapter(userTypeAdapter);
		phoneView = (EditText) findViewById(R.id.phoneEdit);
		// Each browse button records its slot before calling promptPhoto. That dialog, and later
		// showPreviewImage, read photoIndex to decide which thumbnail and which photoList entry to
		// change.
		findViewById(R.id.dir_image_browse_btn1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 0;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 1;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn3).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 2;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn4).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 3;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn5).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 4;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn6).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 5;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn7).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 6;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn8).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 7;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn9).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 8;
						promptPhoto();
					}
				});
		findViewById(R.id.dir_image_browse_btn10).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						photoIndex = 9;
						promptPhoto();
					}
				});

		findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// onValidFields both checks the form and fills classified; the task starts
						// only when it returns true, so it always receives the object just built.
						if (onValidFields()) {
							onSubmittingLink();
						}
					}
				});
		findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// Defaults load only if a connection exists at creation. Otherwise the spinners keep their
		// placeholders only, and the selection listeners set in getDefaultData are never attached.
		if (cd.isConnectingToInternet()) {
			getDefaultData();
		} else {
			showNoConnection();
		}

	}

	protected void onSubmittingLink() {
		// The activity fills both argument positions; it implements OnClassifiedPostAdsListener,
		// whose onSubmittedLink and onFailed are defined at the end of this class.
		ClassifiedPostNewAdsTask postTask = new ClassifiedPostNewAdsTask(
				getContext(), classified, getContext());
		postTask.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuper = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Goes to the parent activity through NavUtils and reports the item as handled; every
			// other item falls through to the superclass.
			NavUtils.navigateUpFromSameTask(this);
			isSuper = true;
			break;
		default:
			isSuper = super.onOptionsItemSelected(item);
			break;
		}
		return isSuper;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target and slot, because a capture started from this instance may
		// return to a recreated one.
		outState.putParcelable("captureUri", captureUri);
		outState.putInt("photoIndex", photoIndex);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result takes its path from captureUri, set before launch. notifyChange tells
		// observers of that URI that the file was written. Cancelled results and other request
		// codes are ignored and leave the slot unchanged.
		if (requestCode == Utility.CAMERA_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();
			isPhoto = true;
			showPreviewImage();

		} else if (requestCode == Utility.GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
			isPhoto = true;
			// The gallery result is read from a "path" string extra rather than from the returned
			// data URI.
			selectedImagePath = data.getExtras().getString("path");
			showPreviewImage();

		}
	}

	private void showPreviewImage() {
		try {
			Bitmap bmp = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode is at full size and is used only to read the dimensions. The larger
			// side picks the sample size: over 1500 gives 6, over 1000 gives 4, over 500 gives 2,
			// and otherwise the default of 1 is kept. For example, a 1200x800 image gets 4 and
			// decodes to about 300x200.
			bmp = BitmapFactory.decodeFile(selectedImagePath);
			if (bmp.getWidth() > 1500 || bmp.getHeight() > 1500) {
				opts.inSampleSize = 6;
			} else if (bmp.getWidth() > 1000 || bmp.getHeight() > 1000) {
				opts.inSampleSize = 4;
			} else if (bmp.getWidth() > 500 || bmp.getHeight() > 500) {
				opts.inSampleSize = 2;
			}
			// The second decode applies the sample size, and copy gives a mutable ARGB_8888 bitmap
			// for the thumbnail.
			bmp = BitmapFactory.decodeFile(selectedImagePath, opts).copy(
					Bitmap.Config.ARGB_8888, true);

			switch (photoIndex) {
			case 0:
				imageView1.setImageBitmap(bmp);
				break;
			case 1:
				imageView2.setImageBitmap(bmp);
				break;
			case 2:
				imageView3.setImageBitmap(bmp);
				break;
			case 3:
				imageView4.setImageBitmap(bmp);
				break;
			case 4:
				imageView5.setImageBitmap(bmp);
				break;
			case 5:
				imageView6.setImageBitmap(bmp);
				break;
			case 6:
				imageView7.setImageBitmap(bmp);
				break;
			case 7:
				imageView8.setImageBitmap(bmp);
				break;
			case 8:
				imageView9.setImageBitmap(bmp);
				break;
			case 9:
				imageView10.setImageBitmap(bmp);
				break;

			}
			// The path is recorded only after a successful decode. If the file cannot be decoded,
			// decodeFile returns null, and the resulting exception is caught below and shown as a
			// message.
			photoList[photoIndex] = selectedImagePath;
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			showMessage(e.getMessage());
		}

	}

	private void getDefaultData() {
		// The String result is empty on success and otherwise holds the text to show, which
		// onPostExecute uses to pick its branch.
		AsyncTask<Void, Void, String> dataTask = new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			};

			@Override
			protected String doInBackground(Void... args) {
				String mesg = "";
				HttpCalls request = new HttpCalls();
				try {
					// One request returns categories, locations and packages together.
					String url = "http://classifieds-api.example/classifieds/API/api_list_classifieds_main_cat_loc_pack_data.php";
					request.onGetExecute(url);
					mesg = parseJson(request.contents);
				} catch (ClientProtocolException e) {
					mesg = getString(R.string.clientprotocol_error);
					e.printStackTrace();
				} catch (IOException e) {
					mesg = getString(R.string.io_error);
					e.printStackTrace();
				} catch (JSONException e) {
					mesg = getString(R.string.json_parsing_error);
					e.printStackTrace();
				}

				return mesg;
			}

			private String parseJson(String contents) throws JSONException {
				String msg = "";
				JSONObject json = new JSONObject(contents);
				// Status "ok" is matched case-insensitively. All three arrays must be present, or
				// a JSONException turns into the json_parsing_error message. Categories and
				// locations with ID "0" are skipped so the placeholders stay unique; packages are
				// not filtered.
				if (json.getString("status").equalsIgnoreCase("ok")) {

					JSONArray catArr = json.getJSONArray("categories");
					Countries c = null;
					MainCategory m = null;
					ClassifiedSubscriptPackage p = null;
					int i = 0;
					for (i = 0; i < catArr.length(); i++) {
						m = BuzzUtils.jsonToClassifiedCategory(catArr
								.getJSONObject(i));
						if (!m.ID.equals("0")) {
							mainCatList.add(m);
						}
					}
					JSONArray locArr = json.getJSONArray("location");
					for (i = 0; i < locArr.length(); i++) {
						c = BuzzUtils.jsonToClassifiedCountry(locArr
								.getJSONObject(i));
						if (!c.ID.equals("0")) {
							countryList.add(c);
						}
					}
					JSONArray packArr = json.getJSONArray("packages");
					for (i = 0; i < packArr.length(); i++) {
						p = BuzzUtils.jsonToClassifiedSubscriptPackage(packArr
								.getJSONObject(i));
						subPackList.add(p);
					}
				} else if (!json.getString("status").equalsIgnoreCase("ok")
						&& json.has("message")) {
					msg = json.getString("message");
				} else {
					msg = "Invalid response";
				}
				return msg;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// The lists were appended in the background; adapters are notified and selection
				// listeners attached only here, on success.
				if (result != null && result.isEmpty()) {
					countryAdapter.notifyDataSetChanged();
					countrySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {

									if (cd.isConnectingToInternet()) {
										// The selected row's ID is used as Location_ID, so
										// choosing the placeholder requests ID "0".
										getStateListByCountry(countryList
												.get(position).ID);
									} else {
										showNoConnection();
									}
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}

							});
					categoryAdapter.notifyDataSetChanged();
					categorySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {

									if (cd.isConnectingToInternet()) {
										// The selected row's ID is used as Category_ID, with "0"
										// for the placeholder row.
										getSubCategory(mainCatList.get(position).ID);
									} else {
										showNoConnection();
									}
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}

							});

					// Set up the package scroll container

					LayoutInflater inflater = getLayoutInflater();

					for (int i = 0; i < subPackList.size(); i++) {
						final ClassifiedSubscriptPackage sPack = subPackList
								.get(i);
						View packItem = inflater.inflate(
								R.layout.submit_package_list_item, null);
						// Each package row gets the package ID, parsed as an int, as its view ID;
						// the click handler below finds rows by these IDs. A non-numeric ID throws
						// NumberFormatException.
						packItem.setId(Integer.parseInt(sPack.ID));
						RadioButton packTitle = (RadioButton) packItem
								.findViewById(R.id.packItemTitle);
						packTitle
								.setText(sPack.name + ", " + "Price: " + sPack.price);
						packTitle.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Walks every row assuming child i of the container is package i.
								// Only the row whose ID equals the clicked button's parent ID is
								// checked, and its index is stored. For example, with IDs 5, 7 and
								// 9, tapping the second row matches at i = 1, so choosePackID
								// becomes 1 and rows 0 and 2 are unchecked.
								for (int i = 0; i < subPackList.size(); i++) {

									View view = packageContainer.getChildAt(i);

									ClassifiedSubscriptPackage sPack = subPackList
											.get(i);

									int id = Integer.parseInt(sPack.ID);

									View packItem = view
											.findViewById(id);
									RadioButton packTitle = (RadioButton) packItem
											.findViewById(R.id.packItemTitle);
									if (packItem.getId() == ((LinearLayout) v
											.getParent()).getId()) {
										packTitle.setChecked(true);
										choosePackID = i;
									} else {
										packTitle.setChecked(false);
									}
								}
							}
						});
						// The first package starts checked, consistent with choosePackID starting
						// at 0.
						if (i == 0) {
							packTitle.setChecked(true);
						}

						final TextView packDesc = (TextView) packItem
								.findViewById(R.id.packDesc);
						packDesc.setText(sPack.description);
						packageContainer.addView(packItem);
					}
				} else {
					// Shows either the server message, "Invalid response" or a transport or
					// parsing error text.
					showMessage(result);
				}
			};
		};
		dataTask.execute();
	}

	private void getStateListByCountry(String id) {
		// A request made while a fetch is still running is dropped, not queued; the field becomes
		// null again only in onPostExecute.
		if (countrySync == null) {
			countrySync = new CountrySync();
			countrySync.execute(id);
		}
	}

	private void getSubCategory(String id) {
		// Same single-flight rule as getStateListByCountry, using categoryListTask.
		if (categoryListTask == null) {
			categoryListTask = new CategoryListTask();
			categoryListTask.execute(id);
		}
	}

	public void showMessage(String message) {
		noConnDialog.showAlertDialog(getContext(), "", message, false);
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	protected void promptPhoto() {
		// A slot that already holds a photo gets CHOOSE_IMAGE_OPTION, and an empty slot gets
		// CHOOSE_IMAGE_ONLY.
		if (photoList[photoIndex] != null) {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_OPTION);
		} else {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_ONLY);
		}
		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedImagePath = null;
						switch (which) {
						case 0:
							// The URI is kept in a field, and saved in the instance state, because
							// onActivityResult needs it to find the captured file.
							captureUri = Utility.openCamera(getContext());
							selectedImagePath = captureUri.getPath();
							break;
						case 1:
							Utility.openGallery(getContext());
							break;
						// Resets the slot's thumbnail and clears its path so that onValidFields
						// leaves it out.
						case 2:
							switch (photoIndex) {
							case 0:
								imageView1.setImageResource(R.drawable.album_thumb);
								break;
							case 1:
								imageView2.setImageResource(R.drawable.album_thumb);
								break;
							case 2:
								imageView3.setImageResource(R.drawable.album_thumb);
								break;
							case 3:
								imageView4.setImageResource(R.drawable.album_thumb);
								break;
							case 4:
								imageView5.setImageResource(R.drawable.album_thumb);
								break;
							case 5:
								imageView6.setImageResource(R.drawable.album_thumb);
								break;
							case 6:
								imageView7.setImageResource(R.drawable.album_thumb);
								break;
							case 7:
								imageView8.setImageResource(R.drawable.album_thumb);
								break;
							case 8:
								imageView9.setImageResource(R.drawable.album_thumb);
								break;
							case 9:
								imageView10.setImageResource(R.drawable.album_thumb);
								break;

							}
							photoList[photoIndex] = null;
							break;

						}
					}
				}).create().show();
	}

	/**
	 * Returns the activity itself; inside anonymous listeners and inner tasks, this would refer to
	 * the inner object instead.
	 */
	private ClassifiedPostNewAdsActivity getContext() {

		return ClassifiedPostNewAdsActivity.this;

	}

	/**
	 * Checks run in a fixed order (category, title, name, empty email, email format) and stop at
	 * the first failure. A missing category shows a dialog, while the other failures focus the
	 * field and set an error on it. Description and phone are copied but not checked.
	 */
	protected boolean onValidFields() {
		boolean isValid = false;
		classified = new Classified();
		classified.description = descView.getText().toString().trim();
		classified.email = emailView.getText().toString().trim();
		classified.title = titleView.getText().toString().trim();
		classified.name = nameView.getText().toString().trim();
		classified.phone = phoneView.getText().toString().trim();
		if (categorySpinner.getSelectedItemPosition() == 0) {
			isValid = false;
			showMessage("Please select category");
		} else if (classified.title.isEmpty()) {
			titleView.requestFocus();
			titleView.setError("Please enter Title");
			isValid = false;
		} else if (classified.name.isEmpty()) {
			nameView.requestFocus();
			nameView.setError("Please enter your full name");
			isValid = false;
		} else if (classified.email.isEmpty()) {
			emailView.requestFocus();
			emailView.setError("Please enter email address");
			isValid = false;
		} else if (!Utility.isValidEmail(classified.email)) {
			emailView.requestFocus();
			emailView.setError("Invalid email address");
			isValid = false;
		} else {

			// Uses the most specific choice. For example, category position 2 with sub-category
			// position 0 sends mainCatList.get(2).ID.
			if (subCategorySpinner.getSelectedItemPosition() > 0) {
				classified.link_category = subCatList.get(
						subCategorySpinner.getSelectedItemPosition()).ID;
			} else {
				classified.link_category = mainCatList.get(
						categorySpinner.getSelectedItemPosition()).ID;
			}
			// The sub-location wins over the location, and an empty string is sent when neither is
			// chosen.
			if (stateSpinner.getSelectedItemPosition() > 0) {
				classified.location = stateList.get(
						stateSpinner.getSelectedItemPosition()).ID;
			} else if (countrySpinner.getSelectedItemPosition() > 0) {
				classified.location = countryList.get(
						countrySpinner.getSelectedItemPosition()).ID;
			} else {
				classified.location = "";
			}

			classified.userType = (userTypeSpinner.getSelectedItemPosition() + 1)
					+ "";
			// The package comes from the index recorded by the package click handler.
			classified.subPack = subPackList.get(choosePackID);
			if (isPhoto) {
				// Filled slots are copied in slot order and empty ones are skipped; photos in
				// slots 1 and 4 give a two-entry list.
				for (String imagePath : photoList) {
					if (imagePath != null) {
						classified.imagesList.add(imagePath);
					}
				}
			}

			isValid = true;
		}
		return isValid;
	}

	/**
	 * Parsed rows go into _list in the background and are merged into subCatList only in
	 * onPostExecute.
	 */
	private class CategoryListTask extends AsyncTask<String, Void, String> {
		private List<MainCategory> _list = new ArrayList<MainCategory>();

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(getContext(), "",
					getString(R.string.please_wait));
			// The list is reset to just the placeholder before fetching, so entries from the
			// previously chosen category disappear at once.
			subCatList.clear();
			subCatAdapter.notifyDataSetChanged();
			MainCategory subMc = new MainCategory();
			subMc.ID = "0";
			subMc.title = "Select Sub-Category";
			subCatList.add(subMc);
			subCatAdapter.notifyDataSetChanged();

		}

		@Override
		protected String doInBackground(String... params) {

			// This response is a bare JSON array of categories, not a status object.
			String url = "http://classifieds-api.example/classifieds/API/api_list_classifieds_categories.php?Category_ID="
					+ params[0];
			HttpCalls request = new HttpCalls();
			String mesg = "";
			try {

				request.onGetExecute(url);
				mesg = extractJson(request.contents);
			} catch (ClientProtocolException e) {
				mesg = getString(R.string.clientprotocol_error);
				e.printStackTrace();
			} catch (IOException e) {
				mesg = getString(R.string.io_error);
				e.printStackTrace();
			} catch (JSONException e) {
				mesg = getString(R.string.json_parsing_error);
				e.printStackTrace();
			}

			return mesg;

		}

		private String extractJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			MainCategory m = null;
			for (int i = 0; i < jArr.length(); i++) {
				m = BuzzUtils.jsonToClassifiedCategory(jArr.getJSONObject(i));
				if (!m.ID.equals("0")) {
					_list.add(m);
				}
			}
			// An empty string signals success to onPostExecute.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = null;
			subCatList.addAll(_list);
			// The adapter is refreshed only if rows were added. An error text is shown only when
			// nothing was added, so a successful empty answer shows nothing.
			if (subCatList.size() > 1) {
				subCatAdapter.notifyDataSetChanged();
			} else if (!result.equals("")) {
				showMessage(result);
			}
			// Clearing the field lets the next category selection start a new fetch.
			categoryListTask = null;
		}

	}

	private class CountrySync extends AsyncTask<String, Void, String> {
		private List<Countries> _list = new ArrayList<Countries>();

		/**
		 * Same flow as CategoryListTask, but for sub-locations of the chosen location.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			stateList.clear();
			stateAdapter.notifyDataSetChanged();
			pDialog = ProgressDialog.show(getContext(), "",
					getString(R.string.please_wait));
			Countries c1 = new Countries();
			c1.ID = "0";
			c1.countryName = "Select Sub Location";
			stateList.add(c1);
			stateAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpCalls request = new HttpCalls();
			String mesg = "";
			try {
				// Like the category endpoint, this response is a bare JSON array.
				String url = "http://classifieds-api.example/classifieds/API/api_list_classifieds_locations.php?Location_ID="
						+ params[0];
				request.onGetExecute(url);

				mesg = parseJson(request.contents);

			} catch (JSONException e) {
				mesg = getString(R.string.json_parsing_error);
				e.printStackTrace();

			} catch (ClientProtocolException e) {
				mesg = getString(R.string.clientprotocol_error);
				e.printStackTrace();
			} catch (IOException e) {
				mesg = getString(R.string.io_error);
				e.printStackTrace();
			}

			return mesg;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = null;
			stateList.addAll(_list);
			if (stateList.size() > 1) {
				stateAdapter.notifyDataSetChanged();
			} else if (stateList.size() == 1 && !result.equals("")) {
				showMessage(result);
			}
			// Clearing the field lets the next location selection start a new fetch.
			countrySync = null;
		}

		private String parseJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			Countries c = null;
			for (int i = 0; i < jArr.length(); i++) {
				c = BuzzUtils.jsonToClassifiedCountry(jArr.getJSONObject(i));
				if (!c.ID.equals("0")) {
					_list.add(c);
				}
			}
			return "";
		}

	}

	@Override
	public void onSubmittedLink(final Classified classified) {
		String msg = "";
		// A package price of "FREE", in any case, selects the plain success message; any other
		// price adds the payment wording and a pay button.
		if (!classified.subPack.price.equalsIgnoreCase("FREE")) {
			msg = getString(R.string.classified_submit_success_message_payment);
		} else {
			msg = getString(R.string.classified_submit_success_message);
		}
		TextView tv = new TextView(getContext());
		// Turns literal backslash-n sequences in the string resource into real line breaks.
		tv.setText(msg.replace("\\n", "\n"));
		tv.setPadding(10, 10, 10, 10);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setView(tv);
		if (!classified.subPack.price.equalsIgnoreCase("FREE")) {
			builder.setPositiveButton(R.string.pay_now,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							if (classified.payLink.startsWith("http")
									|| classified.payLink.startsWith("https")) {
								intent.setData(Uri.parse(classified.payLink));
							} else {
								intent.setData(Uri.parse("http://"
										+ classified.payLink));
							}
							startActivity(intent);
							// The form closes after the browser opens. The later button only
							// dismisses the dialog and leaves the form open.
							finish();

						}
					}).setNegativeButton(R.string.later, null);

		} else {
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					});
		}
		builder.create().show();
	}

	@Override
	public void onFailed(String msg) {
		// Submission failures reuse the same alert as every other message.
		showMessage(msg);
	}

}

/*
 * Hosts a media picker. onCreate reads the launching intent's title, multi-select flag, selection
 * limit and type, then shows an image or video album list in the container. The album adapters
 * call startImageList or startVideoList, which push a per-album gallery onto the back stack and
 * show the send item in multi-select mode. Back or up pops the gallery and restores the
 * album-level title and menu. Results returned under request codes 5757 and 5656 become this
 * activity's result before it finishes.
 */
package com.brimerix.customgallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.brimerix.customgallery.fragments.ImageAlbumListFragment;
import com.brimerix.customgallery.fragments.ImageGalleryFragment;
import com.brimerix.customgallery.fragments.VideoAlbumListFragment;
import com.brimerix.customgallery.fragments.VideoGalleryFragment;
import com.brimerix.customgallery.util.model.Album;

public class ChooseFileActivity extends Activity {

	private static final String TAG = ChooseFileActivity.class.getSimpleName();
	
	private Menu _menu;
	private String actionTitle = "";
	
	private boolean isMultiple;
	private Fragment fragment = null;
	
	private int maxSelect = 0;

	private boolean viewMenu = false;
	
	private ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosefile);
		
		Bundle b = getIntent().getExtras();
    	actionBar = getActionBar();
		if(actionBar!=null){
	    	if(b!=null){
	    		// If extras exist without an "appname" key, the title stays empty; the up arrow is
	    		// enabled whenever any extras exist.
	    		if(b.containsKey("appname")){
	    			this.actionTitle = b.getString("appname");
	    		}
	    		actionBar.setDisplayHomeAsUpEnabled(true);
	    		actionBar.setDisplayShowHomeEnabled(true);
	    	}else{
	    		this.actionTitle = this.getString(R.string.app_name);
	        }
			actionBar.setTitle(this.actionTitle);
		}
		
		String mimeType = getIntent().getType();
		
		if(b!=null){
			if(b.containsKey("isMultiple")){
				this.isMultiple = b.getBoolean("isMultiple");
			}
			
			if(b.containsKey("max_select")){
				this.maxSelect  = b.getInt("max_select");
			}
		}
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Only the exact types "image" and "video" pick a fragment, so any other non-null type
		// leaves the container empty; a missing type defaults to images.
		if(mimeType!=null){
			if(mimeType.equals("image")){
				this.fragment = new ImageAlbumListFragment();
			}else if(mimeType.equals("video")){
				this.fragment = new VideoAlbumListFragment();
			}
		}else{
			this.fragment = new ImageAlbumListFragment();
		}

		if (null != fragment){
			fragmentTransaction.replace(R.id.container, fragment,"album_list");
			fragmentTransaction.commit();
		}
	}
	
	@Override
    public void onBackPressed() {
		FragmentManager fm = getFragmentManager();

		fm.beginTransaction();
		
		Log.i(TAG, "back entry count "+fm.getBackStackEntryCount());
		// A non-empty back stack means a gallery pushed by startImageList or startVideoList is
		// showing; popping it immediately lets the next count check see the updated stack.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
			
			Log.i(TAG, "back entry count "+fm.getBackStackEntryCount());
			// Zero entries means the album list is back. sendMenu is set only in
			// onCreateOptionsMenu, so checking it also covers the _menu access.
			if(fm.getBackStackEntryCount()==0){
				if((actionBar)!=null){
					actionBar.setTitle(this.actionTitle);
					if(isMultiple && sendMenu!=null){
						viewMenu = true;
						this._menu.findItem(R.id.menu_send).setVisible(false);
						
					}
				}
			}
		}else{
			super.onBackPressed();
		}
	}

	MenuItem sendMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.images_menu, menu);
		this.sendMenu = menu.findItem(R.id.menu_send);
		this.sendMenu.setVisible(false);
		this._menu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Up goes through onBackPressed so it pops the gallery like the back key does. Send is
		// forwarded only to the last image gallery created.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_send) {
			if(this.imageListFrag!=null){
				this.imageListFrag.sendSelected();
			}
		} 

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each known code copies one extra from the child's result and finishes: a serializable
		// "wtd_video" for 5757, a "path" string for 5656. A non-OK result cancels and finishes,
		// and other codes are ignored.
		switch (requestCode) {
		case 5757:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				Intent intent = new Intent();
				intent.putExtra("wtd_video", bundle.getSerializable("wtd_video"));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case 5656:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				Intent intent = new Intent();
				intent.putExtra("path", bundle.getString("path"));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
	}
	
	private ImageGalleryFragment imageListFrag;
	public void startImageList(Album album) {
		if((actionBar)!=null){
			actionBar.setTitle(album.bucketname);
			actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowHomeEnabled(true);
		}
		if(isMultiple && sendMenu!=null){
			viewMenu = true;
			this._menu.findItem(R.id.menu_send).setVisible(isMultiple);
			
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The album carries the selection settings into the fragment, so they must be set before
		// getInstance.
		album.isMultiple = isMultiple;
		album.maxSelection = this.maxSelect;
		this.imageListFrag = ImageGalleryFragment.getInstance(album);
		fragmentTransaction.replace(R.id.container, this.imageListFrag,"image_list");
		// The back-stack entry is what lets onBackPressed return to the album list.
		// commitAllowingStateLoss avoids an exception when this runs after the state was saved.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}
	

	public void startVideoList(Album album) {
		if(isMultiple && sendMenu!=null){
			viewMenu = true;
			this._menu.findItem(R.id.menu_send).setVisible(isMultiple);
			
		}
		if((actionBar)!=null){
			actionBar.setTitle(album.bucketname);
			actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowHomeEnabled(true);
		}
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Only the multi-select flag is passed, so maxSelect has no effect on video albums.
		VideoGalleryFragment f  = VideoGalleryFragment.getInstance(album, isMultiple);
		
		fragmentTransaction.replace(R.id.container, f,
				"video_list");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

}

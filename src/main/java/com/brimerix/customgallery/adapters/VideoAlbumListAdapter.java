/*
 * Binds a list of video albums to grid rows showing a thumbnail, the album name and its count.
 * getView resolves a missing thumbnail path through MediaDAO and decodes the file into an LRU
 * cache keyed by path. If decoding fails, the row shows a placeholder. Tapping a thumbnail hands
 * that row's album to ChooseFileActivity.startVideoList.
 */
package com.brimerix.customgallery.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimerix.customgallery.ChooseFileActivity;
import com.brimerix.customgallery.R;
import com.brimerix.customgallery.util.MediaDAO;
import com.brimerix.customgallery.util.model.Album;

import java.util.ArrayList;
import java.util.List;

public class VideoAlbumListAdapter  extends BaseAdapter{
	private static final String TAG = VideoAlbumListAdapter.class.getSimpleName();
	public static LayoutInflater inflater=null;
	public  List<Album> albumlist = new ArrayList<Album>();
	private LruCache<String, Bitmap> lThumbMap;
	public final Activity context;


	private class ViewHolder {
		private ImageView imageView;
		private TextView textViewServiceTitle;
		private TextView counterView;
	}

	public VideoAlbumListAdapter(Activity context, List<Album> albumlist) {

		this.context = context;
		this.albumlist = albumlist;
		inflater = LayoutInflater.from(context);
	
		// The cache is sized in kilobytes at one eighth of the heap limit. With a 64 MB heap,
		// 65536 / 8 gives 8192 KB, which holds about eight 512x512 ARGB_8888 thumbnails at 1024 KB
		// each.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	   
	    final int cacheSize = maxMemory / 8;


	    lThumbMap = new LruCache<String, Bitmap>(cacheSize) {
	    	@Override
	    	protected int sizeOf(String key, Bitmap bitmap) {
	    		return bitmap.getByteCount() / 1024;
	    	}
	    };
	}

	public int getCount() {
		return albumlist.size();
	}

	public Object getItem(int position) {
		// With an empty list, getItem returns null and getItemId returns the position instead of a
		// bucket id.
		return albumlist.size() > 0 ? albumlist.get(position) : null ;
	}

	public long getItemId(int position) {
		return albumlist.size() > 0 ? albumlist.get(position).bucketid : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (null == convertView) {
			vi = inflater.inflate(R.layout.wtd_album_item, null); 
			holder = new ViewHolder();
			holder.imageView = (ImageView) vi.findViewById(R.id.gcImageViewService);
			holder.textViewServiceTitle = (TextView) vi.findViewById(R.id.gcTextViewServiceTitle);
			holder.counterView = (TextView) vi.findViewById(R.id.gcTextCounter);
			// The listener is attached once per inflated row and reads the album from the view
			// tag. That tag is reset at the end of every getView, so a recycled row opens its
			// current album.
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Album a = (Album) v.getTag();
					if (VideoAlbumListAdapter.this.context instanceof ChooseFileActivity) {
						((ChooseFileActivity) context).startVideoList(a);
					}
				}
			});
			vi.setTag(holder);

		} else {
			holder = (ViewHolder) vi.getTag();
		}
		Album album = albumlist.get(position);
		String path = album.path;
		// An empty path is resolved once and stored back into the album, so later binds skip the
		// MediaDAO lookup.
		if(path.isEmpty()){
			
			album.path = MediaDAO.getVideoMediaThumbnailsPathByBucket(context, album.bucketid);
		} else {
			album.path=path;
		}
		boolean isOverWriteThumbImage = false;
		Log.e(TAG, "album path "+album.path);
		Bitmap bmp = null;
		if(lThumbMap.get(album.path) != null){
	        bmp=lThumbMap.get(album.path);
	        // recycled rows must show the cached thumbnail too
	        holder.imageView.setImageBitmap(bmp);
	    } else  {
	        // The flag is always false, so every cache miss decodes the file. A failed decode
	        // leaves bmp null and shows the placeholder.
	        if(!isOverWriteThumbImage)
	        {
	               bmp = BitmapFactory.decodeFile(album.path);
	        }
	        if(bmp!=null)
	        {
	            holder.imageView.setImageBitmap(bmp);
	        }
	        else
	        {
	            holder.imageView.setImageResource(R.drawable.imagethumb);
	        }
	    }
	   
	    // Putting cache hits back as well as new decodes marks the entry as recently used.
	    if(bmp!=null)
	    {
	        lThumbMap.put(album.path, bmp);
	    }
		holder.textViewServiceTitle.setText(album.bucketname);
		holder.counterView.setText(album.counter+"");
		holder.imageView.setTag(album);
		return vi;
	}

}

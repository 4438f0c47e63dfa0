/*
 * Groups the device's external images into albums, one per bucket, and shows them in a grid.
 * onCreateView inflates the layout once, attaches an AlbumListAdapter over the shared albumlist,
 * builds a main-looper handler and starts loader 1. onLoadFinished rebuilds albumlist in place
 * from the bucket-sorted cursor and then messages the handler, which refreshes the adapter on the
 * main thread. Because the adapter holds the same list object, refilling it is all the refresh
 * needs.
 */
package com.brimerix.customgallery.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brimerix.customgallery.R;
import com.brimerix.customgallery.adapters.AlbumListAdapter;
import com.brimerix.customgallery.util.model.Album;

import java.util.ArrayList;
import java.util.List;

public class ImageAlbumListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = ImageAlbumListFragment.class.getSimpleName();
	private CursorLoader cursorLoader;
	private GridView gridViewServices;
	private Handler handler;
	private View view;
	private AlbumListAdapter adapter;
	private List<Album> albumlist = new ArrayList<Album>();
	int count = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// A view kept from an earlier call is returned as is, so the layout, grid, adapter and
		// handler are built only once per fragment instance.
		if (view != null)
		{
			return view;
		}
		view = inflater.inflate(R.layout.wtd_activity_album_list, null);
		gridViewServices = (GridView) view.findViewById(R.id.gcGridViewServices);
		adapter = new AlbumListAdapter(getActivity(), albumlist);
		gridViewServices.setAdapter(adapter);
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				if (adapter != null)
				{
					if (count > 0)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});
		// Loader id 1; initLoader reuses an existing loader with this id and delivers its data
		// again instead of starting a new query.
		getLoaderManager().initLoader(1, null, this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The loader is kept in a field, so repeated calls hand back the same CursorLoader.
		if (cursorLoader == null)
		{
			String[] projection =
			{ MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.BUCKET_ID };
			// Sorting by BUCKET_ID puts all rows of a bucket next to each other, which the
			// grouping in onLoadFinished depends on.
			cursorLoader = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Files.FileColumns.BUCKET_ID);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor)
	{
		if (imagecursor != null && !imagecursor.isClosed())
		{
			// The loader owns the cursor and may hand the same one again: read it from the start, and leave it open.
			albumlist.clear();
			imagecursor.moveToPosition(-1);
			count = imagecursor.getCount();
			// previousid starts at 0, so the first row opens a new album unless its bucket id is
			// 0.
			long previousid = 0;
			int bucketColumn = imagecursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
			int bucketcolumnid = imagecursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
			long bucketid = 0;
			int counter = 0;
			while (imagecursor.moveToNext())
			{
				bucketid = imagecursor.getInt(bucketcolumnid);
				// Worked example: bucket ids 5, 5, 9 open album 5 with counter 1, raise counter to
				// 2, then store 2 on album 5 and open album 9.
				if (previousid != bucketid)
				{
					if (albumlist.size() > 0)
					{
						albumlist.get(albumlist.size() - 1).counter = counter;
					}
					Album album = new Album();
					album.bucketid = bucketid;
					album.bucketname = imagecursor.getString(bucketColumn);
					album.counter++;
					albumlist.add(album);
					counter = 1;
					previousid = bucketid;
				}
				else
				{
					counter++;
				}
			}
			// The last album never meets a bucket change inside the loop, so its row count is
			// written here.
			if (albumlist.size() > 0)
			{
				albumlist.get(albumlist.size() - 1).counter = counter;
			}
			// The handler refreshes the grid only when this load returned at least one row.
			handler.sendMessage(new Message());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
}

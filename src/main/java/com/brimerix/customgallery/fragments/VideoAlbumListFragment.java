/*
 * Groups the device's external videos into albums by bucket and shows them in a grid, or an empty
 * view when there are none. onCreateView inflates the layout once, builds a main-looper handler
 * and starts loader 1. onLoadFinished rebuilds albumlist from the bucket-sorted cursor, recording
 * each album's row count and the id of its first row, and then messages the handler. The first
 * message creates the VideoAlbumListAdapter over albumlist and attaches it to the grid, and later
 * messages only notify it.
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
import android.widget.TextView;

import com.brimerix.customgallery.R;
import com.brimerix.customgallery.adapters.VideoAlbumListAdapter;
import com.brimerix.customgallery.util.model.Album;

import java.util.ArrayList;
import java.util.List;

public class VideoAlbumListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = VideoAlbumListFragment.class.getSimpleName();
	private CursorLoader cursorLoader;
	private GridView gridViewServices;
	private Handler handler;
	private View view;
	private TextView emptyView;
	private VideoAlbumListAdapter adapter;
	private List<Album> albumlist = new ArrayList<Album>();
	int count = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Returning the kept view means the layout and handler are built once per fragment
		// instance.
		if (view != null)
		{
			return view;
		}
		view = inflater.inflate(R.layout.wtd_activity_album_list, null);
		emptyView = (TextView)view.findViewById(R.id.emptyview);
		gridViewServices = (GridView) view.findViewById(R.id.gcGridViewServices);
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The adapter only appears after the first load with rows, because the handler is
				// messaged only when count is positive.
				if (adapter != null)
				{
					if (count > 0)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					adapter = new VideoAlbumListAdapter(getActivity(), albumlist);
					gridViewServices.setAdapter(adapter);
				}
				return false;
			}
		});
		getLoaderManager().initLoader(1, null, this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The loader is kept in a field, so repeated calls return the same CursorLoader.
		if (cursorLoader == null)
		{
			String[] projection =
			{ MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.BUCKET_ID };
			// Sorting by BUCKET_ID keeps each bucket's rows together, which the grouping below
			// depends on.
			cursorLoader = new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Files.FileColumns.BUCKET_ID);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor videocursor)
	{
		if (!videocursor.isClosed())
		{
			// The loader owns the cursor and may hand the same one again: read it from the start, and leave it open.
			albumlist.clear();
			videocursor.moveToPosition(-1);
			count = videocursor.getCount();
			if (count > 0)
			{
				// previousid starts at 0, so the first row opens an album unless its bucket id is
				// 0.
				long previousid = 0;
				int bucketColumn = videocursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
				int bucketcolumnid = videocursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
				long bucketid = 0;
				int counter = 0;
				while (videocursor.moveToNext())
				{
					// Worked example: bucket ids 3, 3, 3, 8 give album 3 with counter 3 and album
					// 8 with counter 1, the last set after the loop.
					bucketid = videocursor.getInt(bucketcolumnid);
					if (previousid != bucketid)
					{
						if (albumlist.size() > 0)
						{
							albumlist.get(albumlist.size() - 1).counter = counter;
						}
						Album album = new Album();
						album.bucketid = bucketid;
						album.bucketname = videocursor.getString(bucketColumn);
						// The id comes from whichever row of the bucket the provider returns
						// first, since rows within a bucket are in no set order.
						album.mediaID = videocursor.getLong(videocursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
						albumlist.add(album);
						counter = 1;
						previousid = bucketid;
					}
					else
					{
						counter++;
					}
				}
				if (albumlist.size() > 0)
				{
					albumlist.get(albumlist.size() - 1).counter = counter;
				}
				handler.sendMessage(new Message());
			}
			else
			{
				// With no rows the grid is hidden and the handler is not messaged, so no adapter
				// is created on this load.
				emptyView.setVisibility(View.VISIBLE);
				gridViewServices.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
}

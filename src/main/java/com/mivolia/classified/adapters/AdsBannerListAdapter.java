/*
 * Shows a list of ad banners with one image per row. A view is inflated only when no recycled row
 * is offered, and the Holder stored in the row's tag saves repeated view lookups. One
 * BuzzAppImageLoader per adapter is set up with sampling on and album_thumb as the stub, and each
 * bind hands it the banner's image reference and target view.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.util.BuzzAppImageLoader;

import java.util.List;

public class AdsBannerListAdapter extends ArrayAdapter<AdsBanner> {
    private List<AdsBanner> list;
    private LayoutInflater inflater;
    private int resource;


    private BuzzAppImageLoader iLoader;

    public AdsBannerListAdapter(Context context,  int resource, List<AdsBanner> objects) {
        super(context, resource, objects);
        // The same list given to ArrayAdapter, so getView reads the rows the adapter counts.
        list = objects;
        this.resource = resource;
        inflater = LayoutInflater.from(context);

        iLoader = new BuzzAppImageLoader(context);
        iLoader.isSample = true;
        iLoader.stub_id = R.drawable.album_thumb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
      
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new Holder();

            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries its Holder, so findViewById is skipped.
            holder = (Holder) convertView.getTag();
        }

        // get banner
        AdsBanner banner = list.get(position);

        // Called on every bind, so a recycled row is pointed at the current banner's image.
        iLoader.DisplayImage(banner.bannerImage, holder.imageView);

        return convertView;
    }

    private class Holder {
        ImageView imageView;
    }
}

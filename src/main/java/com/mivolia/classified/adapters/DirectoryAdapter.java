/*
 * List adapter for directory entries. Each row shows the title, poster, post date and image, plus
 * a button that opens a chat with the poster. Rows are reused through a `Holder` kept in the
 * view's tag. The chat listener is attached once per inflated row and reads the `Users` object
 * that each bind puts on the button's tag. Unlike the classified list, clicking does not check for
 * a logged-in user before starting the chat.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.classified.ChatActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.models.Directories;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends ArrayAdapter<Directories> {
    private List<Directories>  list     = new ArrayList<Directories>();

    private LayoutInflater     inflater;

    private int                resource;

    private BuzzAppImageLoader iLoader;

    public DirectoryAdapter(Context context, int resource, List<Directories> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.list = objects;

        inflater = LayoutInflater.from(context);

        // Loader for thumbnails with sampling turned on. `stub_id` supplies the no-image drawable
        // for that loader.
        iLoader = new BuzzAppImageLoader(getContext());
        iLoader.isSample = true;

        iLoader.stub_id = R.drawable.dir_noimage_thumb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(this.resource, null);

            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.dir_imageView);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.packView = (TextView) convertView.findViewById(R.id.pack_view);
            // The subscription line is hidden once, when the row is created. Its text is still set
            // on every bind, so `subPack` must be non-null.
            holder.packView.setVisibility(View.GONE);
            holder.postByView = (TextView) convertView.findViewById(R.id.posted_by_view);
            holder.postedOnView = (TextView) convertView.findViewById(R.id.posted_on_view);

            holder.buzzUserView = convertView.findViewById(R.id.buzz_user);

            // Reads the user from the tag at click time, so a recycled row always opens the chat
            // for the entry it currently shows.
            holder.buzzUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Users user = (Users) v.getTag();

                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    intent.putExtra("friend", user);
                    getContext().startActivity(intent);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Directories dir = this.list.get(position);

        holder.titleView.setText(dir.title);
        holder.packView.setText("Subscription: " + dir.subPack.name);
        holder.postByView.setText("Posted by: " + dir.name);
        holder.postedOnView.setText("Posted on: " + dir.date);

        // The single `images` value goes straight to the loader, with no check for an empty value.
        iLoader.DisplayImage(dir.images, holder.imageView);

        // The chat button is enabled only when the entry has a registered user. It is set on every
        // bind because recycled rows keep the previous state.
        if (dir.isUser) {
            holder.buzzUserView.setEnabled(true);
        } else {
            holder.buzzUserView.setEnabled(false);
        }

        holder.buzzUserView.setTag(dir.user);

        return convertView;
    }

    private class Holder {
        private ImageView imageView;

        private TextView  titleView;

        private TextView  packView;

        private TextView  postByView;

        private TextView  postedOnView;

        private View      buzzUserView;
    }
}

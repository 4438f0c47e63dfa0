/*
 * Chat adapter that draws each message as a bubble on the right for the user's own messages or on
 * the left for the other party. Each row shows the text with emoticons turned into images and a
 * formatted timestamp. Own messages also get a delivery-status icon, and incoming ones get a
 * clickable profile picture. The message list is supplied by `setList`, and the opponent's image
 * path by `setOpponentImage`. Every `getView` call builds a fresh row instead of reusing
 * `convertView`, because the bubble layout depends on which side the message is on.
 */
package com.mivolia.classified.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivolia.classified.ChatActivity;
import com.mivolia.classified.ProfileActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.models.SingleChat;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {

    private static final String TAG        = ConversationListAdapter.class.getSimpleName();

    /**
     * Formats message times as abbreviated month, day, year, the word "at", then 12-hour time with
     * an AM/PM marker.
     */
    private static final SimpleDateFormat timeSDF       = new SimpleDateFormat(
                                               "MMM dd, yyyy 'at' hh:mm a");

    private static final SimpleDateFormat fileSDF       = new SimpleDateFormat(
                                               "yyyyMMdd-hhmmss");

    private ChatActivity         context;

    private List<SingleChat>    list       = new ArrayList<SingleChat>();

    private LayoutInflater     inflate;

    private AlertDialog        downloadDialog;

    private Drawable iconDrawable;

    /**
     * One Calendar is shared by all binds and reset to each message's time before formatting.
     */
    private Calendar c;
    
    private BuzzAppImageLoader iLoader;
    private BuzzAppImageLoader iProfileLoader;

    private String opponentImagePath = "";

    private int prevChatSize = 0;
    
    private boolean isGroup;

    public boolean isSelectionOn = false;
    
    /**
     * Reference to this adapter, used by `updateChatObject` to trigger a refresh.
     */
    private ConversationListAdapter    adapter    = this;

    @SuppressLint("NewApi")
	public ConversationListAdapter(ChatActivity context) {
        this.context = context;

        inflate = LayoutInflater.from(context);
        // A Drawable has empty bounds until `setBounds` is called. Setting its intrinsic size here
        // lets it be drawn when it is placed into message text.
        iconDrawable = context.getResources().getDrawable(R.drawable.e00e);
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
				iconDrawable.getIntrinsicHeight());
        
        c = Calendar.getInstance();
        
        // Separate loaders give attachments the album placeholder and profile pictures the default
        // profile placeholder.
        iLoader = new BuzzAppImageLoader(context);
        iLoader.isSample = true;
        iLoader.stub_id = R.drawable.album_thumb;
        
        iProfileLoader = new BuzzAppImageLoader(context);
        iProfileLoader.isSample = true;
        iProfileLoader.stub_id = R.drawable.default_profile_pic;
    }

    public void setOpponentImage(String opponentImage) {
        this.opponentImagePath = opponentImage;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids shift whenever the list changes.
        return position;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
    
    @SuppressLint("NewApi")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder;

        final SingleChat chatMsg = this.list.get(position);
        View ll = null;

        boolean rightSide = false;

        rightSide = chatMsg.isMyMsg;
        

        // `convertView` is ignored on purpose. Left and right rows contain different inner
        // layouts, so a recycled row could carry the wrong side's bubble.
        View view = inflate.inflate(R.layout.conversation_row, parent, false);
        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainContainer);

        holder = new Holder();
        if (rightSide) {
            // With `attachToRoot` set to true, `inflate` returns `mainLayout` itself. The bubble
            // views are then looked up inside that container.
            ll = inflate.inflate(R.layout.conversation_text_right_row, mainLayout,
                    true);
            

          	holder.msgView = (TextView) ll.findViewById(R.id.msg_view);
            

            // Only the right-side bubble has a status icon. On the left side `statusView` stays
            // null, so it is touched only when `rightSide` is true.
            holder.statusView = (ImageView) ll.findViewById(R.id.status);
        } else {
            ll = inflate
                    .inflate(R.layout.conversation_text_left_row, mainLayout, true);
           
            	holder.msgView = (TextView) ll.findViewById(R.id.msg_view);

        }

        holder.timeView = (TextView) ll.findViewById(R.id.date);

        holder.profileView = (ImageView) view.findViewById(R.id.profile_pic);

        holder.profileView.setVisibility(View.GONE);

        // The click opens the profile of the id stored in the view's tag. That tag must be a
        // String, which is the `sender` set below for incoming messages.
        holder.profileView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, ProfileActivity.class);

                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("friends_id", (String) v.getTag());
                context.startActivity(i);
            }

        });

        holder.ll = ll;

        holder.ll.setId(position);

        view.setTag(holder);

        String msg = chatMsg.msg;
        SpannableString  sStringMessage =  new SpannableString(msg);
 		// Replaces emoticon codes in the text with spans that draw `iconDrawable`, before the text
 		// is shown.
 		Utility.emotifySpannable(sStringMessage, iconDrawable);
		holder.msgView.setText(sStringMessage);
		
        // `msgTime` is in epoch milliseconds.
        c.setTimeInMillis(chatMsg.msgTime);
        holder.timeView.setText(timeSDF.format(c.getTime()));
        
        if (rightSide) {

            // `mediaStatus` must be non-null for own messages. "send" and "sending" both show the
            // unsent clock, "sent" shows a single check, and "read" shows the read icon. Any other
            // value keeps the layout's default image.
            if (chatMsg.mediaStatus.equals("send")) {
                // clock
                holder.statusView.setImageResource(R.drawable.message_unsent_light);
            } else if (chatMsg.mediaStatus.equals("sending")) {
                // clock/clock_retry
                holder.statusView.setImageResource(R.drawable.message_unsent_light);
            } else if (chatMsg.mediaStatus.equals("sent")) {
                // check
                holder.statusView.setImageResource(R.drawable.message_got_receipt_from_target);
            }else if (chatMsg.mediaStatus.equals("read")) {
                // check/check
                holder.statusView.setImageResource(R.drawable.message_got_read_from_target);
            }

        }
        
        if (!rightSide) {
            holder.profileView.setVisibility(View.VISIBLE);
            holder.profileView.setTag(list.get(position).sender);
            
            // Every incoming row uses the same opponent image path set through `setOpponentImage`.
            // It starts as an empty string.
            iProfileLoader.DisplayImage(this.opponentImagePath, holder.profileView);
        } else {
            holder.profileView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Swaps in the caller's list without copying it. The caller must still trigger a refresh for
     * the change to appear.
     */
    public void setList(List<SingleChat> list) {
        this.list = list;
    }

    private class Holder {
        private View      ll;

        private TextView  msgView;

        private TextView  timeView;

        private TextView  duration;

        private TextView  size;

        private ImageView statusView;

        private ImageView profileView;
    }

    public void updateChatObject(SingleChat chat) {
      
        // Redraws all rows from the current list contents. The chat object passed in is not
        // inserted or changed here.
        adapter.notifyDataSetChanged();
    }

}

// Stand-in for the Facebook SDK 3.x login button (a sign-in service that cannot be had here). As in
// the SDK, a tap opens a session from the host activity, and a listener that the app sets is only
// told of the tap.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private View.OnClickListener appListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session.Builder(getContext()).build();
                Session.setActiveSession(session);
                session.openForRead(new Session.OpenRequest((Activity) getContext()));
                if (appListener != null) {
                    appListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        appListener = listener;
    }
}

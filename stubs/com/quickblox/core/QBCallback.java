// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.core;

import com.quickblox.core.result.Result;

public interface QBCallback {
    void onComplete(Result result);

    void onComplete(Result result, Object context);
}

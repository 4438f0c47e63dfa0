// Stand-in for the Facebook SDK 3.x login screen (a sign-in service that cannot be had here). The
// signed-in user is the one the setting names (see Request.signedInUser): it answers RESULT_OK when
// there is one and RESULT_CANCELED when there is none.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Request.signedInUser() != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}

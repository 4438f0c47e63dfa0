// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.core.result;

import java.util.ArrayList;
import java.util.List;

public class Result {
    private final List<String> errors = new ArrayList<String>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}

// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in can't be reached here).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // the stand-in answers through the registered callback, not through activity results
                    return false;
                }
            };
        }
    }
}

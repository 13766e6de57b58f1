/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Routes activity results to the dialogs registered with it. In the stand-in every dialog answers
 * through its FacebookCallback directly, without an activity round-trip, so no activity result
 * belongs to a dialog and onActivityResult always answers false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

// Stand-in for Google Play services' task listener, used with the Firebase Messaging stand-in.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

/*
 * Stand-in for RxLife (served by no registry; the app calls it by these short names): c(owner)
 * delivers on the main thread and ends the subscription when the owner is destroyed.
 */
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.ObservableConverter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class h {

    public static <T> ObservableConverter<T, f<T>> c(LifecycleOwner owner) {
        return upstream -> new f<>(upstream.observeOn(AndroidSchedulers.mainThread()), owner);
    }
}

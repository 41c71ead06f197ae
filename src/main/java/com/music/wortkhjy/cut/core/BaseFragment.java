/*
 * Each page's layout is inflated from its getLayoutId(), and then initTopBar() runs as soon as the
 * view exists. Subclasses that override onViewCreated call super first, so the top bar is set
 * before their own view setup.
 */
package com.music.wortkhjy.cut.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's pages: inflates getLayoutId(), then lets the page set its top bar.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the view has been returned, so requireView() is safe inside
        // initTopBar().
        initTopBar();
    }

    protected abstract int getLayoutId();

    protected abstract void initTopBar();
}

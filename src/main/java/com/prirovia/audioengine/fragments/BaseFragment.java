package com.prirovia.audioengine.fragments;

import android.app.Fragment;

/**
 * The screens' base. Each constructor sets TAG, the name it is added under.
 */
public class BaseFragment extends Fragment {
    public String TAG;
}

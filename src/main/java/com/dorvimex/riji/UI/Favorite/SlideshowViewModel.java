/*
 * ViewModel holding one string LiveData, seeded with fixed text at construction.
 */
package com.dorvimex.riji.UI.Favorite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SlideshowViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SlideshowViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is slideshow fragment");
    }

    /**
     * The declared type is LiveData, so callers get no setter through it.
     */
    public LiveData<String> getText() {
        return mText;
    }
}

/*
 * Holds one observable string, set to a fixed message when the model is created and exposed
 * read-only through getText.
 */
package com.dorvimex.riji.UI.Media;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GalleryViewModel extends ViewModel {

  private MutableLiveData<String> mText;

  public GalleryViewModel() {
    mText = new MutableLiveData<>();
    mText.setValue("This is gallery fragment");
  }

  public LiveData<String> getText() {
    return mText;
  }
}

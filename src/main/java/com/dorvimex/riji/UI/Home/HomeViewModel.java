/*
 * ViewModel holding a MutableLiveData string, exposed only as LiveData through getText for the
 * fragment to observe.
 */
package com.dorvimex.riji.UI.Home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Exposes one text value, set once in the constructor and not changed here.
 */
public class HomeViewModel extends ViewModel {

  private MutableLiveData<String> mText;

  public HomeViewModel() {
    mText = new MutableLiveData<>();
    mText.setValue("This is home fragment");
  }

  public LiveData<String> getText() {
    return mText;
  }
}

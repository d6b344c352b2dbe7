/*
 * ViewModel holding a MutableLiveData string, handed out typed as LiveData so that observers get
 * no setter through this getter.
 */
package com.dorvimex.riji.UI.Calendar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Exposes one text value, set once in the constructor and not changed here.
 */
public class SendViewModel extends ViewModel {

  private MutableLiveData<String> mText;

  public SendViewModel() {
    mText = new MutableLiveData<>();
    mText.setValue("This is send fragment");
  }

  public LiveData<String> getText() {
    return mText;
  }
}

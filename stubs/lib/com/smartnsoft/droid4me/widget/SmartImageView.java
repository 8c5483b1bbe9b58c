// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that layouts may declare; it behaves as a plain {@link ImageView}.
 */
public class SmartImageView extends ImageView {

  public SmartImageView(Context context) {
    super(context);
  }

  public SmartImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

}

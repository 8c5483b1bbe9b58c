package com.lanvevo.meijia.common.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.app.ProgressHandler;

/**
 * Holds the title/tool bar views of an activity, bound to the associated layout.
 */
public class TitleBarAttributes
    extends ProgressHandler {
  private final View refreshBlock;

  /**
   * The progress view that is animated while refreshing.
   */
  private final ImageView refreshProgress;

  /**
   * The animation used to rotate the {@link #refreshProgress} view.
   */
  private final Animation rotateProgress;

  final TextView title;

  final ImageButton action1;

  final ImageButton action2;

  final TextView titleBtnNext;

  /**
   * The back button on the top of the activity.
   */
  private final ImageButton back;

  private final ImageButton refresh;

  private final TextView send;

  private OnBackPressed mOnBackPressedListener;

  /**
   * Is the refresh actionBar item currently enabled?
   */
  private boolean enabledRefresh;

  /**
   * Every view is looked up before the setShow calls at the end, which use them. Those calls start
   * the bar with refresh, send and both actions hidden and without listeners.
   */
  public TitleBarAttributes(Activity activity, View view) {
    super();
    back = (ImageButton) view.findViewById(R.id.titleBarBack);
    title = (TextView) view.findViewById(R.id.titleBarTitle);
    action1 = (ImageButton) view.findViewById(R.id.titleBarAction1);
    action2 = (ImageButton) view.findViewById(R.id.titleBarAction2);
    refreshBlock = view.findViewById(R.id.titleBarRefreshBlock);
    refresh = (ImageButton) view.findViewById(R.id.titleBarRefresh);
    refreshProgress = (ImageView) view.findViewById(R.id.titleBarRefreshImage);
    refreshProgress.setDrawingCacheEnabled(true);
    refreshProgress.setDrawingCacheQuality(ImageView.DRAWING_CACHE_QUALITY_LOW);
    send = (TextView) view.findViewById(R.id.titleBarSend);
    rotateProgress = AnimationUtils.loadAnimation(activity, R.anim.rotate_progress);
    titleBtnNext = (TextView) view.findViewById(R.id.titleBtnNext);
    setShowRefresh(null);
    setShowSend(null);
    setShowAction1(-1, null);
    setShowAction2(-1, null);
  }

  @Override
  protected void dismiss(Activity activity, Object parameter) {

  }

  @Override
  protected void show(Activity activity, Object parameter) {
    toggleRefresh(true);
  }

  /**
   * A resource of -1 clears the image. Visibility follows the listener, not the image, so an
   * action with an icon but no listener stays hidden.
   */
  private void setShowAction(ImageButton action, int resource, View.OnClickListener listener) {
    if (resource == -1) {
      action.setImageDrawable(null);
    } else {
      action.setImageResource(resource);
    }
    action.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    action.setOnClickListener(listener);
  }

  public View getAction1() {
    return action1;
  }

  public View getAction2() {
    return action2;
  }

  public View getBack() {
    return back;
  }

  public OnBackPressed getOnBackPressedListener() {
    return mOnBackPressedListener;
  }

  /**
   * Returns the whole refresh block, while isRefresh only matches the inner button, so the view
   * returned here never passes isRefresh.
   */
  public View getRefresh() {
    return refreshBlock;
  }

  public View getSend() {
    return send;
  }

  public boolean isAction1(View button) {
    return button == action1;
  }

  public boolean isAction2(View button) {
    return button == action2;
  }

  public boolean isBack(View button) {
    return button == back;
  }

  public boolean isRefresh(View button) {
    return button == refresh;
  }

  public boolean isSend(View button) {
    return button == send;
  }

  public void setOnBackPressedListener(OnBackPressed listener) {
    this.mOnBackPressedListener = listener;
  }

  public void setShowAction1(int resId, View.OnClickListener listener) {
    setShowAction(action1, resId, listener);
  }

  public void setShowAction1(int resId, CharSequence description, View.OnClickListener listener) {
    setShowAction(action1, resId, listener);
  }

  public void setShowAction2(int resId, View.OnClickListener listener) {
    setShowAction(action2, resId, listener);
  }

  public void setShowAction2(int resId, CharSequence description, View.OnClickListener listener) {
    setShowAction(action2, resId, listener);
  }

  /**
   * An empty or null title is shown as "". A null listener hides the button and clears its click
   * handler.
   */
  public void setShowTitleNext(String title, View.OnClickListener listener) {
    if (!StringUtils.isEmpty(title)) {
      titleBtnNext.setText(title);
    } else {
      titleBtnNext.setText("");
    }
    if (listener == null) {
      titleBtnNext.setOnClickListener(null);
      titleBtnNext.setVisibility(View.GONE);
    } else {
      titleBtnNext.setOnClickListener(listener);
      titleBtnNext.setVisibility(View.VISIBLE);
    }
  }

  public void setShowTitleNextText(String title) {
    titleBtnNext.setText(title);
  }

  /**
   * A resId of -1 hides the button. Without a listener it stays visible if it has an icon but is
   * disabled.
   */
  public void setShowBack(int resId, View.OnClickListener onClickListener) {
    if (resId == -1) {
      back.setVisibility(View.GONE);
    } else {
      back.setVisibility(View.VISIBLE);
      back.setImageResource(resId);
    }
    back.setEnabled(onClickListener != null);
    back.setOnClickListener(onClickListener);
  }

  /**
   * A null listener also clears enabledRefresh, which makes toggleRefresh a no-op; a listener sets it.
   */
  public void setShowRefresh(View.OnClickListener listener) {
    if (listener == null) {
      enabledRefresh = false;
      refreshBlock.setVisibility(View.GONE);
    } else {
      enabledRefresh = true;
      refreshBlock.setVisibility(View.VISIBLE);
      refresh.setVisibility(View.VISIBLE);
      refresh.setOnClickListener(listener);
    }
  }

  protected void setShowSend(View.OnClickListener listener) {
    send.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    send.setOnClickListener(listener);
  }

  public void setTitle(CharSequence charSequence) {
    setTitle(charSequence, null);
  }

  public void setTitle(CharSequence charSequence, CharSequence textContent) {
    title.setVisibility(View.VISIBLE);
    title.setText(charSequence);
  }

  /**
   * Shows the refresh block with its progress image spinning. It may be called from a worker
   * thread: the change is posted to the UI thread.
   */
  public void showProgressBar() {
    refreshBlock.post(new Runnable() {
      @Override
      public void run() {
        refreshBlock.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.VISIBLE);
        refreshProgress.startAnimation(rotateProgress);
      }
    });
  }

  /**
   * Stops the spin and hides the refresh block again; posted to the UI thread as well.
   */
  public void hideProgressBar() {
    refreshBlock.post(new Runnable() {
      @Override
      public void run() {
        refreshProgress.clearAnimation();
        refreshProgress.setVisibility(View.GONE);
        refreshBlock.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Does nothing while enabledRefresh is false. With true (loading), the button is hidden and the
   * progress image is shown spinning. With false, the button is shown, the image hidden and the
   * animation cleared.
   */
  public void toggleRefresh(boolean loading) {
    if (enabledRefresh == false) {
      return;
    }
    if (loading) {
      refresh.setVisibility(View.GONE);
      refreshProgress.setVisibility(View.VISIBLE);
      refreshProgress.startAnimation(rotateProgress);
    } else {
      refresh.setVisibility(View.VISIBLE);
      refreshProgress.setVisibility(View.GONE);
      refreshProgress.setAnimation(null);
    }
  }
}

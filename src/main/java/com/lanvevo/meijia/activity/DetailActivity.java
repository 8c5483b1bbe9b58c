/*
 * Shows one item passed in the "ACT_OBJ" extra as a single list: a header row, one "recource" row
 * per comma-separated resource id, then the comment rows fetched from MeijiaServices. The list is
 * detailList. addIntentDataForList clears it and rebuilds the header and resource rows.
 * queryCommentData then appends fresh comments on the UI thread and hands the list to the adapter.
 * Tapping a resource opens PhotoViewPagerActivity, and tapping a comment makes it the reply target
 * held in FooterAttributes, whose send button posts through sendComment and then re-queries. When
 * the current family owns the item, a title-bar action offers to delete it.
 */
package com.lanvevo.meijia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.adapter.BeanListAdapter;
import com.lanvevo.meijia.adapter.DetailActivityAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.ActComment;
import com.lanvevo.meijia.model.ActDetailInfo;
import com.lanvevo.meijia.model.ActHeader;
import com.lanvevo.meijia.model.ActResources;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.CommentInfo;
import com.lanvevo.meijia.model.CommentWrapper;
import com.lanvevo.meijia.model.FaceInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.view.FaceView;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AbstractListViewActivity implements TitleBar.TitleBarShowBackFeature, TitleBar.TitleBarRefreshFeature {

  static final String TAG = DetailActivity.class.getSimpleName();
  /**
   * Rows backing the list adapter. Header and resources come first, then comments in the order the
   * service returned them.
   */
  private ArrayList<ActDetailInfo> detailList = new ArrayList<ActDetailInfo>();

  private TitleBarAttributes mTitleBar;
  private ActivityAttr mActivityAttr = null;
  private ListView listView;
  FamilySocialApplication app;
  private BeanListAdapter<ActDetailInfo> adapter;
  private Animation operatingAnim;
  FooterAttributes footerAttributes;
  LinearLayout mFaceLayout;
  private GridView mFaceGridView;


  /**
   * The content view must be set before installTitleBar and before any findViewById lookup,
   * including the field initializers of FooterAttributes that run inside buildFooterView.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    TitleBar titleBar = new TitleBar();
    titleBar.initTitleBar(this);
    setContentView(R.layout.act_detail);
    mTitleBar = titleBar.installTitleBar(this);
    mTitleBar.setTitle(getString(R.string.act_detail_title));
    super.onCreate(savedInstanceState);
    app = (FamilySocialApplication) getApplication();
    listView = this.getListView();
    // Must be non-null: buildFooterView and the family check below both dereference it.
    mActivityAttr = (ActivityAttr) getIntent().getSerializableExtra("ACT_OBJ");
    addIntentDataForList(mActivityAttr);
    operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);

    //使用LinearInterpolator设置动画的推进器，LinearInterpolator意味着线性的推进器
    LinearInterpolator lin = new LinearInterpolator();
    operatingAnim.setInterpolator(lin);
    mFaceLayout = (LinearLayout)findViewById(R.id.faceLayout);
    mFaceGridView = (GridView)findViewById(R.id.faceGridView);
    // The adapter wraps detailList itself, so later rebuilds of that list take effect through
    // setData.
    adapter = new DetailActivityAdapter(this, R.layout.activity_detail_header, detailList);
    buildFooterView();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header is row 0, so resource rows start at position 1.
        ActDetailInfo item = (ActDetailInfo) listView.getItemAtPosition(position);
        if ("recource".equals(item.type)) {
          Intent i = new Intent(DetailActivity.this, PhotoViewPagerActivity.class);
          i.putExtra("ACT_OBJ", mActivityAttr);
          // Shifts past the header: tapping the first resource (position 1) sends CUR_ITEM 0, and
          // position 3 sends 2.
          i.putExtra("CUR_ITEM", position - 1);
          startActivity(i);
        }
        if ("comment".equals(item.type) && item instanceof ActComment) {
          if (footerAttributes == null) {
            return;
          }
          ActComment comment = (ActComment) item;
          // Replying stores the target on the footer, and SendCommentListener reads these fields
          // at send time, until a comment has been sent.
          footerAttributes.commentId = comment.id;
          footerAttributes.name = getString(R.string.comment_reply_hint, comment.name);
          footerAttributes.comment.setHint(footerAttributes.name);
          Editable etext = footerAttributes.comment.getText();
          // The caret moves to the start only when the text is Spannable, and only then is focus
          // requested and the keyboard forced open.
          if (etext instanceof Spannable) {
            Selection.setSelection((Spannable) etext, 0);
            footerAttributes.comment.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(footerAttributes.comment, InputMethodManager.SHOW_FORCED);
          }
        }
      }
    });
    // 如果相同的家庭，则可以删除自己发布的活动
    if (app.getCurFamily().id.equals(mActivityAttr.familyId)) {
      // The delete action exists only when the current family id equals the item's familyId.
      mTitleBar.setShowAction2(R.drawable.fw_titlebar_delete, "", new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          new AlertDialog.Builder(DetailActivity.this).setTitle(getString(R.string.common_remind_title)).setMessage(
              getString(R.string.ask_delete_activity)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
              android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  final ProgressDialog progressDialog = new ProgressDialog(DetailActivity.this);
                  progressDialog.setIndeterminate(true);
                  progressDialog.setMessage(getString(R.string.common_delete_activity));
                  progressDialog.setCancelable(false);
                  progressDialog.show();
                  SmartCommands.execute(new Runnable() {
                    @Override
                    public void run() {
                      MeijiaServices services = MeijiaServices.getInstance();
                      Result<Boolean> result = services.deleteActivity(mActivityAttr.id, app);
                      // A 404 code finishes the screen just as a non-null result does. Only other
                      // failures stay on the screen with a toast.
                      if (result.getData() == null && result.getCode() != 404) {
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            Toast.makeText(DetailActivity.this,
                                getString(R.string.activity_delete_failed), Toast.LENGTH_SHORT).show();
                          }
                        });
                      } else {
                        finish();
                      }
                    }
                  });  
                  progressDialog.dismiss();
                }
              }).show();
        }
      });
    }

    setListAdapter(adapter);
  }







  /**
   * Resets detailList to the header plus resource rows. For example, resId "a,b" yields three
   * rows: header, "a", "b". An empty resId yields only the header, and a null argument leaves the
   * list untouched.
   */
  private void addIntentDataForList(ActivityAttr mActivityAttr) {
    if (mActivityAttr != null) {
      detailList.clear();
      ActHeader actHeader = new ActHeader();
      actHeader.type = "header";
      actHeader.city = mActivityAttr.city;
      actHeader.desc = mActivityAttr.desc;
      actHeader.occurTime = mActivityAttr.occurTime;
      actHeader.picPath = mActivityAttr.picPath;
      actHeader.name = mActivityAttr.name;
      actHeader.resId = mActivityAttr.resId;
      actHeader.address = mActivityAttr.address;
      actHeader.tag = mActivityAttr.tag;
      detailList.add(actHeader);
      // Each comma-separated piece becomes its own resource row. Empty pieces between commas are
      // kept as rows.
      if (!StringUtils.isEmpty(actHeader.resId)) {
        String[] resIds = actHeader.resId.split(",");
        for (String id : resIds) {
          ActResources actResources = new ActResources();
          actResources.type = "recource";
          actResources.resId = id;
          detailList.add(actResources);

        }
      }
    }
  }

  private void buildFooterView() {
    // Starts with no reply target. The reply target and hint are filled in later by comment taps.
    footerAttributes = new FooterAttributes(mActivityAttr.id, null, null);
  }


  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  /**
   * send comment
   */
  private void sendComment(final String actId, final String refId, final String content) {
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.picture_posting));
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
      }
    });
    dialog.show();

    // Code that executes in a background thread
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand(DetailActivity.this, "Could not create the account properly",
        R.string.dialog_msg_send_comment, dialog) {

      @Override
      protected void runGuardedDialog() throws Exception {
        final MeijiaServices services = MeijiaServices.getInstance();
        // Runs on the command's background thread. The views are only touched inside
        // runOnUiThread.
        final Result<CommentWrapper> result = services.addComment(actId, content, refId,
            app.getAccessToken(), app);
        final CommentWrapper data = result.getData();
        DetailActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            dialog.dismiss();
            if (mFaceLayout.getVisibility() == View.VISIBLE) {
              mFaceLayout.setVisibility(View.GONE);
            }

            footerAttributes.comment.clearFocus();
            // The input is cleared whether or not the post succeeded.
            footerAttributes.comment.setText("");
            //隐藏输入法
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(footerAttributes.comment.getWindowToken(), 0);
            // A null result counts as failure. The reply target is kept, so a retry still replies
            // to the same comment.
            if (data == null) {
              Log.e(TAG, "post failed. errror code:" + result.getCode());
              ToastHelper.get().toast(DetailActivity.this, getString(R.string.dialog_msg_send_comment_failed), Toast.LENGTH_SHORT);
            } else {
              ToastHelper.get().toast(DetailActivity.this, getString(R.string.toast_msg_send_comment_success), Toast.LENGTH_SHORT);
              // Only success drops the reply target and restores the layout's original hint before
              // reloading comments.
              footerAttributes.commentId = null;
              footerAttributes.comment.setHint(footerAttributes.hint);
              queryCommentData(true);
            }
          }
        });
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads comments each time the screen returns to the foreground, including right after
    // onCreate.
    queryCommentData(true);
  }


  @Override
  protected void onDestroy() {
    adapter.cleanViewCache();
    detailList.clear();
    super.onDestroy();
  }

  /**
   * Fetches the item's comments on a background thread. When at least one is returned, it rebuilds
   * detailList on the UI thread so the old comment rows are dropped before the new ones are
   * appended. An empty or null result leaves the current rows in place.
   */
  final void queryCommentData(final boolean withProgress) {
    if (withProgress) {
      startAnim();
    }
    SmartCommands.execute(new Runnable() {
      @Override
      public void run() {
        MeijiaServices services = MeijiaServices.getInstance();
        final Result<List<CommentInfo>> result = services.listComment(null, mActivityAttr.id, app.getAccessToken(), app);
        if (result.getData() != null) {
          final List<CommentInfo> commList = result.getData();
          int size = commList.size();
          if (size > 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Rebuilding first keeps comments from being appended twice on repeated refreshes.
                addIntentDataForList(mActivityAttr);
                for (CommentInfo comment : commList) {
                  ActComment actComment = new ActComment();
                  actComment.type = "comment";
                  actComment.content = comment.content;
                  actComment.createTime = comment.createTime;
                  actComment.userPicPath = comment.userPicPath;
                  actComment.name = comment.name;
                  actComment.id = comment.id;
                  detailList.add(actComment);
                }
                adapter.setData(detailList);
              }
            });
          }
        }
        if (withProgress) {
          clearAnim();
        }
      }
    });
  }

  private void startAnim() {
    if (operatingAnim != null) {
      mTitleBar.getRefresh().startAnimation(operatingAnim);
    }
  }

  private void clearAnim() {
    // Setting the animation to null detaches the spinning animation that startAnim started on the
    // refresh view.
    mTitleBar.getRefresh().setAnimation(null);
  }

  @Override
  public void onTitleBarRefresh() {
    startAnim();
    queryCommentData(true);
  }



  /**
   * Holds the comment bar's state: the input view, its original hint, the reply target (commentId
   * and the formatted reply hint in name), and whether the face grid is showing. It must be built
   * after setContentView, because its field initializers call findViewById.
   */
  final class FooterAttributes {

    final EditText comment = (EditText) findViewById(R.id.comment);
    /**
     * Captured once from the layout, so sendComment can restore it after a reply has been sent.
     */
    final CharSequence hint = comment.getHint();
    private Button btnSendComment = (Button) findViewById(R.id.sendComment);
    private ImageView inputTypeView;
    private String commentId;
    private String name;
    private boolean isFace;

    public FooterAttributes(final String activityId, final String commentId, final String name) {
      btnSendComment.setOnClickListener(new SendCommentListener(activityId, commentId));
      inputTypeView = (ImageView)findViewById(R.id.inputTypeIcon);
      inputTypeView.setOnClickListener(new SwitchInputType());
      this.commentId = commentId;
      this.name = name;
      // Focusing the input always returns to keyboard mode, hiding the face grid and resetting the
      // toggle icon.
      comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            inputTypeView.setImageResource(R.drawable.btn_insert_face);
            mFaceLayout.setVisibility(View.GONE);
            isFace = false;
          }
        }
      });
    }

    public class FaceSelectedListener implements FaceView.OnFaceSelectedListener {
      @Override
      public void onSelectedFace(FaceInfo faceInfo) {
        // Appends the face's text to the current input, then re-parses the whole string into
        // spans, so every selection replaces the text with a freshly parsed copy.
        StringBuilder sb = new StringBuilder(comment.getText());
        sb.append(faceInfo.text);
        
        SpannableString spanFaceString = FaceView.parseFace(DetailActivity.this, sb.toString());
        comment.setText(spanFaceString);
      }
    }

    public class SendCommentListener implements View.OnClickListener {

      private String actId;

      /**
       * Only actId is kept. The reply target is read from the enclosing footer's fields at click
       * time.
       */
      public SendCommentListener(final String actId, final String commentId) {
        this.actId = actId;
      }
      @Override
      public void onClick(View v) {
         String content = comment.getText().toString().trim();
        // The input is trimmed first, so input of only whitespace gets the not-empty toast.
        if (StringUtils.isEmpty(content)) {
          ToastHelper.get().toast(DetailActivity.this, getString(R.string.comment_not_empty), Toast.LENGTH_SHORT);
        } else {
          if (commentId != null) {
            // A reply is sent with the formatted reply hint as a prefix to the typed text.
            content = name + content;
          }
          sendComment(actId, commentId, content);
        }
      }
    }
    
    /**
     * Toggles between the keyboard and the face grid, keeping isFace, the icon and the face
     * layout's visibility in step.
     */
    class SwitchInputType implements View.OnClickListener {

      @Override
      public void onClick(View v) {
        if(isFace) {
          isFace = false;
          inputTypeView.setImageResource(R.drawable.btn_insert_face);
          mFaceLayout.setVisibility(View.GONE);
        } else {
          isFace = true;
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
          inputTypeView.setImageResource(R.drawable.btn_insert_keyboard);
          mFaceLayout.setVisibility(View.VISIBLE);
          comment.clearFocus();
          // Each switch into face mode builds a new FaceView on the same grid, wired to insert
          // into this input.
          new FaceView(DetailActivity.this, mFaceGridView, new FaceSelectedListener());
        }
        
      }
      
    }
  }
}

/*
 * Lets the user edit the current family's name, cover photo and married date, then sends them to
 * the server. onCreate installs the title bar over a placeholder layout. onRetrieveDisplayObjects
 * swaps in the edit form and binds its views, onRetrieveBusinessObjects loads the family, and
 * onFulfillDisplayObjects fills the form and wires the listeners; the fill step reads the family
 * that the load step set, so it needs that step to have run first. The done button leads to
 * updateFamilyProfile, which uploads the fields in a guarded command and finishes the screen when
 * its progress dialog closes after a success.
 */
package com.lanvevo.meijia.activity.family;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.DateDialog;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.AndroidAttributes;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.ViewUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartActivity;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.widget.SmartImageView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Edit family detail page.
 *
 */
public class EditFamilyActivity extends SmartActivity<TitleBarAggregate> implements TitleBar.TitleBarShowBackFeature, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy,
        View.OnClickListener {
    private static final String TAG = EditFamilyActivity.class.getSimpleName();

    /**
     * Application object that supplies the access token for both the load and the update, and
     * receives the saved family.
     */
    private FamilySocialApplication app;

    private TitleBarAttributes mTitleBar;

    private FamilyInfo family;

    protected View view;

    private LinearLayout profilLayout;

    protected EditText familyName;
    protected SmartImageView photoPicker;
    protected Button buttonDone;
    protected Button buttonBack;
    protected View photoLayout;
    protected ImagePicker imagePicker;
    protected TextView marriedDate;
    private View mMarriedDateLayout;
    /**
     * Calendar holding the married date to be sent. It is created in onFulfillDisplayObjects, so
     * updateFamilyProfile needs that step to have run.
     */
    private GregorianCalendar marrieDate;

    private DateDialog dateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar is set up and a placeholder layout installed before super.onCreate; the
        // real form replaces this content in onRetrieveDisplayObjects.
        TitleBar titleBar = new TitleBar();
        titleBar.initTitleBar(this);
        setContentView(R.layout.empty_list_view);
        mTitleBar = titleBar.installTitleBar(this);
        mTitleBar.setTitle(getString(R.string.common_family_info));
        super.onCreate(savedInstanceState);

        app = (FamilySocialApplication) getApplication();
    }

    @Override
    public void onRetrieveDisplayObjects() {
        // Inflated with no parent and then set as the content view, which replaces the placeholder
        // layout that onCreate installed.
        view = getLayoutInflater().inflate(R.layout.family_profile_edition, null);
        setContentView(view);

        profilLayout = (LinearLayout) findViewById(R.id.profileFamilyLayout);
        familyName = (EditText) findViewById(R.id.familyName);
        photoPicker = (SmartImageView) findViewById(R.id.familyCover);
        buttonDone = (Button) findViewById(R.id.footerButton1);

        photoLayout = findViewById(R.id.photoLayout);

        profilLayout.setVisibility(View.VISIBLE);
        marriedDate = (TextView) findViewById(R.id.marriedDate);
        mMarriedDateLayout = findViewById(R.id.marriedDateLayout);
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        //get single family info from server.
        Result<FamilyInfo> result = MeijiaServices.getInstance().detailFamily(app.getAccessToken(), null, false);
        // On failure the result code is logged and a toast shown, and an empty FamilyInfo keeps
        // the fill step from dereferencing null. ToastHelper posts to the UI thread, so it can be
        // called here.
        if (result.getData() != null) {
            family = result.getData();
        } else {
            // fall back to an empty family so the form can still be displayed
            family = new FamilyInfo();
            Log.e(TAG, "error code:>>>" + result.getCode());
            ToastHelper.get().toast(this, getString(R.string.common_load_error), Toast.LENGTH_SHORT);
        }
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


    @Override
    public void onFulfillDisplayObjects() {
        photoPicker.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
        buttonDone.setOnClickListener(this);
        // With the empty fallback family, the name, picture path and married date are whatever a
        // new FamilyInfo holds.
        familyName.setText(family.name);

        ViewUtils.setImage(photoPicker, family.picPath);

        dateDialog = new DateDialog(this);
        // Defaults to the current moment when no married date is stored; that value is what
        // updateFamilyProfile sends if the user never picks a date.
        marrieDate = new GregorianCalendar();
        if (family.marriedDate != null) {
            marriedDate.setText(DateUtils.formatDateTime(app, family.marriedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            marrieDate.setTime(family.marriedDate);
            // Normalises the time of day to 12:00:00.000 in the device time zone; for example, a
            // stored value at 00:30 becomes 12:00 on the same local day.
            marrieDate.set(Calendar.HOUR_OF_DAY, 12);
            marrieDate.set(Calendar.MINUTE, 0);
            marrieDate.set(Calendar.SECOND, 0);
            marrieDate.set(Calendar.MILLISECOND, 0);
        }
        mMarriedDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The married-date calendar and its text view are handed to the dialog. Whatever
                // it leaves in marrieDate is what updateFamilyProfile later sends; the completion
                // callback adds nothing.
                dateDialog.populateDateDialog(marrieDate, marriedDate, new Runnable() {
                    @Override
                    public void run() {
                        // done action
                    }
                });
            }
        });
    }

    @Override
    public void onSynchronizeDisplayObjects() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imagePicker stays null until the photo is tapped, so results arrive here only after a
        // gallery pick was started.
        if (imagePicker != null) imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Both the cover image and the row around it open the gallery. Each tap replaces the
        // previous picker, so only the last chosen image is uploaded.
        if (v == photoPicker || v == photoLayout) {
            imagePicker = AndroidAttributes.getImagePicker(this).pickGallery(0, photoPicker, false);
        } else {
            if (v == buttonBack) {
                onBackPressed();
            } else {
                if (v == buttonDone) {
                    updateFamilyProfile();
                }
            }
        }
    }

    protected void updateFamilyProfile() {
        // Indeterminate, non-cancelable dialog. The dismiss listener finishes the screen only when
        // the command has set the success flag, so after a failure the form stays open for another
        // try.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Set inside the command body and read by the dismiss listener on the UI thread, hence an
        // atomic flag rather than a plain local.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (atomicBoolean.get()) {
                    finish();
                }
            }
        });
        progressDialog.show();
        // The guarded command receives the progress dialog, a log message and a string resource
        // together with the body below.
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this
                , "Could not create the account properly"
                , R.string.dialog_msg_send_modify_info
                , progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                MeijiaServices services = MeijiaServices.getInstance();
                // The name is trimmed of surrounding whitespace; an empty name is still sent
                // as-is.
                String fName = familyName.getText().toString().trim();
                // Stays null when no new picture was chosen, so the upload carries no file in that
                // case.
                File file = null;
                if (imagePicker != null) {
                    file = imagePicker.getImageFile();
                }
                // The married date is sent as epoch milliseconds in decimal text; a calendar at
                // 1000 ms, for example, is sent as "1000".
                Result<FamilyInfo> result = services.modifyFamily(fName, String.valueOf(marrieDate.getTimeInMillis()), file, app.getAccessToken());

                if (result.getData() == null) { // means Modify failed
                    Log.e(TAG, "post failed. errror code:" + result.getCode());
                    // Any failure code other than 1101 falls through to the generic failure
                    // message.
                    if (result.getCode() == 1101) {
                        //postingFamilyNameExist
                        ToastHelper.get().toast(EditFamilyActivity.this, getString(R.string.updatefamily_toast_postingFamilyNameExist), Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.get().toast(EditFamilyActivity.this, getString(R.string.dialog_msg_modify_family_info_failed), Toast.LENGTH_SHORT);
                    }
                } else { //means success
                    ToastHelper.get().toast(EditFamilyActivity.this, getString(R.string.toast_msg_modify_family_info_success), Toast.LENGTH_SHORT);
                    atomicBoolean.set(true);
                    FamilyInfo finfo = result.getData();
                    // The application-wide current family is updated from the server's returned
                    // copy, not from the form fields.
                    app.setCurFamily(finfo.id, finfo.name, finfo.picPath,finfo.createTime,finfo.marriedDate);
                }

                // Posted after both outcomes so the dialog always closes. Because the flag was set
                // earlier on success, the dismiss listener then finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

}

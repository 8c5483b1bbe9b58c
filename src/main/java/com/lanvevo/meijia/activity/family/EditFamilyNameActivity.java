/*
 * Shows one text field prefilled with the current family name; on save it sends only the new name
 * to the server and returns that name to the caller. The caller passes the name and id as intent
 * extras. onCreate reads them and wires a not-empty validator and the save button, and
 * onFulfillDisplayObjects copies the name into the field. Saving shows a progress dialog that
 * cannot be cancelled, runs the server call through SmartCommands and, on success, updates the
 * application's current family. The dialog's dismiss listener then finishes with RESULT_OK and a
 * "name" extra, but only after a successful call.
 */
package com.lanvevo.meijia.activity.family;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseSmartActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditFamilyNameActivity extends BaseSmartActivity implements
		TitleBar.TitleBarShowBackFeature,
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {
	/**
	 * Serves as the log tag and as the page name sent to MobclickUtils in onResume and onPause.
	 */
	protected static final String TAG = EditFamilyNameActivity.class
			.getSimpleName();

	/**
	 * Assigned in onRetrieveDisplayObjects, not onCreate; the validator, the change check and the
	 * result extra all read it.
	 */
	private EditText mFamilyNameEt;
	/**
	 * The name the screen was opened with; a save is sent only when the edited text differs from
	 * it.
	 */
	private String mFamilyName;
	private String mId;
	private Form mForm;
	private Button mSave;

	private FamilySocialApplication app;

	private TitleBarAttributes mTitleBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle bundle) {

		final TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.empty_list_view);

		// installTitleBar returns the attributes kept here, which are then used to set the screen
		// title.
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.family_setup_familyName_edtName_title));

        super.onCreate(bundle);

		mSave = (Button) findViewById(R.id.footerButton1);
		app = (FamilySocialApplication) getApplication();

		// init data
		Intent intent = getIntent();
		// Both extras are plain strings keyed "name" and "id"; the name is both the prefill and
		// the baseline for the change check.
		mFamilyName = intent.getStringExtra("name");
		mId = intent.getStringExtra("id");

		mForm = new Form();
		// Wraps the name field with a not-empty rule, so mForm.validate() fails on blank input,
		// carrying the valid_familyname_not_empty message.
		Validate mFamilyFullNameValidate = new Validate(mFamilyNameEt);
		mFamilyFullNameValidate.addValidator(new NotEmptyValidator(this,
				R.string.valid_familyname_not_empty));

		mForm.addValidates(mFamilyFullNameValidate);

		mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Two conditions gate the request: the form must pass and the text must differ
				// from the original. Opened with "Li" and left as "Li", a click does nothing and
				// the screen stays open.
				if (mForm.validate()
						&& !mFamilyName.equals(mFamilyNameEt.getText()
								.toString())) {
					// Only the name is sent; the image and married date are passed as null.
					updateFamilyProfile(null, mFamilyNameEt.getText()
							.toString(), null);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRetrieveDisplayObjects() {
		// Replaces the content view with the edit layout and looks up the name field, which
		// onFulfillDisplayObjects then fills.
		setContentView(getLayoutInflater()
				.inflate(R.layout.edit_family_name, null));

		mFamilyNameEt = (EditText) findViewById(R.id.et_family_name);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFulfillDisplayObjects() {
		mFamilyNameEt.setText(mFamilyName);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSynchronizeDisplayObjects() {

	}

    /**
     * Passes its arguments unchanged to modifyFamily, so the caller chooses which fields change,
     * and drives the progress dialog around the call.
     */
    protected void updateFamilyProfile(File image,String familyName,String marrieDate) {

        // Show a progress dialog to notify the user about what is going on
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Carries the success result from the background command to the dismiss listener, which
        // runs on every dismissal, so the activity finishes only after a successful update.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On failure the flag stays false, so dismissing leaves the user on the screen to
                // edit again.
                if (atomicBoolean.get()) {
                    Intent mIntent = new Intent();
                    // The field still holds the name just sent, which becomes the result for the
                    // caller.
                    mIntent.putExtra("name", mFamilyNameEt.getText().toString());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,"Could not create the account properly", R.string.dialog_msg_send_modify_info, progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {

                MeijiaServices services = MeijiaServices.getInstance();

                // Uses the access token held by the application. Missing data counts as failure
                // whatever code comes with it.
                Result<FamilyInfo> result = services.modifyFamily(familyName,marrieDate,image, app.getAccessToken());

                if (result.getData() == null) {

                    Log.e(TAG, "post failed. errror code:" + result.getCode());

                    // Code 1101 gets its own toast; any other code without data falls back to the
                    // generic failure message.
                    if (result.getCode() == 1101) {
                        // the family name already exists
                        ToastHelper.get().toast(EditFamilyNameActivity.this, getString(R.string.updatefamily_toast_postingFamilyNameExist), Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.get().toast(EditFamilyNameActivity.this, getString(R.string.dialog_msg_modify_family_info_failed), Toast.LENGTH_SHORT);
                    }

                } else {
                    //修改成功
                    ToastHelper.get().toast(EditFamilyNameActivity.this, getString(R.string.toast_msg_modify_family_info_success), Toast.LENGTH_SHORT);

                    // Set before the dismissal is posted below, so the listener sees true.
                    atomicBoolean.set(true);



                    FamilyInfo finfo = result.getData();
                    // Stores the values the server returned in the application, not the text typed
                    // here.
                    app.setCurFamily(finfo.id,finfo.name,finfo.picPath,
                            finfo.createTime, finfo.marriedDate);
                }

                // The dialog is dismissed on the UI thread after either branch, and that dismissal
                // fires the listener above.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            }
        });

    }

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPausePage in onPause, both named by TAG.
		MobclickUtils.onResumePage(TAG ,this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG ,this);
	}
}

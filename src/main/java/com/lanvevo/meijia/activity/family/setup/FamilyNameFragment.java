/*
 * Asks for a family name, prefilled from the host FamilySetupActivity's familyName field, and
 * requires it to be non-empty. The Create button and the keyboard action both validate the form.
 * They then pass the value read by ViewUtils and the EditText itself to the activity's
 * checkFamilyName, which takes over from there.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

public class FamilyNameFragment extends Fragment {

    protected static final String TAG = FamilyNameFragment.class.getSimpleName();

    private EditText mEdtName;
    private View mBtnCreate;

    private Form mForm;

    private final View.OnClickListener mCreateOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A failed validation stops here and leaves the validator's error on the field; the
            // activity is never called.
            if (mForm.validate()) {
                FamilySetupActivity activity = (FamilySetupActivity) getActivity();
                activity.checkFamilyName(ViewUtils.getEditTextValue(mEdtName), mEdtName);
            }
        }
    };

    private final TextView.OnEditorActionListener mNameOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
            // The keyboard action does what the button does, the name check included. It returns
            // true even when validation fails.
            mCreateOnClickListener.onClick(v);
            return true;
        }
    };

    public static FamilyNameFragment newInstance() {
        return new FamilyNameFragment();
    }

    public String getFamilyName() {
        // Trimmed, so a name of only spaces comes back empty. mEdtName must already exist, so call
        // this only after onCreateView.
        String name = mEdtName.getText().toString();
        if (name != null) {
            name = name.trim();
        }
        return name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.family_setup_family_name, container, false);
        mForm = new Form();
        mEdtName = (EditText) view.findViewById(R.id.edtName);

        String familyName = ((FamilySetupActivity) getActivity()).familyName;
        // With no stored name, focus is requested through post so it runs after the view is
        // attached; with a stored name, the text is shown instead and focus is left alone.
        if (StringUtils.isEmpty(familyName))
            mEdtName.post(new Runnable() {

                @Override
                public void run() {
                    mEdtName.requestFocus();
                }
            });
        else {
            mEdtName.setText(familyName);
        }

        mEdtName.setOnEditorActionListener(mNameOnEditorActionListener);
        Validate requiredField = new Validate(mEdtName);
        requiredField.addValidator(new NotEmptyValidator(this.getActivity(), R.string.validation_family_name_notEmpty));

        // Looked up as a plain View because only its click handler is used.
        mBtnCreate = view.findViewById(R.id.btnCreate);
        mBtnCreate.setOnClickListener(mCreateOnClickListener);

        mForm.addValidates(requiredField);
        return view;
    }
}

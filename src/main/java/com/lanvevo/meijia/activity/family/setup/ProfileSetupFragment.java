/*
 * Collects the profile for family setup: a required first name prefilled from the host's nickName,
 * a birth date chosen in a date dialog, and an avatar taken from a gallery photo or from a role.
 * The host must be a FamilySetupActivity. Its familyName decides whether the next button creates
 * the profile and family at once or moves the host to its next mode. The host reads the results
 * back through getFirstName, getBirthDate, getBitmap and getImagePicker. Any thumbnail loaded here
 * is recycled in onDestroy, so getBitmap's result must not be used after that.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.activity.common.RoleUtil;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.utils.ImageUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProfileSetupFragment extends Fragment {
	private static final String TAG = ProfileSetupFragment.class.getSimpleName();

	private RoleType mRole;

	private Form mForm;

	private EditText mEdtFirstName;

	private Button mBtnBirthDate;

	private View mBtnNext;
	private ImageView mImgAvatar;

	/**
	 * Created in onCreate with the current date and time, so getBirthDate returns that moment if
	 * the user never picks a date.
	 */
	private GregorianCalendar mBirthDate;

	private ImagePicker mImagePicker;

	/**
	 * Thumbnail of the picked photo; null until a photo is decoded, and recycled in onDestroy.
	 */
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * A URI whose path names no existing file leaves everything unchanged. A failed decode sets
	 * bitmap to null but keeps the image already shown.
	 */
	public void setImgAvatar(String imageUri) {
		Uri uri = Uri.parse(imageUri);
		String fileName = uri.getPath();
		File f = new File(fileName);

		// 渲染到头像上
		if (f.exists()) {
			// The target size is the avatar view's laid-out height at the moment the photo comes
			// back.
			bitmap = ImageUtils.createThumbnailForRotate(f.getAbsolutePath(), mImgAvatar.getHeight());
			if (bitmap != null) {
				Log.d(TAG, "bitmap size: w:" + bitmap.getWidth() + "h:" + bitmap.getHeight());
				mImgAvatar.setImageBitmap(bitmap);
				View v = getView().findViewById(R.id.btnPickPhoto);
				v.setBackgroundResource(R.drawable.fw_profile_photo_border);
			}
		}
	}

	private final View.OnClickListener mAvatarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A new picker is built on every tap; once it exists, setRole no longer replaces the
			// avatar with a role image.
			mImagePicker = new ImagePicker(getActivity());

			mImagePicker.pickGallery(ImagePicker.CHOOSE_PHOTO_REQUEST_CODE, mImgAvatar.getWidth(),
					mImgAvatar.getHeight(), true, false, new ImagePicker.OnBitmapSelectedListener() {

						@Override
						public void onSelectedBitmap(String imageUri) {
							setImgAvatar(imageUri);
						}
					});

		}
	};

	/**
	 * Edits the given calendar in place rather than returning a date, so the caller's field sees
	 * the chosen day. DatePicker months are zero-based like Calendar.MONTH, so picking 5 March
	 * 1990 stores month 2 directly. The time of day is left as it was.
	 */
	public void populateDateDialog(final GregorianCalendar calendar, final Button btn) {
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				btn.setText(DateUtils.formatDateTime(getActivity().getApplicationContext(), calendar.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		dialog.setCancelable(true);
		dialog.show();
	}

	private final View.OnClickListener mBirthDateOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			populateDateDialog(mBirthDate, mBtnBirthDate);
		}
	};

	private final View.OnClickListener mCreateOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Only the first-name validator is registered on this form, so that is the only field
			// checked before moving on.
			if (mForm.validate()) {

				String familyName = ((FamilySetupActivity) getActivity()).familyName;
				// A non-empty family name makes the host create the profile and family now;
				// otherwise the host advances to its next mode.
				if (!StringUtils.isEmpty(familyName)) {
					((FamilySetupActivity) ProfileSetupFragment.this.getActivity()).createProfileAndFamily();
				} else {
					goToNextFragment();
				}
			}
		}
	};

	private void goToNextFragment() {
		((FamilySetupActivity) getActivity()).goToNextMode();
	}

	public static ProfileSetupFragment newInstance() {
		return new ProfileSetupFragment();
	}

	private void updateAvatarWithRole() {
		mImgAvatar.setImageResource(RoleUtil.getAvatarForRoleProfileSetup(mRole));
	}

	public Date getBirthDate() {
		return mBirthDate.getTime();
	}

	/**
	 * Trimmed, so leading and trailing spaces are not passed on.
	 */
	public String getFirstName() {
		return mEdtFirstName.getText().toString().trim();
	}

	/**
	 * Null until the avatar has been tapped at least once.
	 */
	public ImagePicker getImagePicker() {
		return mImagePicker;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBirthDate = new GregorianCalendar();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.family_setup_profile_setup, container, false);
		mForm = new Form();

		mEdtFirstName = (EditText) contentView.findViewById(R.id.edtFirstName);
		String nickName = ((FamilySetupActivity) getActivity()).nickName;
		if (!StringUtils.isEmpty(nickName)) {
			mEdtFirstName.setText(nickName);
		}
		Validate vEdtFirstName = new Validate(mEdtFirstName);
		vEdtFirstName.addValidator(new NotEmptyValidator(getActivity(), R.string.family_setup_nickname_not_empty));

		mBtnBirthDate = (Button) contentView.findViewById(R.id.btnBirthDate);
		mBtnBirthDate.setOnClickListener(mBirthDateOnClickListener);

		mBtnNext = contentView.findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(mCreateOnClickListener);

		mImgAvatar = (ImageView) contentView.findViewById(R.id.imgAvatar);
		mImgAvatar.setOnClickListener(mAvatarOnClickListener);
		// setRole may run before the view exists; a role stored then is applied here.
		if (mRole != null)
			updateAvatarWithRole();

		mForm.addValidates(vEdtFirstName);
		return contentView;
	}

	/**
	 * Updates the avatar only when the view exists and the photo picker has never been opened, so
	 * a role change after the first avatar tap leaves the avatar alone.
	 */
	public void setRole(RoleType role) {
		mRole = role;
		if (getView() != null && mImagePicker == null)
			updateAvatarWithRole();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling frees the pixels, so any holder of getBitmap's result must stop drawing it
		// after this.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

}

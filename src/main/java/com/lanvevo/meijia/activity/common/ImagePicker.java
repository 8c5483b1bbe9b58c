/*
 * Lets an activity get a photo from a gallery picker or the camera, or a multi-photo selection
 * from a custom picker activity, and reports it to a listener. A pickGallery or
 * pickGalleryMultipleSelect call stores the options and listener, then pickImage shows a two-item
 * dialog whose choice starts an activity for result with one of the request codes below. The host
 * activity must forward its onActivityResult to this object. That method reads the stored crop and
 * isMultiple state, moves or resizes the image into the temp directory, and calls the listener.
 * Camera shots land in one fixed temp file that is renamed to a timestamped name on return.
 */
package com.lanvevo.meijia.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.Constants.MeijiaFiles;
import com.lanvevo.meijia.utils.ImageUtils;
import com.lanvevo.meijia.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePicker {

    /**
     * onActivityResult switches on 1001 (camera), 1002 (gallery) and 1004 (multiple selection) to
     * decide how to read the returned intent.
     */
    public static final int CAPTURED_PHOTO_REQUEST_CODE = 1001;
    public static final int CHOOSE_PHOTO_REQUEST_CODE   = 1002;
    public static final int CHOOSE_PHOTO_CROP_CODE   = 1003;
    public static final int MULTIPLE_CHOOSE_PHOTO_CODE  = 1004;
    public static final int SINGLE_PHOTO_VIEW_CODE      = 1005;
    /**
     * The multiple-select activity is started by this action, and it returns its chosen URIs as a
     * String array under MULTIPLE_SELECT_PHOTO_URI.
     */
    public static final String MULTIPLE_SELECT_PHOTO_INTENT_ACTION = "com.lanvevo.meijia.MULTIPLE_SELECT_PHOTO";
    public static final String MULTIPLE_SELECT_PHOTO_URI = "MULTIPLE_SELECT_PHOTO_URI";
    private static final String TAG = ImagePicker.class.getSimpleName();

    protected final Activity mActivity;
    /**
     * These are sent as the crop's outputX and outputY when cropping; the two-argument pickGallery
     * sets both to -1.
     */
    private int mDesiredWidth, mDesiredHeight;
    private boolean mCrop, mWithVideo;
    private Uri selectedImageUri;
    private File mImageFile;
    private File mVideoFile;
    private int mRequestCode;
    protected OnBitmapSelectedListener mOnBitmapSelectedListener;
    protected OnMultipleSelectedListener mOnMultipleSelectedListener;
    protected OnVideoRecordedListener mOnVideoRecordedListener;
    /**
     * Chooses both the dialog's gallery action and the branch of onActivityResult. Only
     * pickGalleryMultipleSelect sets it, so a later pickGallery on the same instance keeps the
     * earlier value.
     */
    private boolean isMultiple;

    public ImagePicker(final Activity activity) {
        mActivity = activity;
    }
    
    public File getImageFile() {
    	return mImageFile;
    }

    public File getVideoFile() {
        return mVideoFile;
    }
    
    /**
     * A cancelled result returns at once, but any other result code is processed. The single
     * branch ends in either the listener or a failure toast, while the multiple branch hands a
     * list to mOnMultipleSelectedListener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (resultCode == Activity.RESULT_CANCELED) {
    		return;
    	}
        // when get bitmap for thumb should born a thumbnail directory.
        File thumbDir = new File(MeijiaFiles.MEIJIA_THUMBNAUL_DIR);
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
        // selectedImageUri is a field, so when the request code matches no case it still holds the
        // previous pick's value and is delivered again.
        if (!isMultiple) {
            File bitmapFile = new File(MeijiaFiles.MEIJIA_PHOTO_TMP_FILE);
            switch (requestCode) {
                case CAPTURED_PHOTO_REQUEST_CODE:
                    // The name is the temp dir plus the current millis; for example, a millis
                    // value of 12345 gives <dir>12345.jpg. The fixed temp file is freed for the
                    // next capture this way.
                    String fileName = MeijiaFiles.MEIJIA_PHOTO_TMP_DIR + System.currentTimeMillis() + ".jpg";
                    File file = new File(fileName);
                    bitmapFile.renameTo(file);

                    // The renamed file is passed as both source path and destination, with 800 as
                    // the size argument.
                    ImageUtils.createThumbnailToFile(fileName, file, 800);
                    selectedImageUri = Uri.fromFile(file);
                    mImageFile = file;
                    break;
                case CHOOSE_PHOTO_REQUEST_CODE:
                    // The picker's "data" bitmap extra is saved as a JPEG into the fixed temp
                    // file. In crop mode, that file then becomes the result only if it exists.
                    createCorpBitmapFile(intent, bitmapFile);
                    selectedImageUri = intent.getData();
                    if (mCrop) {
                        // crop
                        if (bitmapFile.exists()) {
                            selectedImageUri = Uri.fromFile(bitmapFile);
                            mImageFile = bitmapFile;
                        }
                    }
                    if (selectedImageUri != null) {
                        // Only content URIs are copied here. A crop result is a file URI and skips
                        // this step. The copy goes to a new timestamped file, and the listener
                        // then receives a bare path string with no scheme.
                        if ("content".equals(selectedImageUri.getScheme())) {
                            String realImagePath = getRealPathFromURI(mActivity, selectedImageUri);
                            String meijiaFile = MeijiaFiles.MEIJIA_PHOTO_TMP_DIR + System.currentTimeMillis() + ".jpg";
                            File decodeFile = new File(meijiaFile);
                            ImageUtils.createThumbnailToFile(realImagePath, decodeFile, 800);
                            selectedImageUri = Uri.parse(meijiaFile);

                            mImageFile = decodeFile;
                        }
                    }
                    break;
                default:
                    break;
            }
            if (selectedImageUri != null) {
                mOnBitmapSelectedListener.onSelectedBitmap(selectedImageUri.toString());
            } else {
                ToastHelper.get().toast(mActivity, mActivity.getString(R.string.picture_load_thumbnail_failed), Toast.LENGTH_SHORT);
            }
        } else { // is multiple select
            // The camera result is appended after the application's stored selection in a new
            // list, so this code leaves the application's list unchanged.
            switch (requestCode) {
                case CAPTURED_PHOTO_REQUEST_CODE:
                    String meijiaFile = MeijiaFiles.MEIJIA_PHOTO_TMP_DIR + System.currentTimeMillis() + ".jpg";
                    File sourceFile = new File(MeijiaFiles.MEIJIA_PHOTO_TMP_FILE);
                    File capturePhotoFile = new File(meijiaFile);
                    sourceFile.renameTo(capturePhotoFile);

                    Uri capturePhotoUri = Uri.fromFile(capturePhotoFile);
                    ArrayList<String> capturePhotoUriList = new ArrayList<String>();
                    capturePhotoUriList.addAll(((FamilySocialApplication)mActivity.getApplication()).getSelectUriList());
                    capturePhotoUriList.add(capturePhotoUri.toString());
                    mOnMultipleSelectedListener.onImageMultipleSelected(capturePhotoUriList);
                    break;
                case MULTIPLE_CHOOSE_PHOTO_CODE:
                    if (intent != null) {
                        String[] uriArr = intent.getStringArrayExtra(MULTIPLE_SELECT_PHOTO_URI);
                        mOnMultipleSelectedListener.onImageMultipleSelected(Arrays.asList(uriArr));
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * With no extras it logs and returns without writing, and the crop check in onActivityResult
     * then finds no file. The bitmap is compressed at quality 75 and recycled once written.
     */
    private void createCorpBitmapFile(Intent data, File dstBitmapFile) {
        Bundle extras = data.getExtras();
        if (extras == null) {
            Log.e(TAG, "create bitmap file for crop failed, extras is null");
            return;
        }
        Bitmap bitmap = extras.getParcelable("data");
        if (bitmap != null) {
            try {
                OutputStream outputStream = new FileOutputStream(dstBitmapFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                bitmap.recycle();
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "create bitmap file for crop failed", e);
            }
        }
    }
    
    /**
     * Decodes at full size through the content resolver and returns null when the URI cannot be
     * opened.
     */
    public Bitmap getBitmap(Activity context, Uri uri) {
        Bitmap orgImage = null;
        try {
            orgImage = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "", ex);
        }
        return orgImage;
    }

    /**
     * Returns the DATA column of the first row of the query for contentUri, or null when the
     * provider has no such column or no row.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    /**
     * The listener and flag set here are read in onActivityResult. With isMultiple false, the
     * result instead goes to mOnBitmapSelectedListener.
     */
    public final ImagePicker pickGalleryMultipleSelect(int requestCode, boolean isMultiple, OnMultipleSelectedListener onMultipleSelectedListener) {
        this.mOnMultipleSelectedListener = onMultipleSelectedListener;
        this.isMultiple = isMultiple;
        pickImage();
        return this;
    }

    /**
     * mCrop and the desired sizes are read later by getPhotoPickIntent when the gallery intent is
     * built, and mCrop again in onActivityResult.
     */
    public final ImagePicker pickGallery(final int requestCode, final int desiredWidth, final int desiredHeight, boolean crop, boolean withVideo, OnBitmapSelectedListener onBitmapSelectedListener) {
        mRequestCode    = requestCode;
        mDesiredWidth   = desiredWidth;
        mDesiredHeight  = desiredHeight;
        mCrop           = crop;
        mWithVideo      = withVideo;
        mOnBitmapSelectedListener = onBitmapSelectedListener;

        pickImage();
        return this;
    }

    public ImagePicker pickGallery(int requestCode, final View view, final boolean crop) {
        // The size is read when this method is called, so a view not yet laid out gives 0 by 0,
        // and that goes out as the crop output size.
        final int width = view.getWidth(), height = view.getHeight();

        return pickGallery(requestCode, width, height, crop, false, new OnBitmapSelectedListener() {
			@Override
			public void onSelectedBitmap(String bitmapUri) {
				if (view instanceof ImageView) {
					// load uri to file
                    String path = Uri.parse(bitmapUri).getPath();
                    mImageFile = new File(path);
					if(mImageFile.exists()) {
	    				BitmapFactory.Options op = new BitmapFactory.Options();
	    				op.outWidth = mDesiredWidth;
	    				op.outHeight = mDesiredHeight;
						((ImageView)view).setImageBitmap(BitmapFactory.decodeFile(path));
                    }
				}
			}
		});
    }

    public final ImagePicker pickGallery(int requestCode, OnBitmapSelectedListener onBitmapSelectedListener) {
        // With crop off, the -1 sizes are never sent to the picker.
        return pickGallery(requestCode, -1, -1, false, false, onBitmapSelectedListener);
    }

    /**
     * Item 0 opens the gallery, or the multiple picker when isMultiple is set. Item 1 opens the
     * camera in both modes.
     */
    protected void pickImage() {
        CharSequence[] items = { mActivity.getString(R.string.pick_image_photo_album), mActivity.getString(R.string.pick_image_camera) };
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item){
                    case 0:
                        dialog.dismiss();
                        if (isMultiple) {
                            doPickMultiplePhoto();
                        } else {
                            doPickPhotoFromGallery();
                        }
                        break;
                    case 1:
                        dialog.dismiss();
                        doTakePhoto();
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    public void doTakePhoto() {
        try {
            // The camera writes to the fixed temp file, which onActivityResult renames, so a
            // second capture reuses the same path. If no camera app exists, a toast is shown.
            Intent intent = getTakePickIntent(new File(MeijiaFiles.MEIJIA_PHOTO_TMP_FILE));
            mActivity.startActivityForResult(intent, CAPTURED_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.imagepick_failed, Toast.LENGTH_SHORT).show();
        }
    }
    

    public Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    public void doPickPhotoFromGallery() {
        try {
            Intent intent = getPhotoPickIntent();
            mActivity.startActivityForResult(intent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.image_select_faild, Toast.LENGTH_SHORT).show();
        }
    }

    public void doPickMultiplePhoto() {
        Intent multipleSelectIntent = new Intent(MULTIPLE_SELECT_PHOTO_INTENT_ACTION);
        // "maxNum" 9 is passed to the picker activity as its selection limit.
        multipleSelectIntent.putExtra("maxNum", 9);
        mActivity.startActivityForResult(multipleSelectIntent, MULTIPLE_CHOOSE_PHOTO_CODE);
    }
    

    public Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        if (mCrop) {
            // Asks the picker for a 1:1 crop at the desired size. The output goes to the fixed
            // temp file, and the bitmap also comes back in the "data" extra that
            // createCorpBitmapFile reads.
            intent.putExtra("crop", "true");
            // A file left by an earlier pick must not pass for this crop's result.
            new File(MeijiaFiles.MEIJIA_PHOTO_TMP_FILE).delete();
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", mDesiredWidth);
            intent.putExtra("outputY", mDesiredHeight);
            intent.putExtra("output", Uri.fromFile(new File(MeijiaFiles.MEIJIA_PHOTO_TMP_FILE)));
            intent.putExtra("return-data", true);
        }
        return intent;
    }


    /**
     * Returns a new ARGB_8888 copy with 12-pixel rounded corners and leaves the input bitmap
     * alone. The rounded rect is drawn first. SRC_IN then keeps source pixels only where that rect
     * has alpha, so the grey only supplies coverage and the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    

    // Interface

    public interface OnBitmapSelectedListener {
        /**
         * The string may be a file URI, a provider URI, or a bare file path, depending on which
         * branch of onActivityResult produced it.
         */
        public void onSelectedBitmap(String bitmapUri);
    }

    public interface OnMultipleSelectedListener {
        /**
         * Receives the URI strings from the multiple picker, or the stored selection plus the new
         * camera file URI.
         */
        public void onImageMultipleSelected(List<String> pathList);
    }

    public interface OnVideoRecordedListener {
        public void onVideoRecorded(File file, Bitmap thumbnail);
    }
}

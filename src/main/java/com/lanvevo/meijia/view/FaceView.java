/*
 * Builds a grid of face images from two parallel string-array resources and reports a tapped face
 * to an OnFaceSelectedListener. Separately, parseFace turns bracketed face phrases in text into
 * image spans. The constructor builds the list with getFaceList, binds each cell by looking up a
 * drawable named by the item's fileName, and remembers the last tapped item in selectedFaceInfo.
 * parseFace reads the phrase-to-image map from the application object, filling it first if it is
 * empty. It then finds each image through an R.drawable field by reflection.
 */
package com.lanvevo.meijia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.adapter.BeanListAdapter;
import com.lanvevo.meijia.model.FaceInfo;
import com.lanvevo.meijia.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class FaceView {
    protected static final String TAG = FaceView.class.getSimpleName();

    private FaceInfo selectedFaceInfo;
    private Context mContext;
    private GridView mFaceGridView;
    private BeanListAdapter<FaceInfo> adapter;

    public FaceView(Context context, final GridView faceGridView, final OnFaceSelectedListener listener) {
        this.mContext = context;
        this.mFaceGridView = faceGridView;
        this.adapter = new BeanListAdapter<FaceInfo>(mContext, R.layout.face_grid_item, getFaceList()) {

            @Override
            protected void bindView(View view, Context context, FaceInfo item) {
                ImageView faceView = (ImageView) view.findViewById(R.id.faceIcon);
                // getIdentifier resolves the drawable by name at bind time; a name with no
                // matching drawable yields 0.
                int resId = mContext.getResources().getIdentifier(item.fileName, "drawable", mContext.getPackageName());
                faceView.setImageResource(resId);
            }
        };
        mFaceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to the adapter's list, which keeps the resource-array
                // order.
                selectedFaceInfo = (FaceInfo) adapter.getItem(position);
                listener.onSelectedFace(selectedFaceInfo);
            }
        });
        mFaceGridView.setAdapter(adapter);
    }

    public ArrayList<FaceInfo> getFaceList() {
        ArrayList<FaceInfo> faceList = null;
        // The two arrays pair up by index, so expression_name must have at least as many entries
        // as expression_filename.
        String[] faceFile = mContext.getResources().getStringArray(R.array.expression_filename);
        String[] faceName = mContext.getResources().getStringArray(R.array.expression_name);
        faceList = new ArrayList<FaceInfo>(faceFile.length);
        for (int i = 0; i < faceFile.length; i++) {
            FaceInfo face = new FaceInfo();
            face.fileName = faceFile[i];
            face.text = faceName[i];
            faceList.add(face);
        }
        return faceList;
    }

    /**
     * Replaces face phrases in the text with their images
     *
     * @param context
     * @param text    Text content
     * @return SpannableString with the face images set as spans
     */
    public static SpannableString parseFace(Context context, String text) {
        SpannableString spannableString;
        if (!StringUtils.isEmpty(text)) {
            spannableString = new SpannableString(text);
            int p = 0;
            int i = p;
            int j = i;
            while (p < text.length()) {
                // i looks for "[" and j for the first "]" after it, e.g. "a[smile]b" gives i=1, j=7,
                // key "[smile]".
                if ((text.indexOf("[", i) != -1) && (text.indexOf("]", text.indexOf("[", i)) != -1)) {
                    // 字符串中有表情的判断
                    i = text.indexOf("[", i);
                    j = text.indexOf("]", i);
                    String key = text.substring(i, j + 1);
                    Map<String, String> faceMap = ((FamilySocialApplication) context
                            .getApplicationContext()).getFaceMap();
                    // An empty map is taken to mean it has not been loaded yet, so it is built and
                    // then read again.
                    if (faceMap.size() == 0) {
                        ((FamilySocialApplication) context.getApplicationContext())
                                .intiFaceMap();
                        faceMap = ((FamilySocialApplication) context
                                .getApplicationContext()).getFaceMap();
                    }
                    String imgName = faceMap.get(key);
                    if (imgName != null) {
                        try {
                            // The map value must equal an R.drawable field name. A missing field
                            // throws NoSuchFieldException, which is logged; that phrase stays
                            // plain text and parsing continues.
                            Field field = R.drawable.class
                                    .getDeclaredField(imgName);
                            // The field is static, so the object argument is not used.
                            int resourceId = field.getInt(R.drawable.class);
                            Drawable drawable = context.getResources()
                                    .getDrawable(resourceId);
                            if (drawable != null) {
                                drawable.setBounds(
                                        10,
                                        10,
                                        drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight());
                                ImageSpan imageSpan = new ImageSpan(drawable,
                                        DynamicDrawableSpan.ALIGN_BASELINE);
                                // The span covers the brackets from i through j inclusive, so the
                                // whole phrase is drawn as the image. For example, i=1 and j=7
                                // give a span over indexes 1 to 8 exclusive, covering all of
                                // "[smile]".
                                spannableString.setSpan(imageSpan, i, j + 1,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        } catch (SecurityException e) {
                            Log.e(TAG, "", e);
                        } catch (NoSuchFieldException e) {
                            Log.e(TAG, "", e);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "", e);
                        } catch (IllegalAccessException e) {
                            Log.e(TAG, "", e);
                        }
                        // The next "[" search starts at this "]".
                        i = j;
                        p = j;
                        j++;
                    } else {
                        // A bracketed phrase that is not in the map ends parsing here and returns
                        // the spans set so far, so later phrases stay as text.
                        return spannableString;
                    }
                } else {
                    // With no further bracket pair, the indexes step forward by one until p
                    // reaches the text length and the loop ends.
                    i++;
                    j++;
                    p = j;
                }
            }
        } else {
            // Empty input, as judged by StringUtils.isEmpty, yields an empty SpannableString and
            // never null.
            spannableString = new SpannableString("");
        }
        return spannableString;
    }

    /**
     * Callers implement this to receive the tapped face; it is called on every tap, including
     * repeated taps on the same face.
     */
    public interface OnFaceSelectedListener {
        void onSelectedFace(FaceInfo faceInfo);
    }
}

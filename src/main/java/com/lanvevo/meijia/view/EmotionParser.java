/*
 * Turns bracketed emoji keys such as "[咖啡]" in text into image spans. The enum lists each emoji
 * with its key, two drawable ids, panel group and order. When the class loads, every key goes into
 * a lookup map, and one regex alternation of all keys is compiled. The parser overloads run that
 * regex and put an ImageSpan over each match without changing the characters, so the key stays in
 * the text and the picture only covers it. One overload first shortens the text without cutting
 * through a key, and linkEmotionForEditText spans a single key already typed into an EditText.
 */
package com.lanvevo.meijia.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionParser {

    /**
     * Key-to-emoji lookup, filled by loadEmotion in the static block below; it is declared before
     * mPattern and that block, so it exists when they run.
     */
    private static final HashMap<String, EmotionIdentifier> sEmotionMapping = new HashMap<>(
            EmotionIdentifier.values().length);

    /**
     * Compiled once from all enum keys, so any text it matches is a key in sEmotionMapping.
     */
    private static final Pattern mPattern = getEmotionTextPatern();

    static {
        loadEmotion();
    }

    public static final char EMOTION_START_CHAR = '[';
    public static final char EMOTION_END_CHAR = ']';
    public static final int EGROUP_DEFAULT = 1;

    private EmotionParser() {}

    private static void loadEmotion() {
        for (EmotionIdentifier ei : EmotionIdentifier.values()) {
            sEmotionMapping.put(ei.key(), ei);
        }
    }

    /**
     * Joins the quoted keys with '|' inside parentheses, then overwrites the trailing '|' with
     * ')'; the two current keys give (\Q[咖啡]\E|\Q[蛋糕]\E). Quoting keeps '[' and ']' literal
     * instead of forming a character class.
     */
    public static Pattern getEmotionTextPatern() {
        final StringBuilder patternString = new StringBuilder();
        patternString.append('(');
        for (EmotionIdentifier ei : EmotionIdentifier.values()) {
            patternString.append(Pattern.quote(ei.key())).append('|');
        }
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /**
     * text must be an exact key: for an unknown key the map returns null and this call throws
     * NullPointerException; the parsers only pass regex matches, which are keys.
     */
    public static int getEmotionSmallResourceIdByText(String text) {
        return sEmotionMapping.get(text).smallresid();
    }

    /**
     * Same precondition as the small-id lookup; the chat parser uses this larger drawable.
     */
    public static int getEmotionBigResourceIdByText(String text) {
        return sEmotionMapping.get(text).resid();
    }

    public static EmotionIdentifier getEmotionIdentifier(String text) {
        return sEmotionMapping.get(text);
    }

    /**
     * Exact, case-sensitive key test; a partial key such as "[咖啡" returns false.
     */
    public static boolean isEmotionIdentifier(String text) {
        return sEmotionMapping.get(text) != null;
    }

    /**
     * The constructor chain fills in defaults: a constant given without an egroup gets
     * EGROUP_DEFAULT, and one given without a display flag is visible in the panel.
     */
    public enum EmotionIdentifier {
        emotion_035("[咖啡]", 0,0, 58),
        emotion_036("[蛋糕]", 0,0, 59)
        ;

        private int egroup;
        private String key;
        private int resid = 0;
        private int smallresid = 0;
        private int order;
        private boolean isVisibleInEmotionPanel;

        /**
         * Panel-visible emojis sorted by egroup, then by order; built once and returned directly
         * by visibleValues, so a write by any caller changes it for all.
         */
        private static final EmotionIdentifier[] visibleEmotions;

        static {
            // Enum static blocks run after all constants are constructed, so values() is complete
            // here.
            ArrayList<EmotionIdentifier> innerEmotions = new ArrayList<EmotionIdentifier>();
            for (EmotionIdentifier e : EmotionIdentifier.values()) {
                if (e.isVisibleInEmotionPanel) {
                    innerEmotions.add(e);
                }
            }
            Collections.sort(innerEmotions, new Comparator<EmotionIdentifier>() {
                @Override
                public int compare(EmotionIdentifier lhs, EmotionIdentifier rhs) {
                    // Ascending egroup first, then ascending order within a group; e.g. egroup 1
                    // order 58 comes before egroup 1 order 59.
                    return lhs.egroup == rhs.egroup ? (lhs.order > rhs.order ? 1 : -1) :
                            (lhs.egroup > rhs.egroup ? 1 : -1);
                }
            });
            visibleEmotions = new EmotionIdentifier[innerEmotions.size()];
            for (int i = 0; i < innerEmotions.size(); i++) {
                visibleEmotions[i] = innerEmotions.get(i);
            }
        }

        EmotionIdentifier(String key, int resid, int smallresid,
                          int order) {
            this(key, resid, smallresid, order, true);
        }

        EmotionIdentifier(String key, int resid, int smallresid,
                          int order,  boolean isDisplay) {
            this(EGROUP_DEFAULT, key, resid, smallresid, order, isDisplay);
        }

        EmotionIdentifier(int egroup, String key, int resid, int smallresid,
                          int order) {
            this(egroup, key, resid, smallresid, order, true);
        }

        EmotionIdentifier(int egroup, String key, int resid, int smallresid,
                          int order,  boolean isDisplay) {
            this.key = key;
            this.resid = resid;
            this.smallresid = smallresid;
            this.order = order;
            this.isVisibleInEmotionPanel = isDisplay;
            this.egroup = egroup;
        }

        /**
         * @return the key
         */
        public String key() {
            return key;
        }

        /**
         * @return the resid
         */
        public int resid() {
            return resid;
        }

        /**
         * @return the smallresid
         */
        public int smallresid() {
            return smallresid;
        }

        public int egroup() {
            return egroup;
        }

        public static EmotionIdentifier[] visibleValues() {
            return visibleEmotions;
        }
    }

    public static CharSequence parser(final Context context, final String text) {
        return parser(context, (CharSequence) text);
    }

    /**
     * Copies the text into a builder, then spans each regex match with that key's small image,
     * bottom-aligned; e.g. "hi[咖啡]" gets one span over indices 2 to 6. Text with no keys comes
     * back unchanged, in a new builder.
     */
    public static CharSequence parser(final Context context, CharSequence charSequence) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        Matcher mMatcher = mPattern.matcher(charSequence);
        while (mMatcher.find()) {
            String key = mMatcher.group();
            int mResId = getEmotionSmallResourceIdByText(key);
            spannableStringBuilder.setSpan(new ImageSpan(context, mResId, ImageSpan.ALIGN_BOTTOM),
                    mMatcher.start(), mMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    public static CharSequence parser(final Context context, final String text, final boolean isChat) {
        return parser(context, (CharSequence) text, isChat);
    }

    /**
     * Like the two-argument parser, but chat text uses the large drawable, and the span keeps
     * ImageSpan's default alignment.
     */
    public static CharSequence parser(final Context context, CharSequence charSequence, final boolean isChat) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        Matcher mMatcher = mPattern.matcher(charSequence);
        while (mMatcher.find()) {
            String key = mMatcher.group();
            int mResId = isChat ? getEmotionBigResourceIdByText(key)
                    : getEmotionSmallResourceIdByText(key);
            spannableStringBuilder.setSpan(new ImageSpan(context, mResId),
                    mMatcher.start(), mMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * 用于上传EditText是"表情字符"的处理
     * 主要是通过此处理保证在修改内容时候，表情完整的剔除，而不是只剔除部分
     * @param context
     * @param editText
     * @param text
     * @param start
     * @param count
     */
    public static void linkEmotionForEditText(final Context context, final EditText editText, final String text, final int start, final int count) {
        // Here count is used as an end index, not a length. The span covers start to count and is
        // set only when that range is non-empty, text is exactly a key and the end fits inside the
        // editable.
        Editable text_ = editText.getEditableText();
        if (start < count) {
            EmotionIdentifier ei = EmotionParser.getEmotionIdentifier(text);
            if (ei != null && count <= text_.length()) {
                ImageSpan span = null;
                // If the drawable cannot be loaded, the error is swallowed and the key stays as
                // plain text.
                try {
                    span = new ImageSpan(context, ei.smallresid());
                } catch (Throwable tr) {
                }
                if(span != null) {
                    text_.setSpan(span, start, count,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    public static CharSequence parser(final Context context, final String text, final int maxTextNumber) {
        return parser(context, (CharSequence) text, maxTextNumber);
    }

    /**
     * Limits the length without splitting a key, then spans the result. A match that starts before
     * the limit and ends at or past it moves the cut to its end; the first match that starts at or
     * past the limit stops the scan, since later matches lie further right. E.g. limit 5 on
     * "abc[咖啡]def": the key spans 3 to 7, so the cut becomes 7 and the result is "abc[咖啡]..." with
     * the key spanned.
     */
    public static CharSequence parser(final Context context, CharSequence charSequence, final int maxTextNumber) {
        if(charSequence.length() > maxTextNumber) {
            Matcher mMatcher = mPattern.matcher(charSequence);
            int infactMaxNumber = maxTextNumber;
            while (mMatcher.find()){
                //在字符串的固定位置匹配到表情字符，需要按照真实的情况，修改字符长度
                int startIndex = mMatcher.start();
                int endIndex = mMatcher.end();
                if(startIndex<maxTextNumber){
                    if(endIndex>=maxTextNumber){
                        infactMaxNumber = endIndex;
                    }
                }else break;
            }
            if(infactMaxNumber>=maxTextNumber){
                //按照情况，修改字符长度
                charSequence=charSequence.subSequence(0, infactMaxNumber) + "...";
            }
        }
        return parser(context, charSequence);
    }
}

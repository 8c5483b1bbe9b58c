package com.lanvevo.meijia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class KeyboardListenerListView extends ListView
{

    private VirtualKeyboardListener virtualKeyboardListener;

    public KeyboardListenerListView(Context context)
    {
        super(context);
    }

    public KeyboardListenerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public KeyboardListenerListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Compares the previous height with the new measured height: shrinking means the keyboard
        // is shown, growing by more than 100 means it is hidden, and an equal height reports
        // nothing, e.g. 800 to 500 shown, 500 to 800 hidden.
        if(virtualKeyboardListener != null)
        {
            if (getHeight() > MeasureSpec.getSize(heightMeasureSpec))
            {
                virtualKeyboardListener.onVirtualKeyboardShown();
            }
            else if (getHeight() + 100 < MeasureSpec.getSize(heightMeasureSpec))
            {
                virtualKeyboardListener.onVirtualKeyboardHidden();
            }
        }

        // Runs after the check so that getHeight() still holds the previous layout height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVirtualKeyboardListener(VirtualKeyboardListener virtualKeyboardListener)
    {
        this.virtualKeyboardListener = virtualKeyboardListener;
    }

    public interface VirtualKeyboardListener
    {

        void onVirtualKeyboardShown();

        void onVirtualKeyboardHidden();
    }
}

/*
 * Shows a paged introduction whose page count, two, drives the ViewPager adapter, the PageView
 * dots and the button label. onRetrieveDisplayObjects inflates the layout and finds the views, and
 * onFulfillDisplayObjects wires the adapter and page listener to them, so it must run afterwards.
 * Each page change stores the position in the inherited pageIndex field and calls update. When the
 * intent carries hideButton, the button is hidden and the title bar shows a back action instead;
 * otherwise the button leaves through finishAndResumeWorkflow.
 */
package com.lanvevo.meijia.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.common.view.PageView;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;

public class TeaserActivity extends AbstractTeaserActivity implements View.OnClickListener, FamilySocialApplication.AnalyticsReporter, ActivityController.EscapeToRedirector
{

    /**
     * Intent extra key; true hides the button and shows the back action and title.
     */
    static final String HIDE_BUTTON = "hideButton";

    private Button next;

    private ViewPager viewPager;

    private PageView pageView;

    @Override
    protected int getScreensCount()
    {
        return 2;
    }

    /**
     * Uses the pageIndex field rather than position for the label, so callers set pageIndex first.
     * With two screens, index 0 gives 0 < 1 and shows Teaser_skip, while index 1 shows
     * Teaser_next.
     */
    @Override
    protected void update(int position)
    {
        pageView.setSelection(position);
        next.setText(pageIndex < getScreensCount() - 1 ? R.string.Teaser_skip : R.string.Teaser_next);
    }

    @Override
    public String getTag()
    {
        return "Teaser";
    }

    public void onClick(View view)
    {
        if (view == next)
        {
            finishAndResumeWorkflow();
        }
    }

    @Override
    public void onRetrieveDisplayObjects()
    {
        setContentView(R.layout.teaser);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageView = (PageView) findViewById(R.id.pageView);
        // One dot per screen, drawn with the dot drawable and sized by the dotEdge dimension.
        pageView.setPagesCount(getScreensCount(), R.drawable.fw_teaser_dot, getResources().getDimensionPixelSize(R.dimen.dotEdge));
        next = (Button) findViewById(R.id.next);

        if (getIntent().getBooleanExtra(HIDE_BUTTON, false))
        {
            next.setVisibility(View.GONE);
            // When the attributes are null, the button is still hidden but no back action or title
            // is set.
            if (getAggregate().getAttributes() != null)
            {
                getAggregate().getAttributes().setShowBack(R.drawable.fw_titlebar_back, new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
                getAggregate().getAttributes().setTitle(getString(R.string.Settings_help));
            }
        }
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
    {
    }

    @Override
    public void onFulfillDisplayObjects()
    {
        viewPager.setAdapter(new PagerAdapter()
        {

            // Removes the page view that instantiateItem returned as this position's key.
            public void destroyItem(View collection, int position, Object view)
            {
                ((ViewPager) collection).removeView((View) view);
            }

            public void finishUpdate(View view)
            {
            }

            public int getCount()
            {
                return getScreensCount();
            }

            // Layout ids are computed from position: position 0 inflates teaser_0 and position 1
            // inflates teaser_1. A new page needs its layout at the next consecutive id.
            public Object instantiateItem(View collection, int position)
            {
                // the page layouts follow teaser_0's id consecutively
                final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.teaser_0 + position, null);
                ((ViewPager) collection).addView(view, 0);
                return view;
            }

            public boolean isViewFromObject(View view, Object object)
            {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            public void restoreState(Parcelable object, ClassLoader classLoader)
            {
            }

            public Parcelable saveState()
            {
                // No adapter state is saved, so restoreState has nothing to read.
                return null;
            }

            public void startUpdate(View view)
            {
            }

        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int pageIndex)
            {
                TeaserActivity.this.pageIndex = pageIndex;
                TeaserActivity.this.update(pageIndex);
            }

            public void onPageScrollStateChanged(int state)
            {
            }

        });

        next.setOnClickListener(this);
        // This first call sets the dots and the label for the starting pageIndex before any swipe.
        update(pageIndex);
    }

    @Override
    public void onSynchronizeDisplayObjects()
    {
    }

}

/*
 * Base activity for the family setup screens. onCreate picks the theme from
 * family_setup_hasTitleBar, lays out family_setup with an optional title bar whose back button
 * calls goToPreviousMode, stores the FamilySocialApplication and watches conRoot's layout to size
 * conMain. Subclasses move through steps with goToPreviousMode and goToNextMode, read launch
 * extras with parseIntentParam, get step fragments from the lazy getters and call initLoginInfo
 * once an account result arrives. The class also tracks destroyed and paused state and offers
 * toast helpers.
 */
package com.lanvevo.meijia.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.Destroyable;
import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.family.setup.AccountInfoFragment;
import com.lanvevo.meijia.activity.family.setup.JialuAccountBindFragment;
import com.lanvevo.meijia.activity.family.setup.ProfileSetupFragment;
import com.lanvevo.meijia.activity.family.setup.ValidationCodeFragment;
import com.lanvevo.meijia.common.view.OnBackPressed;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.SocialAccount;

/**
 * The activity implemented with Fragment
 */
public class LanvevoFragmentActivity extends FragmentActivity implements Destroyable
{
	protected static final String TAG = LanvevoFragmentActivity.class.getSimpleName();
	
	private boolean mDestroyed;

	private boolean mPaused;
	
	protected TitleBarAttributes mTitleBar;
	protected View mConChooseRole;
	protected View mConRoot;
	protected View mConMain;
	protected View mBindJialuAccountInfo;
	protected View mConAccountInfo;
	protected View mConProfileSetup;
	protected View mConValidationCode;

	public boolean hasJialuAccount;
	
	protected FamilySocialApplication app;
	protected ProfileSetupFragment mProfileSetupFragment;
	protected ChooseRoleFragment mChooseRoleFragment;
	protected AccountInfoFragment mAccountInfoFragment;
	protected JialuAccountBindFragment mJialuAccountBindFragment;
	protected ValidationCodeFragment mValidationCodeFragment;
	
	/**
	 * Keeps the largest conRoot height seen and applies it as conMain's minimum height, which only
	 * grows. For example, heights of 800 then 500, as when a keyboard shrinks the window, leave
	 * the minimum at 800.
	 */
	protected final ViewTreeObserver.OnGlobalLayoutListener mOnRootGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		private int mConMainMinHeight;
		
		public void onGlobalLayout()
		{
			final int conMainHeight = mConRoot.getHeight();
			if (mConMainMinHeight < conMainHeight)
			{
				mConMainMinHeight = conMainHeight;
				mConMain.setMinimumHeight(mConMainMinHeight);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate. The title bar must be initialized before
		// setContentView and installed after it, so these steps cannot be reordered.
		final boolean hasSupportActionBar = getResources().getBoolean(R.bool.family_setup_hasTitleBar);

		if (!hasSupportActionBar)
		{
			// Without the custom title bar, use a theme with no title bar
			setTheme(R.style.Theme_FamilyWall_NoTitleBar);
		}
		
		super.onCreate(savedInstanceState);

		// We initialize the title bar
		final TitleBar titleBar = new TitleBar();
		if (hasSupportActionBar)
		{
			titleBar.initTitleBar(this);
		}
		setContentView(R.layout.family_setup);
		if (hasSupportActionBar)
		{
			mTitleBar = titleBar.installTitleBar(this);
			mTitleBar.setTitle(getString(R.string.family_setup_title_welcome));
			// 重写home button back事件
			mTitleBar.setOnBackPressedListener(mOnBackPressedListener );
		}
		
		// Subclasses such as InterceptFragmentActivity rely on app being set once super.onCreate
		// returns.
		app = (FamilySocialApplication)getApplication();
		
		mConRoot = findViewById(R.id.conRoot);
		mConMain = findViewById(R.id.conMain);
		// The listener is added only when conRoot is not GONE, so a layout that hides it never
		// adjusts conMain.
		if (mConRoot.getVisibility() != View.GONE)
		{
			mConRoot.getViewTreeObserver().addOnGlobalLayoutListener(mOnRootGlobalLayoutListener);
		}
	}
	
	/**
	 * Field initializers run at construction, before onCreate, so this listener is already set
	 * when onCreate hands it to the title bar.
	 */
	private final OnBackPressed mOnBackPressedListener = new OnBackPressed()
	{
		@Override
		public void onBackPressed()
		{
			goToPreviousMode();
		}
	};

	/**
	 * Needs a result with non-null family and user. Stores the family, token, login id and user id
	 * in the application and saves the login id as the signin record. It then registers the user
	 * id as the push alias and starts LanvevoMainActivity as the root of a new, cleared task.
	 */
	protected void initLoginInfo(FamilyCreateResult retCreateResult) {
		FamilyInfo finfo = retCreateResult.getFamily();
		app.setCurFamily(finfo.id, finfo.name, finfo.picPath, finfo.createTime, finfo.marriedDate);
		app.setUserToken(retCreateResult.getToken());
		app.setUserAccount(retCreateResult.getUser().loginId);
		app.setUserId(retCreateResult.getUser().id);
		app.setSigninRecord(retCreateResult.getUser().loginId);
		
		JPushInterface.setAliasAndTags(getApplicationContext(), retCreateResult.getUser().id, null);
		
		Intent homeIntent = new Intent(this, LanvevoMainActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}
	
	public boolean socialAuth;
	public String familyName;
	public String avatarUrl;
	public String avatarLocalPath;
	public String nickName;
	public SocialAccount socialAccount;
	
	/**
	 * Missing extras leave socialAuth false and the string fields and socialAccount null.
	 */
	protected void parseIntentParam() {
		Intent intent = getIntent();
		socialAuth = intent.getBooleanExtra("socialAuth", false);
		familyName = intent.getStringExtra("familyName");
		avatarUrl = intent.getStringExtra("avatarUrl");
		nickName = intent.getStringExtra("nickName");
		socialAccount = (SocialAccount) intent.getSerializableExtra("sa");
	}
	
	/**
	 * Empty hooks for subclasses; goToPreviousMode also runs when the title bar's back button is
	 * pressed.
	 */
	public void goToPreviousMode() {

	}
	
	public void goToNextMode() {

	}
	
	/**
	 * @return Init the user info fragment
	 */
	protected AccountInfoFragment getAccountInfoFragment()
	{
		// Checks the cached field first, then a fragment already in conAccountInfo, for instance
		// one the FragmentManager restored after recreation. Only when both are missing does it
		// create and add a new one, so repeated calls add no second copy. commit() only schedules
		// the add, so the returned fragment may not have its views yet.
		if (mAccountInfoFragment == null)
		{
			mAccountInfoFragment = (AccountInfoFragment) getSupportFragmentManager().findFragmentById(R.id.conAccountInfo);
			if (mAccountInfoFragment == null)
			{
				mAccountInfoFragment = AccountInfoFragment.newInstance();
				
				final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.conAccountInfo, mAccountInfoFragment);
				fragmentTransaction.commit();
			}
		}
		return mAccountInfoFragment;
	}
	
	/**
	 * @return Init the jialu account bind fragment
	 */
	protected JialuAccountBindFragment getJialuAccountBindFragment() {
		// Same lookup order as getAccountInfoFragment, for the conBindJialuAccountInfo container.
		if (mJialuAccountBindFragment == null)
		{
			mJialuAccountBindFragment = (JialuAccountBindFragment) getSupportFragmentManager().findFragmentById(R.id.conBindJialuAccountInfo);
			if (mJialuAccountBindFragment == null)
			{
				mJialuAccountBindFragment = JialuAccountBindFragment.newInstance();
				
				final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.conBindJialuAccountInfo, mJialuAccountBindFragment);
				fragmentTransaction.commit();
			}
		}
		return mJialuAccountBindFragment;
	}
	
	/**
	 * @return Init the validation code fragment
	 */
	protected ValidationCodeFragment getValidationCodeFragment() {
		// Same reuse rule as getAccountInfoFragment, for the validation code container.
		if (mValidationCodeFragment == null)
		{
			mValidationCodeFragment = (ValidationCodeFragment) getSupportFragmentManager().findFragmentById(R.id.conValidationCode);
			if (mValidationCodeFragment == null)
			{
				mValidationCodeFragment = ValidationCodeFragment.newInstance();
				
				final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.conValidationCode, mValidationCodeFragment);
				fragmentTransaction.commit();
			}
		}
		return mValidationCodeFragment;
	}
	
	/**
	 * @return The default shared preferences of the application
	 */
	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	@SuppressLint("Override")
	public boolean isDestroyed()
	{
		return mDestroyed;
	}
	
	/**
	 * Indicates if the activity is currently on pause.
	 * 
	 * @return {@code true} if the activity is currently on pause, {@code false} otherwise
	 */
	public boolean isPaused()
	{
		return mPaused;
	}
	
	/**
	 * Displays a long duration {@link Toast Toast}.
	 */
	protected void longToast(int text)
	{
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_LONG);
	}
	
	/**
	 * Displays a long duration {@link Toast Toast}.
	 */
	protected void longToast(String text)
	{
		ToastHelper.get().toast(this, text, Toast.LENGTH_LONG);
	}
	
	@Override
	protected void onDestroy()
	{
		// Set before super.onDestroy, so isDestroyed already reads true during the platform's
		// teardown.
		mDestroyed = true;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// mPaused turns true before super.onPause and false only after super.onResume finishes, so
		// it reads true for the whole paused span.
		mPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mPaused = false;
	}
	
	/**
	 * Displays a short duration {@link Toast Toast}.
	 */
	protected void shortToast(int text)
	{
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_SHORT);
	}
	
	/**
	 * Displays a short duration {@link Toast Toast}.
	 */
	protected void shortToast(String text)
	{
		ToastHelper.get().toast(this, text, Toast.LENGTH_SHORT);
	}

	
}

/*
 * Shows a lock screen over a protected app and checks either a six-digit PIN or a drawn pattern
 * against the values stored in ShareUtils, reporting each outcome through
 * OnActionAppsLockListener. The constructor inflates the layout and calls initView, which binds
 * every child view, registers this class as the click and pattern listener, and then runs initAds
 * and initData. The host calls setData each time the screen is shown; it clears both entries and
 * re-reads background, lock type and key images, so settings changed elsewhere take effect. Digit
 * taps flow through onClick to addKey, and finished patterns flow through onPatternDetected to
 * checkPattern.
 */
package com.rendanix.unlps.widgets.appslock;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nineoldandroids.animation.Animator;
import com.rendanix.unlps.R;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.logs.AppsLockLog;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;
import com.rendanix.unlps.widgets.pattern.PatternUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import java.util.ArrayList;
import java.util.List;

public class AppsLockView extends RelativeLayout implements View.OnClickListener, PatternView.OnPatternListener {
	private Context context;
	private ShareUtils shareUtils;

	private RelativeLayout mLayoutMain;
	private LinearLayout mLayoutIconApp;
	private ImageView mImageViewAppIcon;
	private LinearLayout mLayoutPinLock;
	private LinearLayout mLayoutDisplayKeyCode;
	private ImageView mImageViewDisplayKeypad_1;
	private ImageView mImageViewDisplayKeypad_2;
	private ImageView mImageViewDisplayKeypad_3;
	private ImageView mImageViewDisplayKeypad_4;
	private ImageView mImageViewDisplayKeypad_5;
	private ImageView mImageViewDisplayKeypad_6;

	private ImageView mImageViewKeypad_0;
	private ImageView mImageViewKeypad_1;
	private ImageView mImageViewKeypad_2;
	private ImageView mImageViewKeypad_3;
	private ImageView mImageViewKeypad_4;
	private ImageView mImageViewKeypad_5;
	private ImageView mImageViewKeypad_6;
	private ImageView mImageViewKeypad_7;
	private ImageView mImageViewKeypad_8;
	private ImageView mImageViewKeypad_9;

	private ImageView mImageView_Bg_Keypad_0;
	private ImageView mImageView_Bg_Keypad_1;
	private ImageView mImageView_Bg_Keypad_2;
	private ImageView mImageView_Bg_Keypad_3;
	private ImageView mImageView_Bg_Keypad_4;
	private ImageView mImageView_Bg_Keypad_5;
	private ImageView mImageView_Bg_Keypad_6;
	private ImageView mImageView_Bg_Keypad_7;
	private ImageView mImageView_Bg_Keypad_8;
	private ImageView mImageView_Bg_Keypad_9;

	private ImageView mImageViewForgetPasscode;
	private ImageView mImageViewBackspace;

	private LinearLayout mLayoutNumber_0;
	private LinearLayout mLayoutNumber_1;
	private LinearLayout mLayoutNumber_2;
	private LinearLayout mLayoutNumber_3;
	private LinearLayout mLayoutNumber_4;
	private LinearLayout mLayoutNumber_5;
	private LinearLayout mLayoutNumber_6;
	private LinearLayout mLayoutNumber_7;
	private LinearLayout mLayoutNumber_8;
	private LinearLayout mLayoutNumber_9;

	private LinearLayout mLayoutPatternLock;
	private PatternView mPatternView;

	private LinearLayout mLayoutAds;
	private AdView adView;

	/**
	 * Resized by initData to 9 slots in pattern mode, one per grid cell, or 10 slots in PIN mode,
	 * one per digit. A null slot means no custom key image, and getListBitmapNotNull reads
	 * whichever array is current.
	 */
	private Bitmap[] arrBitmapKeypad = new Bitmap[10]; // mảng chứa bitmap cho các nút keypad

	/**
	 * Holds the SHA-1 string of the most recently checked pattern of at least 4 cells; it is only
	 * compared, never shown.
	 */
	private String currentPatternCode = "";
	/**
	 * Digits typed so far, between 0 and 6 characters long; showDisplayPincode turns its length
	 * into the number of filled dots.
	 */
	private String currentPincode = "";

	/**
	 * Must run after inflation, since it looks up layout_ads. The banner is added to that
	 * container once here, and later loads reuse the same AdView.
	 */
	private void initAds() {
		MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
		mLayoutAds = findViewById(R.id.layout_ads);
		adView = new AdView(getContext());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// The container is hidden when loading fails or the ad is closed, and shown on load, open
		// or leaving the app, so an empty banner takes no space.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				mLayoutAds.setVisibility(GONE);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				mLayoutAds.setVisibility(GONE);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				mLayoutAds.setVisibility(VISIBLE);
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				mLayoutAds.setVisibility(VISIBLE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mLayoutAds.setVisibility(VISIBLE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("123").build();
		mLayoutAds.addView(adView);
		adView.loadAd(adRequest);
	}

	/**
	 * Depends on adView created by initAds, so it only works once initView has run.
	 */
	private void refreshAds() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("123").build();
		adView.loadAd(adRequest);
	}

	/**
	 * initView, and with it initAds and initData, runs only when the inflater service is
	 * available; otherwise the view fields stay null.
	 */
	public AppsLockView(Context context) {
		super(context);
		this.context = context;
		shareUtils = new ShareUtils(this.context);
		LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			layoutInflater.inflate(R.layout.layout_apps_lock, this);
			initView();
		}
	}

	/**
	 * The handlers below call this listener without a null check, so it should be set before the
	 * view can receive taps, patterns or key events.
	 */
	private OnActionAppsLockListener onActionAppsLockListener;

	public void setOnActionAppsLockListener(OnActionAppsLockListener onActionAppsLockListener) {
		this.onActionAppsLockListener = onActionAppsLockListener;
	}

	/**
	 * onCorrect follows a matching PIN or pattern, onIncorrect a mismatch or a pattern shorter
	 * than 4 cells, onForgotPassword the forget button, and onBackPressed the back key.
	 */
	public interface OnActionAppsLockListener {
		void onBackPressed();

		void onCorrect();

		void onIncorrect();

		void onForgotPassword();
	}

	/**
	 * Binding has to finish before the last two calls, because initAds and initData both read the
	 * fields assigned here.
	 */
	private void initView() {
		mLayoutMain = findViewById(R.id.layout_main);
		mLayoutIconApp = findViewById(R.id.layout_icon_app);
		mImageViewAppIcon = findViewById(R.id.icon_app);

		mLayoutPinLock = findViewById(R.id.layout_pin_lock);
		mLayoutDisplayKeyCode = findViewById(R.id.layout_display_keycode);
		mImageViewDisplayKeypad_1 = findViewById(R.id.img_keypad_display_1);
		mImageViewDisplayKeypad_2 = findViewById(R.id.img_keypad_display_2);
		mImageViewDisplayKeypad_3 = findViewById(R.id.img_keypad_display_3);
		mImageViewDisplayKeypad_4 = findViewById(R.id.img_keypad_display_4);
		mImageViewDisplayKeypad_5 = findViewById(R.id.img_keypad_display_5);
		mImageViewDisplayKeypad_6 = findViewById(R.id.img_keypad_display_6);

		mImageViewKeypad_0 = findViewById(R.id.img_keypad_0);
		mImageViewKeypad_1 = findViewById(R.id.img_keypad_1);
		mImageViewKeypad_2 = findViewById(R.id.img_keypad_2);
		mImageViewKeypad_3 = findViewById(R.id.img_keypad_3);
		mImageViewKeypad_4 = findViewById(R.id.img_keypad_4);
		mImageViewKeypad_5 = findViewById(R.id.img_keypad_5);
		mImageViewKeypad_6 = findViewById(R.id.img_keypad_6);
		mImageViewKeypad_7 = findViewById(R.id.img_keypad_7);
		mImageViewKeypad_8 = findViewById(R.id.img_keypad_8);
		mImageViewKeypad_9 = findViewById(R.id.img_keypad_9);

		// All digit keys share this class as listener; onClick tells them apart by object
		// identity.
		mImageViewKeypad_0.setOnClickListener(this);
		mImageViewKeypad_1.setOnClickListener(this);
		mImageViewKeypad_2.setOnClickListener(this);
		mImageViewKeypad_3.setOnClickListener(this);
		mImageViewKeypad_4.setOnClickListener(this);
		mImageViewKeypad_5.setOnClickListener(this);
		mImageViewKeypad_6.setOnClickListener(this);
		mImageViewKeypad_7.setOnClickListener(this);
		mImageViewKeypad_8.setOnClickListener(this);
		mImageViewKeypad_9.setOnClickListener(this);

		mImageView_Bg_Keypad_0 = findViewById(R.id.img_bg_keypad_0);
		mImageView_Bg_Keypad_1 = findViewById(R.id.img_bg_keypad_1);
		mImageView_Bg_Keypad_2 = findViewById(R.id.img_bg_keypad_2);
		mImageView_Bg_Keypad_3 = findViewById(R.id.img_bg_keypad_3);
		mImageView_Bg_Keypad_4 = findViewById(R.id.img_bg_keypad_4);
		mImageView_Bg_Keypad_5 = findViewById(R.id.img_bg_keypad_5);
		mImageView_Bg_Keypad_6 = findViewById(R.id.img_bg_keypad_6);
		mImageView_Bg_Keypad_7 = findViewById(R.id.img_bg_keypad_7);
		mImageView_Bg_Keypad_8 = findViewById(R.id.img_bg_keypad_8);
		mImageView_Bg_Keypad_9 = findViewById(R.id.img_bg_keypad_9);

		mImageViewBackspace = findViewById(R.id.img_backspace);
		mImageViewBackspace.setOnClickListener(this);

		mLayoutNumber_0 = findViewById(R.id.layout_number0);
		mLayoutNumber_1 = findViewById(R.id.layout_number1);
		mLayoutNumber_2 = findViewById(R.id.layout_number2);
		mLayoutNumber_3 = findViewById(R.id.layout_number3);
		mLayoutNumber_4 = findViewById(R.id.layout_number4);
		mLayoutNumber_5 = findViewById(R.id.layout_number5);
		mLayoutNumber_6 = findViewById(R.id.layout_number6);
		mLayoutNumber_7 = findViewById(R.id.layout_number7);
		mLayoutNumber_8 = findViewById(R.id.layout_number8);
		mLayoutNumber_9 = findViewById(R.id.layout_number9);

		mLayoutPatternLock = findViewById(R.id.layout_pattern_lock);
		mPatternView = findViewById(R.id.pattern_view);
		mPatternView.setOnPatternListener(this);

		mImageViewForgetPasscode = findViewById(R.id.forget_password);
		mImageViewForgetPasscode.setOnClickListener(this);

		initAds();
		initData();
	}

	/**
	 * Clearing both entries first means a half-typed PIN or old pattern hash from the previous
	 * showing never carries over.
	 */
	public void setData(Drawable icon) {
		currentPatternCode = "";
		currentPincode = "";
		showDisplayPincode();
		// Re-running initData reloads background, lock type and key images, so changes made in
		// settings since the last showing are picked up.
		initData();
		// A null icon keeps whatever icon was shown before rather than clearing it.
		if (icon != null) {
			mImageViewAppIcon.setImageDrawable(icon);
		}
		refreshAds();
		// Stealth mode is only updated in pattern mode; in PIN mode the pattern view is hidden
		// anyway.
		if (shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
			if (!shareUtils.isVisiblePattern()) {
				mPatternView.setInStealthMode(true);
			} else {
				mPatternView.setInStealthMode(false);
			}
		}
	}

	/**
	 * The background is chosen in this order: a stored custom image path, then preset index 0
	 * meaning the system wallpaper, then the preset resource Config.arrBackground at the stored
	 * index.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void initData() {
		if (Tools.stringIsNull(shareUtils.getPathBackground())) {
			if (shareUtils.getIndexBackground() == 0) {
				Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
				mLayoutMain.setBackground(wallpaperDrawable);
			} else {
				mLayoutMain.setBackgroundResource(Config.arrBackground[shareUtils.getIndexBackground()]);
			}
		} else {
			// If the stored path no longer decodes to a bitmap, the settings are reset to no path
			// and index 0, so this call and every later one fall straight through to the
			// wallpaper.
			Bitmap bmBg = Tools.getBitmapFromPath(shareUtils.getPathBackground());
			if (bmBg != null) {
				mLayoutMain.setBackground(new BitmapDrawable(bmBg));
			} else {
				shareUtils.setPathBackground(null);
				shareUtils.setIndexBackground(0);
				Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
				mLayoutMain.setBackground(wallpaperDrawable);
			}

		}
		// Only one of the two lock layouts is visible at a time, chosen by the stored lock type.
		if (shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
			mLayoutPatternLock.setVisibility(VISIBLE);
			mLayoutPinLock.setVisibility(GONE);
			mPatternView.clearPattern();
			// Pattern slot i takes the key image stored for key i + 1, so cells use images 1 to 9
			// and the image stored for key 0 is not read in this mode.
			arrBitmapKeypad = new Bitmap[9];
			for (int i = 0; i < arrBitmapKeypad.length; i++) {
				// duyệt từng phím trong keypad
				String pathKey = shareUtils.getPathKeyImage(i + 1);
				if (pathKey != null) {
					// lấy vào path key image
					Bitmap bmKey = Tools.getBitmapFromPath(pathKey);
					if (bmKey != null) {
						// kiểm tra bmkey người dùng có set nếu có
						Bitmap bmCover = Tools.createMaskedIcon(Tools.convertBitmapToDrawable(context, bmKey), context,
								R.drawable.circle_mask);
						// khởi tạo một bm cover chất liêu hình tròn
						bmCover = Tools.getResizedBitmap(bmCover, mPatternView.getCellHeight(),
								mPatternView.getCellWidth());
						// Each custom image is masked to a circle, resized to the pattern cell
						// size, then combined with a resized plain white circle of the same size.
						Bitmap bmNormal = BitmapFactory.decodeResource(getResources(),
								R.drawable.circle_button_keypad_normal_white);
						bmNormal = Tools.getResizedBitmap(bmNormal, mPatternView.getCellHeight(),
								mPatternView.getCellWidth());
						arrBitmapKeypad[i] = Tools.combineImagesNormal(bmCover, bmNormal);
					}
				}
			}

			// lấy danh sách các bm có không null
			ArrayList<Bitmap> listBitmap = getListBitmapNotNull();
			// Slots without their own image are filled from the ones that have one. For example,
			// if only keys 2 and 5 have images, slots 1 and 4 are set and the other seven slots
			// each get one of those two bitmaps, picked by Instances.random over indices 0 to size
			// minus 1.
			if (listBitmap.size() != 0) {
				// nếu list bm có giá trị
				for (int i = 0; i < arrBitmapKeypad.length; i++) {
					if (arrBitmapKeypad[i] == null) {
						// với những bm null thì gán bm ngẫu nhiên
						arrBitmapKeypad[i] = listBitmap.get(Instances.random(0, listBitmap.size() - 1));
					}
				}
				// The same array is passed as both the current and the default cell images.
				mPatternView.setBitmapCircle(arrBitmapKeypad);
				mPatternView.setBitmapCircleDefault(arrBitmapKeypad);
			} else {
				// With no custom images at all, every cell gets the same plain white circle
				// resized to the cell size.
				for (int i = 0; i < arrBitmapKeypad.length; i++) {
					arrBitmapKeypad[i] = Tools.drawableToBitmap(context.getResources().getDrawable(R.drawable.circle_button_keypad_white));
					arrBitmapKeypad[i] = Tools.getResizedBitmap(arrBitmapKeypad[i], mPatternView.getCellHeight(),
							mPatternView.getCellWidth());
				}
				mPatternView.setBitmapCircle(arrBitmapKeypad);
				mPatternView.setBitmapCircleDefault(arrBitmapKeypad);
			}

		} else {
			mLayoutPatternLock.setVisibility(GONE);
			mLayoutPinLock.setVisibility(VISIBLE);
			showDisplayPincode();
			// PIN slots are indexed by digit, so slot i takes the image stored for key i, 0 to 9.
			// Unlike the pattern branch, these masked icons are not resized here.
			arrBitmapKeypad = new Bitmap[10];
			for (int i = 0; i < arrBitmapKeypad.length; i++) {
				// duyệt từng phím trong keypad
				String pathKey = shareUtils.getPathKeyImage(i);
				if (pathKey != null) {
					// lấy vào path key image
					Bitmap bmKey = Tools.getBitmapFromPath(pathKey);
					if (bmKey != null) {
						arrBitmapKeypad[i] = Tools.createMaskedIcon(Tools.convertBitmapToDrawable(context, bmKey),
								context, R.drawable.circle_mask);
					}
				}
			}

			// Every key background is reset to transparent first, so images set by an earlier call
			// do not stay once custom images are removed.
			ColorDrawable cDrawable = new ColorDrawable();
			cDrawable.setColor(Color.TRANSPARENT);
			mImageView_Bg_Keypad_0.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_1.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_2.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_3.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_4.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_5.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_6.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_7.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_8.setImageDrawable(cDrawable);
			mImageView_Bg_Keypad_9.setImageDrawable(cDrawable);

			// Built after the loop above, so it holds only the PIN key images found in this call.
			ArrayList<Bitmap> listBitmap = getListBitmapNotNull();
			if (listBitmap.size() != 0) {
				// Digit labels are hidden only when at least one custom image exists; each key
				// then shows its own image or a randomly chosen one from the list, and the random
				// choices can differ on each setData.
				hideNumber();
				// nếu list bm có giá trị
				if (arrBitmapKeypad[0] != null) {
					mImageView_Bg_Keypad_0.setImageBitmap(arrBitmapKeypad[0]);
				} else {
					mImageView_Bg_Keypad_0
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[1] != null) {
					mImageView_Bg_Keypad_1.setImageBitmap(arrBitmapKeypad[1]);
				} else {
					mImageView_Bg_Keypad_1
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[2] != null) {
					mImageView_Bg_Keypad_2.setImageBitmap(arrBitmapKeypad[2]);
				} else {
					mImageView_Bg_Keypad_2
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[3] != null) {
					mImageView_Bg_Keypad_3.setImageBitmap(arrBitmapKeypad[3]);
				} else {
					mImageView_Bg_Keypad_3
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[4] != null) {
					mImageView_Bg_Keypad_4.setImageBitmap(arrBitmapKeypad[4]);
				} else {
					mImageView_Bg_Keypad_4
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[5] != null) {
					mImageView_Bg_Keypad_5.setImageBitmap(arrBitmapKeypad[5]);
				} else {
					mImageView_Bg_Keypad_5
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[6] != null) {
					mImageView_Bg_Keypad_6.setImageBitmap(arrBitmapKeypad[6]);
				} else {
					mImageView_Bg_Keypad_6
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[7] != null) {
					mImageView_Bg_Keypad_7.setImageBitmap(arrBitmapKeypad[7]);
				} else {
					mImageView_Bg_Keypad_7
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[8] != null) {
					mImageView_Bg_Keypad_8.setImageBitmap(arrBitmapKeypad[8]);
				} else {
					mImageView_Bg_Keypad_8
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
				if (arrBitmapKeypad[9] != null) {
					mImageView_Bg_Keypad_9.setImageBitmap(arrBitmapKeypad[9]);
				} else {
					mImageView_Bg_Keypad_9
							.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
				}
			} else {
				// With no custom images, the digit labels are shown and the backgrounds stay
				// transparent.
				showNumber();
			}
		}
	}

	private void hideNumber() {
		mLayoutNumber_0.setVisibility(GONE);
		mLayoutNumber_1.setVisibility(GONE);
		mLayoutNumber_2.setVisibility(GONE);
		mLayoutNumber_3.setVisibility(GONE);
		mLayoutNumber_4.setVisibility(GONE);
		mLayoutNumber_5.setVisibility(GONE);
		mLayoutNumber_6.setVisibility(GONE);
		mLayoutNumber_7.setVisibility(GONE);
		mLayoutNumber_8.setVisibility(GONE);
		mLayoutNumber_9.setVisibility(GONE);
	}

	private void showNumber() {
		mLayoutNumber_0.setVisibility(VISIBLE);
		mLayoutNumber_1.setVisibility(VISIBLE);
		mLayoutNumber_2.setVisibility(VISIBLE);
		mLayoutNumber_3.setVisibility(VISIBLE);
		mLayoutNumber_4.setVisibility(VISIBLE);
		mLayoutNumber_5.setVisibility(VISIBLE);
		mLayoutNumber_6.setVisibility(VISIBLE);
		mLayoutNumber_7.setVisibility(VISIBLE);
		mLayoutNumber_8.setVisibility(VISIBLE);
		mLayoutNumber_9.setVisibility(VISIBLE);

	}

	/**
	 * Collects the non-null slots of the current arrBitmapKeypad in slot order; the result is
	 * empty when no key has an image, and callers use that emptiness to choose between custom and
	 * default keys.
	 */
	private ArrayList<Bitmap> getListBitmapNotNull() {
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		for (int i = 0; i < arrBitmapKeypad.length; i++) {
			if (arrBitmapKeypad[i] != null) {
				list.add(arrBitmapKeypad[i]);
			}
		}
		return list;
	}

	private void addKey(int num) {
		// The entry is capped at 6 digits, so further presses on a full entry do nothing.
		if (currentPincode.length() < 6) {
			// A new digit goes on the right end, and the dots are redrawn before the check, so the
			// sixth dot is filled even when the PIN turns out wrong.
			currentPincode += String.valueOf(num);
		} else {
			return;
		}
		showDisplayPincode();
		// The check runs only at exactly 6 digits. The entry is emptied when the shake ends, not
		// here, so for about 500 ms it stays full. A key press in that window returns above.
		if (currentPincode.length() == 6) {
			// Example: with stored PIN 123456, tapping 1, 2, 3, 4, 5, 6 reaches length 6 on the
			// last tap and calls onCorrect; tapping 1, 2, 3, 4, 5, 7 instead starts both shakes
			// and calls onIncorrect at once, before the entry is emptied.
			if (currentPincode.equals(shareUtils.getPasscodePin())) {
				onActionAppsLockListener.onCorrect();
			} else {
				animationReset();
				animationIcon();
				onActionAppsLockListener.onIncorrect();
			}
		}
	}

	/**
	 * On an empty entry nothing is removed and the dots are just redrawn as all empty.
	 */
	private void backspace() {
		if (currentPincode.length() > 0) {
			currentPincode = currentPincode.substring(0, currentPincode.length() - 1);
		}
		showDisplayPincode();
	}

	/**
	 * Fills the first n dots for an entry of length n; addKey's cap keeps the length at 6 or
	 * below, so the default case does not change any dot.
	 */
	private void showDisplayPincode() {
		switch (currentPincode.length()) {
		case 0:
			mImageViewDisplayKeypad_1.setSelected(false);
			mImageViewDisplayKeypad_2.setSelected(false);
			mImageViewDisplayKeypad_3.setSelected(false);
			mImageViewDisplayKeypad_4.setSelected(false);
			mImageViewDisplayKeypad_5.setSelected(false);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 1:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(false);
			mImageViewDisplayKeypad_3.setSelected(false);
			mImageViewDisplayKeypad_4.setSelected(false);
			mImageViewDisplayKeypad_5.setSelected(false);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 2:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(true);
			mImageViewDisplayKeypad_3.setSelected(false);
			mImageViewDisplayKeypad_4.setSelected(false);
			mImageViewDisplayKeypad_5.setSelected(false);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 3:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(true);
			mImageViewDisplayKeypad_3.setSelected(true);
			mImageViewDisplayKeypad_4.setSelected(false);
			mImageViewDisplayKeypad_5.setSelected(false);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 4:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(true);
			mImageViewDisplayKeypad_3.setSelected(true);
			mImageViewDisplayKeypad_4.setSelected(true);
			mImageViewDisplayKeypad_5.setSelected(false);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 5:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(true);
			mImageViewDisplayKeypad_3.setSelected(true);
			mImageViewDisplayKeypad_4.setSelected(true);
			mImageViewDisplayKeypad_5.setSelected(true);
			mImageViewDisplayKeypad_6.setSelected(false);
			break;
		case 6:
			mImageViewDisplayKeypad_1.setSelected(true);
			mImageViewDisplayKeypad_2.setSelected(true);
			mImageViewDisplayKeypad_3.setSelected(true);
			mImageViewDisplayKeypad_4.setSelected(true);
			mImageViewDisplayKeypad_5.setSelected(true);
			mImageViewDisplayKeypad_6.setSelected(true);
			break;
		default:
			break;
		}

	}

	/**
	 * Shakes the dot row for 500 ms with an ease-in-out curve.
	 */
	private void animationReset() {
		YoYo.with(Techniques.Shake).duration(500).interpolate(new AccelerateDecelerateInterpolator())
				.withListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					// The wrong PIN is cleared only here, once the shake has finished.
					@Override
					public void onAnimationEnd(Animator animation) {
						currentPincode = "";
						showDisplayPincode();
					}

					// A cancelled shake clears the entry the same way, so the entry is still
					// emptied if the animation is interrupted.
					@Override
					public void onAnimationCancel(Animator animation) {
						currentPincode = "";
						showDisplayPincode();
					}
				}).playOn(mLayoutDisplayKeyCode);
	}

	/**
	 * Shakes the app icon for 500 ms as visual feedback only; nothing changes when it ends.
	 */
	private void animationIcon() {
		YoYo.with(Techniques.Shake).duration(500).interpolate(new AccelerateDecelerateInterpolator())
				.withListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				}).playOn(mImageViewAppIcon);
	}

	/**
	 * Keys are matched by reference against the bound views; a click from any other view falls
	 * through with no effect.
	 */
	@Override
	public void onClick(View v) {
		if (v == mImageViewKeypad_0) {
			addKey(0);
		} else if (v == mImageViewKeypad_1) {
			addKey(1);
		} else if (v == mImageViewKeypad_2) {
			addKey(2);
		} else if (v == mImageViewKeypad_3) {
			addKey(3);
		} else if (v == mImageViewKeypad_4) {
			addKey(4);
		} else if (v == mImageViewKeypad_5) {
			addKey(5);
		} else if (v == mImageViewKeypad_6) {
			addKey(6);
		} else if (v == mImageViewKeypad_7) {
			addKey(7);
		} else if (v == mImageViewKeypad_8) {
			addKey(8);
		} else if (v == mImageViewKeypad_9) {
			addKey(9);
		} else if (v == mImageViewForgetPasscode) {
			onActionAppsLockListener.onForgotPassword();
		} else if (v == mImageViewBackspace) {
			backspace();
		}

	}

	@Override
	public void onPatternStart() {
	}

	/**
	 * Cancels any pending delayed clear and sets the display back to Correct, so a new drawing is
	 * not shown in the wrong-attempt style.
	 */
	@Override
	public void onPatternCleared() {
		removeClearPatternRunnable();
		mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
	}

	@Override
	public void onPatternCellAdded(List<PatternView.Cell> pattern) {
	}

	/**
	 * Each finished pattern goes straight to checkPattern.
	 */
	@Override
	public void onPatternDetected(List<PatternView.Cell> pattern) {
		checkPattern(pattern);
	}

	/**
	 * Kept as one instance so removeCallbacks can find and cancel an earlier post of it.
	 */
	private Runnable mRunnableCleanPattern = new Runnable() {

		@Override
		public void run() {
			mPatternView.clearPattern();
		}
	};

	private void removeClearPatternRunnable() {
		mPatternView.removeCallbacks(mRunnableCleanPattern);
	}

	/**
	 * Removing before posting means repeated wrong patterns restart the 1000 ms delay instead of
	 * queueing several clears.
	 */
	private void postClearPatternRunnable() {
		removeClearPatternRunnable();
		mPatternView.postDelayed(mRunnableCleanPattern, 1000L);
	}

	public void checkPattern(List<PatternView.Cell> pattern) {
		// Patterns of fewer than 4 cells are rejected without hashing. They fail the same way as a
		// wrong pattern: red display, cleared after 1 s, icon shake, onIncorrect.
		if (pattern.size() < 4) {
			mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			postClearPatternRunnable();
			animationIcon();
			onActionAppsLockListener.onIncorrect();
		} else {
			// The drawn cells are hashed with PatternUtils.patternToSha1String and compared as
			// text with the stored pattern value.
			currentPatternCode = PatternUtils.patternToSha1String(pattern);
			// On a match the pattern stays drawn and no clear is scheduled.
			if (currentPatternCode.equals(shareUtils.getPasscodePattern())) {
				onActionAppsLockListener.onCorrect();
			} else {
				mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
				postClearPatternRunnable();
				animationIcon();
				onActionAppsLockListener.onIncorrect();
			}
		}
	}

	/**
	 * A back key press is reported to the listener on ACTION_DOWN and then still passed to the
	 * superclass, whose return value decides whether the event counts as handled.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppsLockLog.d("onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onActionAppsLockListener.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

}

/*
 * Main menu screen that prepares the app on launch and routes button taps to the other screens. On
 * creation it loads the operator catalog, gets the default shared preferences, and writes a
 * default user, reader and target only for keys that are not stored yet. Each public handler takes
 * the tapped View and either finishes this screen or starts another activity through navigateTo.
 * The class also has two helpers: one scales an ImageView's bitmap to fit a square box, and one
 * converts dp values to pixels.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltara.catalog.products.tae.Operators;

public class MainActivity extends Activity {

	private final static String TAG = MainActivity.class.getSimpleName();

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "== onCreate() ==");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu);

		// The order matters: setControls assigns prefs, and setDefaultPreferences reads it, so
		// swapping the last two calls would throw a NullPointerException.
		initCatalog();
		setControls();
		settingUpControls();
	}

	private void initCatalog() {
		Log.d(TAG, "== initCatalog() ==");
		Operators.loadOperators(this);
	}

	private void setControls() {
		Log.d(TAG, "== setControls() ==");

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	private void settingUpControls() {
		Log.d(TAG, "== settingUpControls() ==");

		setDefaultPreferences();		
	}

	/**
	 * Only keys that are absent get a default, so values saved later on the settings screen
	 * survive the next launch; a stored empty string also counts as present and is kept.
	 */
	private void setDefaultPreferences() {
		Log.d(TAG, "== setDefaultPreferences() ==");

		if(!prefs.contains(AppPreferences.PREFS_USER)) {
			// commit writes synchronously on the calling thread, and each key is committed on its
			// own.
			prefs.edit().putString(AppPreferences.PREFS_USER, AppPreferences.PREFS_DEF_VALUE_USER).commit();
		}

		if(!prefs.contains(AppPreferences.PREFS_READER)) {
			prefs.edit().putString(AppPreferences.PREFS_READER, AppPreferences.PREFS_DEF_VALUE_READER).commit();
		}

		if(!prefs.contains(AppPreferences.PREFS_TARGET)) {
			prefs.edit().putString(AppPreferences.PREFS_TARGET, AppPreferences.PREFS_DEF_VALUE_TARGET).commit();
		}
	}

	public void otherActions(View v) {
		Log.d(TAG, "== otherActions() ==");

		navigateTo(Others.class);
	}

	public void sale(View v) {
		Log.d(TAG, "== sale() ==");

		navigateTo(Sale.class);
	}

	public void cancelation(View v) {
		Log.d(TAG, "== cancelation() ==");
		navigateTo(ReportCancelation.class);
	}

	public void devolution(View v) {
		Log.d(TAG, "== devolution() ==");
		navigateTo(ReportDevolution.class);
	}

	/**
	 * This activity is not finished here, so the started screen returns to this menu when it
	 * closes.
	 */
	private void navigateTo(Class nextActivity) {
		Log.d(TAG, "== navigateTo() ==");
		Log.d(TAG, "   class --> " + nextActivity.getSimpleName());

		Intent intent = new Intent(this, nextActivity);

		startActivity(intent);
	}

	public void exit(View v) {
		Log.d(TAG, "== exit() ==");

		finish();
	}

	public void settings(View v) {
		Log.d(TAG, "== settings() ==");
		navigateTo(Preferences.class);
	}

	public void membership(View v) {
		Log.d(TAG, "== membership() ==");
		navigateTo(Membership.class);
	}

	public void ta(View v) {
		Log.d(TAG, "== ta() ==");
		navigateTo(TiempoAire.class);
	}

	/**
	 * The drawable must be a BitmapDrawable and the layout params must be
	 * LinearLayout.LayoutParams, or a ClassCastException follows; boundBoxInDp is used directly as
	 * pixels, with no dpToPx conversion.
	 */
	private void scaleImage(ImageView view, int boundBoxInDp) {
	    // Get the ImageView and its bitmap
	    Drawable drawing = view.getDrawable();
	    Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

	    // Get current dimensions
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();

	    // Determine how much to scale: the dimension requiring less scaling is
	    // closer to the its side. This way the image always stays inside your
	    // bounding box AND either x/y axis touches it.  
	    float xScale = ((float) boundBoxInDp) / width;
	    float yScale = ((float) boundBoxInDp) / height;
	    // Example: a 200x100 bitmap with a bound of 50 gives xScale 0.25 and yScale 0.5; the
	    // smaller value, 0.25, is chosen, giving 50x25.
	    float scale = (xScale <= yScale) ? xScale : yScale;

	    // Create a matrix for the scaling and add the scaling data
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);

	    // Create a new bitmap and convert it to a format understood by the ImageView 
	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
	    // The sizes are read back from the scaled bitmap because createBitmap rounds them to whole
	    // pixels.
	    width = scaledBitmap.getWidth();
	    height = scaledBitmap.getHeight();

	    // Apply the scaled bitmap
	    view.setImageDrawable(result);

	    // Now change ImageView's dimensions to match the scaled image
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams(); 
	    params.width = width;
	    params.height = height;
	    view.setLayoutParams(params);
	}

	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		// Example: 48 dp at a density of 1.5 gives Math.round(72.0) = 72 px.
		return Math.round((float) dp * density);
	}
	
}

/*
 * Base activity for a screen that saves a bitmap to external storage and hands it to other apps.
 * saveBitmap writes JPEG bytes to a timestamped file, stores that path in imageUri and asks the
 * media scanner to index it. onClick then routes each share button to a method that wraps imageUri
 * as a file URI in an ACTION_SEND intent. Sharing before any save sends whatever imageUri holds,
 * which may be null. The lifecycle overrides forward pause, resume and destroy to the banner
 * created by setupAdBanner.
 */
package jp.co.BriviRia.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ShareActivity extends Activity implements View.OnClickListener{
	private AdView adView;
	private Uri imageUri;
	/**
	 * Private and never reassigned, so banner setup and lifecycle forwarding always run.
	 */
	private boolean adEnabled = true;
	
	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Starts the first activity that can receive the share intent and whose class name contains
	 * the keyword as a substring. If none matches, a toast asks the user to install the app.
	 */
	private void shareToPackage(String packagesKeyword, Uri imageUri ){
		// 共有のIntent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name_to_send));
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+imageUri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
		for (int i = 0, n=resList.size(); i<n;i++){
			final ResolveInfo info = resList.get(i);
			if (info.activityInfo.name.contains(packagesKeyword)) {
				final ActivityInfo activity=info.activityInfo;
				final ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
				intent.setComponent(name);
				startActivity(intent);
				return;
			}
		}
		Toast.makeText(this, getString(R.string.instorllapp), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Targets an exact package and class name. Its only caller, openShareOrMarket, invokes it
	 * after isPackageInstalled succeeds.
	 */
	private void shareToComponent(String packageName, String className){
		// 共有Intentの作成
		final Intent intent = prepareShareIntent(new Intent(Intent.ACTION_SEND));
		intent.setClassName(packageName, className);
		startActivity(intent);
	}

	private void scanMediaFile(String filePath) {
		MediaScannerConnection.scanFile( this, new String[] { filePath },	new String[] { "image/jpeg" }, null);
	}

	private Intent prepareShareIntent(Intent intent){
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name_to_send));
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+imageUri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private boolean isPackageInstalled(String packageName) {
		final PackageManager pm = getPackageManager();
		boolean installed;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (final PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}


	/**
	 * Builds <external storage>/<folder>/<folder>_<timestamp>.png. The timestamp starts with the
	 * year for the Japan locale and with the month abbreviation otherwise. The folder is created
	 * if absent, and the result of mkdir is not checked.
	 */
	private String createImageFilePath() {
		SimpleDateFormat sdf;
		Locale int_locale = Locale.getDefault();
		if (int_locale.equals(Locale.JAPAN)) {
			sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
		}else{
			sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
		}

		final Calendar cl = Calendar.getInstance();
		final String dir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_fold_name);
		final String fname = getString(R.string.app_fold_name) + "_" + sdf.format(cl.getTime()) + ".png";
		final String path = dir + "/" + fname;

		File f = new File(dir);
		if (!f.exists()) {
			f.mkdir();
		}
		return path;
	}

	private void shareToAnyApp(){
		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+imageUri));
		shareIntent.putExtra(Intent.EXTRA_TEXT, "by " + getString(R.string.app_name_to_send) + " "+"(Android App)");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try{
			startActivity(shareIntent);
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.sendError), Toast.LENGTH_LONG).show();	
		}
	}

	/**
	 * Both arguments are string resource ids. The image is shared directly to the named component
	 * when its package is installed; otherwise the store listing for that package opens.
	 */
	protected void openShareOrMarket(int _packageId, int _classNameId){
		Resources res = getResources();
		String packageName = res.getString(_packageId);

		if (isPackageInstalled(packageName)) {
			shareToComponent(packageName, res.getString(_classNameId));
		} else {
			openMarket(packageName);
		}
	}
	
	protected void recycleBitmap(Bitmap bmp){
		try{
			if(bmp!=null && !bmp.isRecycled()) 
				bmp.recycle();
		}catch(Exception e){
		}
	}

	public void openMarket(String packageName) {
		// If no activity handles the market scheme, startActivity throws and the exception is only
		// printed.
		final Uri marketUri = Uri.parse("market://details?id="+packageName);
		final Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(i);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//ad banner=======================================================================
	protected void setupAdBanner(int _adLayoutId){
		// A FrameLayout with the given id must already be in the content view, so call this after
		// setContentView.
		AdSize adSize = AdSize.BANNER;
		FrameLayout adLayout = (FrameLayout)findViewById(_adLayoutId);	
		if(adEnabled){
			adView = new AdView(this);
			adView.setAdUnitId(adUnitId);
			adView.setAdSize(adSize);
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	//ad banner=======================================================================

	
	protected boolean saveBitmap(Bitmap _bitmap) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		final String path = createImageFilePath();

		// imageUri is updated before the write, so after a failed write it still points at the new
		// path.
		imageUri = Uri.parse(path);
		try {
			final FileOutputStream fos = new FileOutputStream(path);
			fos.write(bos.toByteArray());		
			fos.close();
			Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
			scanMediaFile(path);
		} catch (final Exception e) {			
			return false;
		}finally{
			// The caller's bitmap is recycled whether or not the save succeeds, so it must not be
			// used afterwards.
			recycleBitmap(_bitmap);
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	protected float[] computeDisplaySize(){
		float x = 0, y = 0, yFull=0;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The Point-based getSize path is used from Ice Cream Sandwich on; older releases fall
		// back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Point point = new Point();
			disp.getSize(point);
			x = point.x;
			y = point.y - ((int)getResources().getDimension(R.dimen.camera_top) + (int)getResources().getDimension(R.dimen.camera_bottom) + (int)getResources().getDimension(R.dimen.banner_height));
			yFull = point.y;
		} else {
			x = disp.getWidth();
			y = disp.getHeight() - ((int)getResources().getDimension(R.dimen.camera_top) + (int)getResources().getDimension(R.dimen.camera_bottom) + (int)getResources().getDimension(R.dimen.banner_height));
			yFull = disp.getHeight();
		}
		return new float[] {x, y, yFull};
	}
	
	@Override
	public void onClick(View v) {
		// Ids other than the five share buttons are ignored.
		switch (v.getId()) {
		case R.id.save_line:
			shareToPackage("line", imageUri);
			break;
		case R.id.save_twitter:
			shareToPackage("twitter", imageUri);
			break;
		case R.id.save_face:
			shareToPackage("facebook", imageUri);
			break;
		case R.id.save_insta:
			shareToPackage("instagram", imageUri);
			break;
		case R.id.save_more:
			shareToAnyApp();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if(adEnabled &&  adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The banner is paused before the superclass call here, and in onResume it is resumed
		// after the superclass call.
		if(adEnabled &&  adView!=null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adEnabled &&  adView!=null)
			adView.resume();
	}
}

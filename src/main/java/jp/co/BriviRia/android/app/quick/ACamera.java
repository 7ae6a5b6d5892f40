/*
 * Runs a full-screen camera screen with an overlay frame. onCreate finds the back camera, opens it
 * and shows the flash, switch and effect buttons only when the device supports them. onResume
 * builds a CameraPreview into previewLayout and onPause releases the camera, so these two calls
 * must stay paired. Taps go through onClick, which checks switchingCamera and then capturing; the
 * shutter sets capturing until backToPreview clears it. Pinch gestures step the zoom, and the
 * effect and flash choices live in fields that are applied again whenever the camera is reopened.
 */
package jp.co.BriviRia.android.app.quick;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the preview and for every button it wires up, so onClick
 * dispatches on the clicked view.
 */
public class ACamera extends ShareActivity implements View.OnClickListener {
	
	//カメラ
	protected Camera camera;
	private int cameraCount;//カメラの数
	/**
	 * Index passed to Camera.open; it starts at backCameraIndex, switchCamera advances it, and
	 * onResume reopens it.
	 */
	private int cameraIndex;//使用するカメラ
	/**
	 * Holds the last back-facing index found in onCreate, or 0 if no camera faces back;
	 * switchCamera compares against it to set isFrontCamera.
	 */
	private int backCameraIndex;//表カメラ

	//プレビュー
	private RelativeLayout previewLayout;//プレビュー表示用レイアウト
	private CameraPreview cameraPreview;//プレビューエリア
	/**
	 * Set by fitPreview in portrait order, so the width comes from the camera size's height.
	 */
	int previewWidth;
	int previewHeight;
	OverlayView overlayView;//重ねるオーバレイ画像を含むView
	ImageView afterPreviewImage;//撮影後画像表示用ImageView
	Bitmap afterPreviewBitmap;//撮影後画像表示用Bitmap
	
	//ピンチ
	private float pinchDistance;
	
	//センサー関連値
	SensorManager sensorManager;
	int sensorMode;
	/**
	 * While true, onClick handles only the after-capture buttons and pinch zoom is off; the
	 * shutter tap sets it and backToPreview clears it.
	 */
	boolean capturing=false;//撮影中or撮影後であるか
	/**
	 * While true, onClick ignores every click.
	 */
	private boolean switchingCamera=false;//カメラ切り替え中であるか
	boolean afterPreviewShown=false;//撮影後の画像を表示中か
	boolean isFrontCamera=false;//インカメを使う場合はtrue
	
	//設定値
	private boolean flashOn=false;//フラッシュオンであるか
	int overlayIndex=0;//使用する枠の種別
	/**
	 * Position in effName and effIcon; onResume applies it again and switchCamera resets it to 0.
	 */
	private int effectIndex=0;//エフェクトのリスト番号
	
	//傾き取得用
	float[] accelerometerValues=new float[3];//加速度取得用配列
	float[] magneticValues=new float[3];//地磁気取得用配列
	float[] orientationValues=new float[3];//傾き取得用配列
	
	//保存状態
	boolean saved=false;
	
	private boolean trackingEnabled = true;
	
	/**
	 * プレビュー表示しているレイアウトにオーバレイ画像を載せる
	 * @param prevW プレビュー表示エリアの横幅
	 * @param prevH プレビュー表示エリアの高さ
	 * @param overImgInd 使用する枠のインデックス
	 */
	private void addOverlay(int prevW,int prevH,int overImgInd){
		// The overlay is built only once, so later fitPreview calls keep the first overlay and the
		// first size given to it.
		if(overlayView==null){
			overlayView=new OverlayView(this, prevW, prevH,overImgInd);
			int childCount=previewLayout.getChildCount();
			// With two or more children, the last one is removed before the overlay is added as
			// the new last child.
			if(childCount>=2){
				previewLayout.removeViewAt(childCount-1);
			}
			previewLayout.addView(overlayView);
			// The after-capture image gets the preview's size, so the shot lines up with the live
			// view.
			RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams)afterPreviewImage.getLayoutParams();
			
			params.width=previewWidth;
			params.height=previewHeight;
			afterPreviewImage.setLayoutParams(params);
		}
			
		
	}
	
	/**
	 * loadEffects fills effName and effIcon together, so the same index gives an effect string and
	 * its icon.
	 */
	private ArrayList<String> effName=new ArrayList<>();//エフェクトの種別リスト
	private ArrayList<Integer> effIcon=new ArrayList<>();//エフェクトのアイコンリスト
	/**
	 * エフェクトを適用させる
	 * @param camera　カメラオブジェクト
	 * @param effectIndex エフェクトのリスト番号
	 */
	private void applyEffect(Camera camera,int effectIndex){
		// A null camera skips all of this; any exception, such as an index outside an empty
		// effName, is swallowed.
		if(camera!=null){
			try{
				Camera.Parameters cp=camera.getParameters();
				cp.setColorEffect(effName.get(effectIndex));//エフェクトをセット
	
				ImageView imgEff =(ImageView)findViewById(R.id.camera_img_effect);//エフェクトボタンにエフェクトのアイコンをセット
				imgEff.setImageDrawable(this.getResources().getDrawable(effIcon.get(effectIndex)));
				// The icon is set before this write, so it has already changed if setParameters
				// throws.
				camera.setParameters(cp);
				
			}catch(Exception e){}
		}		
		System.gc();//エフェクト適用のタイミングでGC呼び出し
	}
	/**
	 * フラッシュをセットする
	 * @param camera　カメラオブジェクト
	 * @param flashOn フラッシュ設定
	 */
	private void applyFlash(Camera camera,boolean flashOn){
		// A null camera leaves both the flash mode and the icon unchanged.
		if(camera!=null){
			Camera.Parameters p=camera.getParameters();
	
			if(flashOn){
				p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				ImageView imgFlash =(ImageView)findViewById(R.id.camera_img_flash);
				imgFlash.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_flash));
			}else{
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				ImageView imgFlash =(ImageView)findViewById(R.id.camera_img_flash);
				imgFlash.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_noflash));			}
			camera.setParameters(p);
		}
	}
	/**
	 * フラッシュのグレーアウト
	 * @param isGrey グレーアウトさせる場合はtrue
	 */
	private void tintFlashIcon(boolean isGrey){
		// The button is greyed while the front camera is in use; it still gets clicks, but onClick
		// ignores them then.
		if(isGrey){
			ImageView ivFlash =(ImageView)findViewById(R.id.camera_img_flash);
			ivFlash.setColorFilter(getResources().getColor(R.color.black77));
		}else{
			ImageView ivFlash =(ImageView)findViewById(R.id.camera_img_flash);
			ivFlash.clearColorFilter();
		}
	}
	
	/**
	 * フラッシュの有無を確認
	 */
	private boolean hasFlashModes(Camera camera){
		// Becomes true once the count reaches two matching entries; a null mode list throws inside
		// the loop and is caught, which gives false.
		boolean hasFlash=false;
		try{
			List flashMode=camera.getParameters().getSupportedFlashModes();
			int flashCount=0;
	       	for(Object mode : flashMode){
				if(mode.toString().equals("off")||mode=="off"){
					flashCount++;
				}
				if(mode.toString().equals("on")||mode=="on"){
					flashCount++;
				}
				// 両方のオプションがある場合、二つ以上出るはずなのでそこでフラグ立てる。
				if(flashCount>=2){
					hasFlash=true;
				}
	       	}
		}
		catch(Exception e){
			hasFlash =false;
		}
		return hasFlash;
	}
	
    private void sendScreenView(String name){
    	if(trackingEnabled){
			Tracker t = ((AnalyticsSampleApp)getApplication()).getTracker(
					TrackerType.APP_TRACKER);
			// The screen name is the app name, " : ", the class name and the suffix, e.g. "<app> :
			// ACamera open close".
			t.setScreenName(getResources().getString(R.string.app_name_to_send)+" : "+ getClass().getSimpleName() + name);
			t.enableAdvertisingIdCollection(true);
		    t.send(new HitBuilders.AppViewBuilder().build());
    	}
    }

	
	/**
	 * エフェクトを読み込みアイコン表示 true:読み込み成功 false:読み込み失敗
	 * @param camera カメラオブジェクト
	 */
	private boolean loadEffects(Camera camera){
		boolean loaded=false;
		try{
			// Keeps only mono, sepia and none, in the order the camera lists them, so index 0 is
			// whichever of these comes first; a null list throws and is caught, which returns
			// false.
			List effects=camera.getParameters().getSupportedColorEffects();
			for(Object e : effects){							
				String s=e.toString();
				if(s.equals(Camera.Parameters.EFFECT_MONO)){//白黒に対応している場合リストに"mono"とモノクロのアイコンを追加
					effName.add(Camera.Parameters.EFFECT_MONO);
					effIcon.add(R.drawable.btn_eff_mono);
					
				}else if(s.equals(Camera.Parameters.EFFECT_SEPIA)){//セピアに対応している場合リストに"sepia"とセピアのアイコンを追加
					effName.add(Camera.Parameters.EFFECT_SEPIA);
					effIcon.add(R.drawable.btn_eff_sepia);
					
				}else if(s.equals(Camera.Parameters.EFFECT_NONE)){//エフェクト無しの場合リストに"none"とエフェクト無しのアイコンを追加
					effName.add(Camera.Parameters.EFFECT_NONE);
					effIcon.add(R.drawable.btn_eff_none);
				}
			}
			// This is reached even when no effect matched, so callers must also check
			// effName.size().
			loaded=true;
		}catch(Exception e){}
		return loaded;
	}
	
	/**
	 * 表、裏カメラ切り替え
	 */
	private void switchCamera(){
		//カメラを開放
		releaseCamera();

		// releaseCamera releases the current camera and removes its preview before the next
		// Camera.open. The index cycles, e.g. with 2 cameras 0, 1, 0. The switch button is only
		// shown when cameraCount is over 1, so this never divides by zero.
		cameraIndex=(cameraIndex+1)%cameraCount;
		// If the open fails, the dialog shows and camera stays null; the steps below still run,
		// and applyFlash and applyEffect skip a null camera.
		try{
			camera=Camera.open(cameraIndex);//カメラを開く
		}catch(Exception e){
			showCameraError();//使用できない場合エラーダイアログ表示
		}
		if(cameraIndex==backCameraIndex){
			isFrontCamera=false;
		}else{
			isFrontCamera=true;
		}
		
		//フラッシュをクリアし、無効化
		if(flashOn==true){
			flashOn=false;
			applyFlash(camera, flashOn);
		}
		tintFlashIcon(isFrontCamera);
		
		//エフェクトをクリア
		effectIndex=0;
		// Index 0 is the first loaded effect, so the effect button returns to its first entry.
		applyEffect(camera,effectIndex);

		//プレビュー表示をリセット、再描画
		cameraPreview=new CameraPreview(this,camera);
		cameraPreview.setOnClickListener(this);
		previewLayout.addView(cameraPreview,0);
		// Cleared last, so clicks stay blocked for the whole switch.
		switchingCamera=false;
	}
	/**カメラ使用できない場合のエラーダイアログ表示*/
	private void showCameraError(){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(getString(R.string.cameraError));
			alertDlg.setMessage(getString(R.string.cameraErrorMess));
			// The OK button is handled by ReturnToTopListener.
			alertDlg.setPositiveButton(getString(R.string.ok), new ReturnToTopListener(this));
			alertDlg.create();
			alertDlg.show();
	}
	/**
	 * @param size
	 * プレビュー表示をする領域の制御
	 */
	public void fitPreview(Camera.Size size) {
		// Scales the camera's landscape size into a portrait area and gives the result to both the
		// preview and the overlay.
		ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
		
		float scale = computeDisplaySize()[1] / size.width;
		float scaleH = computeDisplaySize()[0] / size.height;
		// The smaller ratio wins, so the preview fits inside the display in both directions.
		if (!(scale < scaleH)) {
			scale = scaleH;
		}

		// E.g. with ratios 0.925 and 1.0, 0.925 is kept, so a 1920x1080 size becomes 1776 tall and
		// 999 wide.
		previewHeight = (int) (size.width * scale);
		previewWidth = (int) (scale * size.height);

		// レイアウトパラメータの幅と高さを決める
		params.width = previewWidth;
		params.height = previewHeight;

		cameraPreview.setLayoutParams(params);
		// Runs after sizing because the overlay is built from the final preview size.
		addOverlay(previewWidth,previewHeight,overlayIndex);
	}
	/**撮影後画像を閉じてプレビューに戻る*/
	public void backToPreview(){
		System.gc();
		// takePicture stops the preview, so it is started again here; failures are ignored.
		try{camera.startPreview();}catch(Exception e){}
		capturing=false;
		afterPreviewShown=false;
		findViewById(R.id.camera_for_sns).setVisibility(View.GONE);

		// The ImageView drops the bitmap before it is recycled, so it is not left drawing a
		// recycled bitmap.
		afterPreviewImage.setImageBitmap(null);		
		recycleBitmap(afterPreviewBitmap);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		//撮影中以外にピンチイン・アウト操作でズーム
		if (capturing==false&&afterPreviewShown==false){
			if(camera!=null){
				int actionCode=event.getActionMasked();
				if (event.getPointerCount()==2){
					float x=event.getX(0)-event.getX(1);
					float y=event.getY(0)-event.getY(1);
					float nowDistance=(float)Math.sqrt(x*x+y*y);
	
					switch(actionCode){
					case MotionEvent.ACTION_POINTER_DOWN:
						// The start distance is kept for the whole pinch, so each move event steps
						// zoom by one in the direction of the change since the start.
						pinchDistance=nowDistance;
						break;
					case MotionEvent.ACTION_MOVE:
						if(nowDistance>0&&pinchDistance>0){
							Camera.Parameters params = camera.getParameters();
		
							int zoom = params.getZoom();
							// E.g. a start of 200px and a current 260px raise zoom by one on each
							// move event until getMaxZoom.
							if (nowDistance > pinchDistance){
								// ピンチアウト
								if (zoom < params.getMaxZoom())
									params.setZoom(zoom + 1);
							}else if (nowDistance < pinchDistance){
								//ピンチイン
								if (zoom > 0)
									params.setZoom(zoom - 1);
							}
		
							camera.setParameters(params);
						}
						break;
					}
				}
			}	
		}
		// The event always reaches the normal dispatch, so clicks still work after a pinch.
		return super.dispatchTouchEvent(event);
	}
	
	/**カメラを開放しプレビューを外す*/
	protected void releaseCamera(){
		// Does nothing once released, so onPause, switchCamera and onDestroy can all call it; the
		// preview view is removed only here, together with the camera.
		if(camera!=null){
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera=null;
			previewLayout.removeView(cameraPreview);
			cameraPreview=null;
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		// Clicks are ignored while a camera switch runs.
		if(switchingCamera==false){
			if (capturing==false){//撮影中以外
				if(v==cameraPreview){//プレビュー表示箇所へのタップ
					// A tap on the preview starts autofocus unless the focus mode is fixed;
					// autoFocus failures are ignored.
					if(camera!=null&&!camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)){
						try{
							camera.autoFocus(autoFocusCallback);
						}catch(Exception e){}
					}
					
				}else{					
					switch(viewId){
					case R.id.camera_to_top:
						if(!capturing){
							Intent intent= new Intent(this,ATop.class);
							startActivity(intent);
							finish();
						}
						break;
					case R.id.camera_img_effect:
						int listSize=effName.size();
						effectIndex++;
						// Cycles the index, e.g. with 3 effects, 2 goes back to 0; the listener is
						// only set when effName is non-empty, so listSize is not zero here.
						effectIndex%=listSize;
						applyEffect(camera,effectIndex);
						break;
					case R.id.camera_img_cam:
						// This is set before takePicture so further taps are ignored until
						// backToPreview clears it. It is reset at once when no camera is
						// open.
						capturing=true;
						if(camera!=null){
							camera.takePicture(null, null, pictureCallback);
						}else{
							capturing=false;
						}
						break;
					case R.id.camera_img_flash:
						// The flash toggle does nothing on the front camera.
						if(!isFrontCamera){
							flashOn=!flashOn;
							applyFlash(camera, flashOn);
						}
						break;
					case R.id.camera_img_inout:
						// Set before switchCamera, which clears it at its end.
						switchingCamera=true;
						switchCamera();
						break;
						
					}
				}				
			}
			else{//撮影後
				switch(viewId){
				case R.id.save_back:
					backToPreview();
					break;
				default:
					// All other after-capture buttons go to the ShareActivity handler.
					super.onClick(v);
				}
			}
		}
	}

	/**オートフォーカスしたタイミングのコールバック*/
	private Camera.AutoFocusCallback autoFocusCallback=new AutoFocusListener(this);
	/**写真を撮影したタイミングのコールバック*/
	private Camera.PictureCallback	pictureCallback=new PhotoTakenCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Full screen is requested before the layout is inflated.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acamera);
		
		super.setupAdBanner(R.id.camera_affi_layout);
		
		//プレビュー表示領域のLayout設定
		previewLayout=(RelativeLayout)findViewById(R.id.camera_layout_preview);
		
		//カメラを開く
		try {
			cameraCount=Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo=new Camera.CameraInfo();
	
			// If no camera faces back, backCameraIndex stays 0.
			for(int i=0;i<cameraCount;i++){
				Camera.getCameraInfo(i, cameraInfo);
				if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
					backCameraIndex=i;
				}	
			}
			
			try{
				camera = Camera.open(backCameraIndex);//背面カメラを設定
				cameraIndex=backCameraIndex;
			} catch (Exception e){
		        // An open failure shows the dialog and leaves camera null, which keeps the
		        // optional buttons below hidden.
		        showCameraError();//使用できない場合エラーダイアログ表示
		    }
		} catch (Exception e) {
			// Errors from counting cameras or reading their info return to ATop with a toast.
			releaseCamera();
			// アプリ共通のエラー
			Toast toast = Toast
					.makeText(getBaseContext(), getString(R.string.appErrorMess), Toast.LENGTH_LONG);
			toast.show();
			Intent intent = new Intent(this, ATop.class);
			startActivity(intent);
			finish();
		}
		
		if(camera!=null){			
			//フロントカメラで使用できる状態ならインカメボタン表示設定
			if(cameraCount>1){
				ImageView btnInOut=(ImageView)findViewById(R.id.camera_img_inout);
				btnInOut.setVisibility(View.VISIBLE);
				btnInOut.setOnClickListener(this);
				(findViewById(R.id.camera_v_inout)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_vt_inout)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_txt_inout)).setVisibility(View.VISIBLE);
			}
			//フラッシュボタン表示設定
			if(hasFlashModes(camera)){
				ImageView btnFlash=(ImageView)findViewById(R.id.camera_img_flash);
				btnFlash.setVisibility(View.VISIBLE);
				btnFlash.setOnClickListener(this);
				(findViewById(R.id.camera_v_flash)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_vt_flash)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_txt_flash)).setVisibility(View.VISIBLE);
			}
			//エフェクトを読み込む
			boolean effload=loadEffects(camera);
			// Loading can succeed with no usable effect, so the list size is checked as well.
			if(effload&&effName.size()>0){//エフェクトを使える場合はエフェクトボタン表示設定
				ImageView btnEffect=(ImageView)findViewById(R.id.camera_img_effect);
				btnEffect.setVisibility(View.VISIBLE);
				btnEffect.setOnClickListener(this);
				(findViewById(R.id.camera_v_effect)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_vt_effect)).setVisibility(View.VISIBLE);
				(findViewById(R.id.camera_txt_effect)).setVisibility(View.VISIBLE);
			}
		}

		//センサーマネージャ取得
		try {
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		}catch (Exception e1) {
			capturing = false;
			sensorManager = null;
		}

		//各種UI設定
		//撮影ボタン
		ImageView btnCam=(ImageView)findViewById(R.id.camera_img_cam);
		btnCam.setOnClickListener(this);
		//終了
		ImageView toTop=(ImageView)findViewById(R.id.camera_to_top);
		toTop.setOnClickListener(this);
		
		//撮影後ページの設定
		afterPreviewImage=(ImageView)findViewById(R.id.camera_img_afterPreview);
		ImageView saveBack=(ImageView)findViewById(R.id.save_back);
		saveBack.setOnClickListener(this);
		ImageView s_face=(ImageView)findViewById(R.id.save_face);
		s_face.setOnClickListener(this);
		ImageView s_insta=(ImageView)findViewById(R.id.save_insta);
		s_insta.setOnClickListener(this);
		ImageView s_line=(ImageView)findViewById(R.id.save_line);
		s_line.setOnClickListener(this);
		ImageView s_twit=(ImageView)findViewById(R.id.save_twitter);
		s_twit.setOnClickListener(this);
		ImageView s_more=(ImageView)findViewById(R.id.save_more);
		s_more.setOnClickListener(this);
	
		// The overlay ids go to the radio listener, which maps the chosen frame button to its
		// overlay.
		int[] overlays=BitmapUtils.getViewIdsFromArray(this,getResources(),R.array.overlay_id);

		((RadioGroup)findViewById(R.id.camera_radio_overimg)).setOnCheckedChangeListener(new CameraRadioListener(this,overlays));
	}

	@Override
	protected void onDestroy() {
		releaseCamera();

		if(overlayView!=null){//オーバーレイはインスタンス連続生成しないのでここで開放
			overlayView.release();
		}	
		// The static overlay bitmap is cleared here as well, so it does not outlive this screen.
		OverlayView.overlayBitmap=null;
		overlayView=null;
		System.gc();
		// saved picks which analytics suffix is sent.
		sendScreenView(saved ? " success saved" : " open close");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){//バックボタンが押された場合
			if(afterPreviewShown==true){//撮影後画像が表示されているときプレビューに戻る
				backToPreview();
			}else{
				if(!capturing){
					Intent intent= new Intent(this,ATop.class);
					startActivity(intent);
					finish();
				}
			}
			// Back is always consumed, even while capturing, when it does nothing; other keys
			// return false.
			result=true;
		}
		return result;
	}
	@Override
	protected void onPause() {
		// Pairs with onResume: the camera and the sensor listeners are freed here and set up again
		// there.
		releaseCamera();
		if(sensorManager!=null){
			sensorManager.unregisterListener(sensorListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After onPause the camera is null and is reopened at cameraIndex; on first start onCreate
		// has already opened it, so this block is skipped.
		if(camera==null){
			try{
				camera = Camera.open(cameraIndex);
			}catch (Exception e) {	
				Toast toast = Toast.makeText(getBaseContext(), getString(R.string.cameraErrorMess), Toast.LENGTH_LONG);
				toast.show();
			}
			//エフェクト、フラッシュ適用
			try{
				applyEffect(camera, effectIndex);
				applyFlash(camera, flashOn);
			}catch (Exception e){}
		}
		if(sensorManager!=null){//センサーリスナー設定
			try{
				// The magnetic and accelerometer sensors both report to the same listener.
				sensorManager.registerListener(
				              sensorListener, 
				              sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				              SensorManager.SENSOR_DELAY_UI);
			}catch(Exception e){}
			try{
			sensorManager.registerListener(
			              sensorListener, 
			              sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			              SensorManager.SENSOR_DELAY_UI);
			}catch(Exception e){}
		}
		// A new preview is built on every resume; releaseCamera in onPause removed the previous
		// one.
		cameraPreview=new CameraPreview(this,camera);//プレビュー表示開始
		cameraPreview.setOnClickListener(this);
		previewLayout.addView(cameraPreview,0);
	}

	private SensorEventListener sensorListener=new SensorOrientationListener(this);
}

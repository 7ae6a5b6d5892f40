/*
 * Lets the user edit one image. onCreate takes a URI from a share intent's EXTRA_STREAM or,
 * failing that, opens the gallery picker, and loadImage puts a PhotoEditView for that image into
 * editLayout. Clicks and the back key depend on currentState: in the menu state the tool buttons
 * rotate, snap or save the image and back asks before leaving, while in the edit state the share
 * panel is shown and back or save_back return to the menu. Saving writes the editor's image
 * through saveBitmap, and the result is reported to analytics in onDestroy.
 */
package jp.co.BriviRia.android.app.quick;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AEdit extends ShareActivity {

	private RelativeLayout editLayout;
	PhotoEditView editorView;
	int overlayIndex;
	
	private Bitmap originalBitmap;

	private Uri sharedImageUri;
	/**
	 * currentState holds stateMenu or stateEdit, which onClick and onKeyDown switch on.
	 */
	private final int stateMenu=12;//何も表示していない状態
	private final int stateEdit=13;//保存ボタン表示中の状態
	private int currentState=stateMenu;
	/**
	 * Matches the picker's result in onActivityResult.
	 */
	private final int pickRequestCode=111;
	private final int exitDialogCode=22;
	
	private boolean saveSucceeded=false;
	private boolean trackingEnabled=true;

	//画像の取得
	private void loadImage(Uri imageUri){
		if(imageUri!=null){
			try {
				// The bitmap is decoded only to check that the URI is readable and is recycled at
				// once; the editor is given the URI, not this bitmap.
				Bitmap srcBitmap=MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);

				if(srcBitmap!=null){
					// The first image creates the editor at child index 0; later picks replace the
					// image in the same editor.
					if(editorView!=null){
						editorView.replaceImage(imageUri);
					}else{
						editorView=new PhotoEditView(this,imageUri,overlayIndex);
						editLayout.addView(editorView,0);
					}					
					if(!srcBitmap.isRecycled()){
						srcBitmap.recycle();
					}
				}
			} catch (FileNotFoundException e) {
				// If the URI cannot be read, the error is logged and no editor view is made.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}


	/**
	 * 画面表示をトラッカーに送信
	 * */
    private void sendScreenView(String name){
    	if(trackingEnabled){
			Tracker t = ((AnalyticsSampleApp)getApplication()).getTracker(
					TrackerType.APP_TRACKER);
			t.setScreenName(getResources().getString(R.string.app_name_to_send)+" : "+ getClass().getSimpleName() + name);
			t.enableAdvertisingIdCollection(true);
		    t.send(new HitBuilders.AppViewBuilder().build());
    	}
    }

	/**枠の設定*/
	private void setOverlay(int id){
	}
	/**デバイスから画像の取得*/
	private void pickImage(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){//KitKat未満
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// The picked image comes back through onActivityResult under pickRequestCode.
			startActivityForResult(intent, pickRequestCode);
		}
		else{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, pickRequestCode);
		}
	}	
	/**各種ダイアログ表示*/
	private void showConfirmDialog(int id){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		switch (id){
			// Yes goes through EditToTopListener, while No only closes the dialog.
			case exitDialogCode://戻るボタンを押した場合
				alertDlg.setMessage(this.getString(R.string.really_tfinish));
				alertDlg.setPositiveButton(this.getString(R.string.yes), new EditToTopListener(this));
				alertDlg.setNegativeButton(this.getString(R.string.no), null);
				break;
		}
		//ダイアログボックスを表示
		alertDlg.create();
		alertDlg.show();
	}
	
	/**保存ボタンが押された場合の処理*/
	private void startSave(){
		findViewById(R.id.edit_for_sns).setVisibility(View.VISIBLE);
		currentState=stateEdit;
		// The editor is put in save mode before finishSave reads getSaveImg.
		editorView.setSaveTime(true);
		finishSave();
	}
	private void finishSave(){
		try{
			//ギャラリーに保存をする
			saveSucceeded=saveBitmap(editorView.getSaveImg());
			findViewById(R.id.edit_for_sns).setVisibility(View.VISIBLE);
		}catch(Exception e){
		}
	}
	/**保存ボタンをキャンセルした場合の処理*/
	private void cancelSave(){
		currentState=stateMenu;
		findViewById(R.id.edit_for_sns).setVisibility(View.GONE);
		// Reverses startSave: back to the menu state, the panel hidden and save mode off.
		editorView.setSaveTime(false);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
			case pickRequestCode:
				if(resultCode==RESULT_OK&&data!=null){
					Uri imageUri=data.getData();

					loadImage(imageUri);
				}else if(resultCode==RESULT_CANCELED){
					if(editorView==null){
						Intent intent=new Intent(this,ATop.class);
						startActivity(intent);
						finish();
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		// Each tool has an icon and a text label, and both ids lead to the same action.
		if (currentState!=stateEdit){//保存ボタンを表示していない場合
			switch(viewId){
			case R.id.edit_to_top:
			case R.id.edit_txt_to_top:
				showConfirmDialog(exitDialogCode);
				break;
			case R.id.edit_img_angle:
			case R.id.edit_txt_angle:
				// Until an image is loaded, the tools do nothing.
				if(editorView!=null){
					editorView.rotateImage();
				}
				break;
			case R.id.edit_img_rematrix:
			case R.id.edit_txt_rematrix:
				if(editorView!=null){
					editorView.snapRotation();
				}
				break;
			case R.id.edit_img_save:
			case R.id.edit_txt_save:
				if(editorView!=null){
					currentState=stateEdit;
					startSave();
				}
				break;
			}
		}
		else{//保存ボタンを表示している場合
			switch(viewId){
			case R.id.save_back:
				cancelSave();
			break;
			// These buttons call openShareOrMarket with a pair of string resources for each app.
			case R.id.s_roundphoto:
				openShareOrMarket(R.string.app_p_roundphoto,R.string.app_cn_roundphoto);
				break;
			case R.id.s_photomaker:
				openShareOrMarket(R.string.app_p_photomarker,R.string.app_cn_photomarker);
				break;
            case R.id.s_overlay:
            	openShareOrMarket(R.string.app_p_overlaycamera,R.string.app_cn_overlaycamera);
                break;
            case R.id.s_flash:
            	openShareOrMarket(R.string.app_p_flashselfie,R.string.app_cn_flashselfie);
                break;
            case R.id.s_mirror:
            	openShareOrMarket(R.string.app_p_mirror,R.string.app_cn_mirror);
            	break;
            default:
            // Any other button in the edit state goes to the ShareActivity handler.
            super.onClick(v);
			}		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Full screen is requested before the layout is inflated.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);
		
		super.setupAdBanner(R.id.edit_affi_layout);
		
		editLayout=(RelativeLayout)findViewById(R.id.edit_edit_layout);
		ImageView toTop=(ImageView)findViewById(R.id.edit_to_top);
		toTop.setOnClickListener(this);
		ImageView angle=(ImageView)findViewById(R.id.edit_img_angle);
		angle.setOnClickListener(this);
		ImageView save=(ImageView)findViewById(R.id.edit_img_save);
		save.setOnClickListener(this);
		ImageView rematrix=(ImageView)findViewById(R.id.edit_img_rematrix);
		rematrix.setOnClickListener(this);

		TextView ttoTop=(TextView)findViewById(R.id.edit_txt_to_top);
		ttoTop.setOnClickListener(this);
		TextView tangle=(TextView)findViewById(R.id.edit_txt_angle);
		tangle.setOnClickListener(this);
		TextView tsave=(TextView)findViewById(R.id.edit_txt_save);
		tsave.setOnClickListener(this);
		TextView trematrix=(TextView)findViewById(R.id.edit_txt_rematrix);
		trematrix.setOnClickListener(this);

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
        ImageView s_roundphoto=(ImageView)findViewById(R.id.s_roundphoto);
        s_roundphoto.setOnClickListener(this);
        ImageView s_photomaker=(ImageView)findViewById(R.id.s_photomaker);
        s_photomaker.setOnClickListener(this);
        ImageView s_overlay=(ImageView)findViewById(R.id.s_overlay);
        s_overlay.setOnClickListener(this);
        ImageView s_flash=(ImageView)findViewById(R.id.s_flash);
        s_flash.setOnClickListener(this);
        ImageView s_mirror=(ImageView)findViewById(R.id.s_mirror);
        s_mirror.setOnClickListener(this);

		sharedImageUri=null;//イメージURIをnullに初期化
		try{//共有インテントから画像URIを取得
			// Missing extras or a missing stream throw and leave sharedImageUri null, which opens the
			// picker instead.
			sharedImageUri=Uri.parse((getIntent().getExtras().get(Intent.EXTRA_STREAM).toString()));
		}catch(Exception e){		
			sharedImageUri=null;
		}
		if(sharedImageUri!=null){//共有から起動された場合
			loadImage(sharedImageUri);
		}
		// Also reached when a shared URI was given but loadImage could not read it, so the user
		// picks an image.
		if(editorView==null){//通常起動、または共有画像を読めなかった場合
			pickImage();
		}

		int[] overlays=BitmapUtils.getViewIdsFromArray(this,getResources(),R.array.overlay_id);
		((RadioGroup)findViewById(R.id.edit_radio_overimg)).setOnCheckedChangeListener(new EditRadioListener(this,overlays));

		
		setOverlay(overlayIndex);

		SeekBar seekBar=(SeekBar)findViewById(R.id.edito_seekbar);
		// The seek bar's changes are handled by BrightnessSeekListener.
		seekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
	}

	@Override
	protected void onDestroy() {
		recycleBitmap(originalBitmap);
		if(editorView!=null){
			editorView.release();
		}
		// The static overlay bitmap is cleared as well, so it does not outlive this screen.
		OverlayView.overlayBitmap=null;
		editorView=null;
		System.gc();
		// saveSucceeded picks which analytics suffix is sent.
		sendScreenView(saveSucceeded ? " success saved" : " open close");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			switch (currentState){
			case stateMenu:
				showConfirmDialog(exitDialogCode);
				break;
			case stateEdit:
				cancelSave();
				break;
			}
			// Back is always consumed; other keys return false.
			result=true;
		}
		return result;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

/*
 * Lets the user attach one photo to a node (the "node_id" extra), taken with the camera or picked
 * from the gallery, preview it, and upload it. The camera writes to a timestamped file under
 * localAppPath/uploads, and a gallery pick is turned into a file path through the MediaStore DATA
 * column. Both go through addPhoto, which stores the path in uploadImageFileName, shows a cropped
 * preview and enables the upload button. UploadPhotoTask crops the file to 640x380, encodes it
 * with Util.bitmapToString and posts a JSON FileBean to the server. It reports back through
 * mMsgHandler toasts and the upload log text.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obnevia.yatravel.ScalingUtilities.ScalingLogic;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadNodePhotoActivity extends Activity{
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int RESULT_CAPTURE_IMAGE = 1;//照相机返回码
	private static final int RESULT_SELECT_IMAGE = 2;// 本地相册返回码 
	
	private int nodeId;
	/**
	 * Kept in a field so onPause can reach the running task's progress dialog.
	 */
	UploadPhotoTask asyncTask;
	private Button buttonUpload;
	private ImageView imageViewUpload0;
	private TextView textViewUploadlogs;
	/**
	 * An empty string means no photo is selected; the upload click handler and doInBackground both
	 * check this.
	 */
	private String uploadImageFileName="";
	/**
	 * Recorded before the camera starts, because a capture with EXTRA_OUTPUT hands back no path in
	 * its result intent.
	 */
	private String strCameraImgPath;//保存拍照图片的路径
	Bundle bundle;
	
    /**
     * This Handler is created on the main thread, so messages sent from the upload's background
     * thread show their toast on the UI thread.
     */
    Handler mMsgHandler = new Handler() {  
       @Override  
      public void handleMessage(Message msg) {  
           Toast.makeText(UploadNodePhotoActivity.this,  msg.getData().getString("body"),Toast.LENGTH_SHORT).show();  
         }  
    };  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadnodephoto);	
        
        bundle=this.getIntent().getExtras();
        // getInt returns 0 when "node_id" is absent, and that 0 would be uploaded as the node id.
        this.nodeId=bundle.getInt("node_id");
        
        ImageView imageHome=(ImageView)this.findViewById(R.id.imageView_return);
        OnClickListener clickListener=new OnClickListener() {
			public void onClick(View v) {
				UploadNodePhotoActivity.this.finish();
			}
		};
        imageHome.setOnClickListener(clickListener);
		
        imageViewUpload0=(ImageView)findViewById(R.id.imageView_upload0);
        textViewUploadlogs=(TextView)findViewById(R.id.textView_uploadlogs);
        textViewUploadlogs.setText("");
        
        ImageButton buttonCamera=(ImageButton)findViewById(R.id.imageButton_photo);
        buttonCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent imageCaptureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 拍照程序直接在uploads目录下生成文件
				String fileName="android"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
				strCameraImgPath=YaTravel.localAppPath+"/uploads/"+fileName;
				File out = new File(YaTravel.localAppPath+"/uploads/", fileName);
				Uri uri = Uri.fromFile(out);
				// EXTRA_OUTPUT makes the camera app write the full image straight to this file.
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
				imageCaptureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
				imageCaptureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_USER);
				startActivityForResult(imageCaptureIntent, RESULT_CAPTURE_IMAGE);
			}
		});
        
        //本地相册
        ImageButton buttonSelectImage=(ImageButton)findViewById(R.id.imageButton_selectimage);
        buttonSelectImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, RESULT_SELECT_IMAGE);
			}
		});
        
        // 删除图片
        Button buttonDelImage=(Button)findViewById(R.id.button_delimage);
        buttonDelImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				imageViewUpload0.setImageBitmap(null);
				uploadImageFileName="";
				// Clearing the path and disabling upload together keep the button state in step
				// with uploadImageFileName.
				buttonUpload.setEnabled(false);
			}
		});
        
        //上传
        buttonUpload=(Button)findViewById(R.id.button_uploadnode);
        buttonUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(uploadImageFileName.length()<1){
					Toast.makeText(UploadNodePhotoActivity.this, "请先从手机上选取图片或者进行拍照,然后再上传",Toast.LENGTH_SHORT).show();
				}else{
					asyncTask=new UploadPhotoTask(UploadNodePhotoActivity.this);
					asyncTask.execute();
				}
			}
		});
        // The button stays disabled until addPhoto sets a path.
        buttonUpload.setEnabled(false);
	}
	
	// 处理拍照和相册选图的返回结果
      @Override
      @SuppressWarnings("deprecation")
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
          // 此处的requestCode要与startActivityForResult()中第二个参数一致，resultCode要与RESULT_OK一致
          super.onActivityResult(requestCode, resultCode, data);  
          String picturePath="";
          switch (requestCode) {
          case RESULT_CAPTURE_IMAGE:
              if(resultCode == Activity.RESULT_OK){
                  // A null path means no capture was started from this instance, so there is no
                  // file to preview.
                  if(strCameraImgPath!=null){
                	  addPhoto(strCameraImgPath);
                  }else{
                      Toast toast=Toast.makeText(this, "获取拍照图片失败，请从手机上选取刚才拍摄的图片或者重新拍照", Toast.LENGTH_SHORT);
                      toast.show();
                      buttonUpload.setEnabled(false);
                  }
              }
              break;
          case RESULT_SELECT_IMAGE:
        	  if(resultCode == Activity.RESULT_OK){ 
    	          Uri selectedImage = data.getData();
    	          String[] filePathColumn = {MediaStore.Images.Media.DATA};
    	          // Reads the DATA column for the picked content URI and takes the first row as
    	          // the image's file path.
    	          Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
    	          cursor.moveToFirst();
    	          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    	          picturePath = cursor.getString(columnIndex);
    	          addPhoto(picturePath);
    	          cursor.close();
              }
        	  break;
          default: break;
          }  
      }
      
      @Override
  	protected void onPause() {
  		super.onPause();
  		// Dismissing on pause and then nulling the field lets the task's later null checks skip
  		// the dialog.
  		if(asyncTask != null) {
  			if(asyncTask.mProgressDialog != null) {
  				asyncTask.mProgressDialog.dismiss();
  				asyncTask.mProgressDialog = null;
  			}
  		}
  	}
      
      private void addPhoto(String imagepath){
   	      uploadImageFileName=imagepath;
  		  // The preview is decoded at 640x380 with CROP, the same size the upload task produces.
  		  Bitmap bmp=ScalingUtilities.decodeImageFile(imagepath, 640,380, ScalingLogic.CROP);
  		  imageViewUpload0.setImageBitmap(bmp);
  		  buttonUpload.setEnabled(true);
      }      
      
      private class UploadPhotoTask extends AsyncTask<String, Integer, String> {
  		private Activity mActivity = null;//进度提示框所属的Activity

  		// 进度提示框
  		public  ProgressDialog mProgressDialog = null;

  		public UploadPhotoTask(Activity activity) {
  			mActivity = activity;
  			mProgressDialog = new ProgressDialog(mActivity);
  			mProgressDialog.setMessage("正在上传图片...");
  			// With a cancelable dialog, the back key cancels the task through cancel(true), and
  			// onCancelled then runs instead of onPostExecute.
  			mProgressDialog.setCancelable(true);
  			mProgressDialog.setOnCancelListener(new OnCancelListener() {
  				@Override
  				public void onCancel(DialogInterface dialog) {
  					UploadPhotoTask.this.cancel(true);
  				}
  			});
  		}
  		
  		public void showMessage(String msgbody){
            Message msg = new Message();  
            msg.what = 0;
            Bundle data = new Bundle();//存放数据  
            data.putString("body",msgbody);  
            msg.setData(data);  
            // sendMessage is called from doInBackground's worker thread; mMsgHandler shows the
            // toast on the main thread.
            mMsgHandler.sendMessage(msg);
  		}

  		@Override
  		protected void onPreExecute() {
  			mProgressDialog.show();
  		}

  		@Override
  		protected String doInBackground(String... params) {
  				// 任务是否已取消
  				if(isCancelled()) {
  					return "";
  				}
  				try {
  					if(uploadImageFileName.length()<1){
  						return "";
  					}
  					// Takes the text after the last '/'; "/a/b/c.jpg" gives "c.jpg", and with no
  					// '/' lastIndexOf is -1, so the whole string is kept.
  					String shortImageName=uploadImageFileName.substring(uploadImageFileName.lastIndexOf("/")+1);
  					String newPhotoFile=YaTravel.localAppPath+"/uploads/"+shortImageName;
  					// For a camera photo the source is already in uploads, so the input and output
  					// paths are the same file.
  					Boolean scaleresult=Util.cropSelfBitmapFromFile(uploadImageFileName,newPhotoFile, 640,380);
  					if(!scaleresult){
  						return "";
  					}	
  					// 图片转换成字符串发送到服务器
  					String imagebyte=Util.bitmapToString(newPhotoFile);
  					String serverurlstr=YaTravel.serverBaseUrl+"/appnodes/upload_photo_for_node";
  					Gson gson=new Gson();
  					// The length sent is the length of the encoded string, not of the image file.
  					FileBean fileBean=new FileBean(nodeId,shortImageName,imagebyte,imagebyte.length());
  					String resultStr=Util.postToServer(serverurlstr, gson.toJson(fileBean));
  					// Only these two replies, compared without case, count as failure; any other
  					// reply counts as success and is passed on to onPostExecute.
  					if(resultStr.equalsIgnoreCase("false")||resultStr.equalsIgnoreCase("upload_photo_for_node fail")){
  						showMessage("网络不给力，上传图片失败。");
  						return "";
  					}else{ 
  						return resultStr;  
  					}
  				} catch (Exception e) {
  					// String.valueOf turns a null exception message into "null" before it is
  					// logged.
  					Log.d("com.obnevia.yatravel", String.valueOf(e.getMessage()));
  					showMessage("上传图片失败。");
  				}
  			// Reached only after an exception, for which a failure toast was shown above. "" and
  			// "false" both mean failure to onPostExecute, which shows nothing more for them.
  			return "false";
  		}

  		@Override
  		protected void onProgressUpdate(Integer... progresses) {
  			Log.i("UploadPhotoTask", "onProgressUpdate(Progress... progresses) called");
  		}

  		@Override
  		protected void onPostExecute(String result) {
  			Log.d("com.obnevia.yatravel", "onPostExecute."+result);
  			if(mProgressDialog != null) {
  				mProgressDialog.dismiss();
  				mProgressDialog = null;
  			}
  			// A failed upload keeps the selected photo and its preview, so the user can press
  			// upload again.
  			if(result.equalsIgnoreCase("")||result.equalsIgnoreCase("false")){
  			}else{
  				showMessage("上传照片成功。");
  				// The server's reply is appended to the log, one line per successful upload.
  				String logstr=textViewUploadlogs.getText()+"照片上传成功,"+result+"\r\n";
  				textViewUploadlogs.setText(logstr);
  				uploadImageFileName="";
  				imageViewUpload0.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
  				buttonUpload.setEnabled(false);
  			}
  		}

  		@Override
  		protected void onCancelled() {
  			Log.i("UploadPhotoTask", "onCancelled() called");
  			// onPostExecute does not run after a cancel, so the dialog must be dismissed here.
  			if(mProgressDialog != null) {
  				mProgressDialog.dismiss();
  				mProgressDialog = null;
  			}
  		}
  	}
}

/*
 * Shows the app's download addresses for two platforms in two text views. Tapping either one
 * copies its text to the clipboard through the text-only android.text.ClipboardManager and
 * confirms with a toast. Any exception while copying is caught, and then no toast appears.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ShareActivity extends Activity {
	//定义变量
	public  TextView tvAndroidurl=null;
 	public  TextView tvIphoneurl=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		//绑定返回按钮

		// 返回more 点击事件
		ImageView imageHome = (ImageView) super.findViewById(R.id.imageView_return);	
		View.OnClickListener clickListener=new View.OnClickListener(){
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		};
		// The return icon only closes this screen, and no result is passed back.
		imageHome.setOnClickListener(clickListener);
		
		//复制Android 和ipone地址的代码
		tvAndroidurl=(TextView) this.findViewById(R.id.textView_androidurl);
		tvAndroidurl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				copyAndroidUrl();
			}
		});
		
 		tvIphoneurl=(TextView) this.findViewById(R.id.textView_iphoneurl);
 		tvIphoneurl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				copyIphoneUrl();
			}
		});


	}
	//复制地址到剪贴板
	public void copyAndroidUrl(){
		try{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies whatever text the view shows, so changing the address in the layout changes
			// what is copied.
			clipboard.setText(tvAndroidurl.getText());
			Toast.makeText(this,"《智游天下》安卓版本的下载地址已经复制在剪贴板上。", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}
	public void copyIphoneUrl(){
		try{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Same steps as copyAndroidUrl, applied to the second address view with its own
			// message.
			clipboard.setText(tvIphoneurl.getText());
			Toast.makeText(this, "《智游天下》苹果版本的下载地址已经复制在剪贴板上。", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

}

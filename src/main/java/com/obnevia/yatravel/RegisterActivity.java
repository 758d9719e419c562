/*
 * Collects the sign-up fields, checks them on the device, asks the server whether the email and
 * username are free, then posts the new member as JSON and saves the member the server sends back
 * as the login setting. Each check that fails writes its message to tv_registreturn and stops the
 * click handler. The local empty and length checks are gathered and shown together. Every later
 * check stops at its own single message. The activity finishes only after the member has been
 * stored.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class RegisterActivity extends Activity{
	/**
	 * Error label; cleared on create and at the start of every click, then filled with the
	 * messages of the step that failed.
	 */
	private TextView tv_registreturn = null;
	private EditText editTextEmail = null;
	private EditText editTextUsername = null;
	private EditText editTextPassword = null;
	private EditText editTextPasswordConfim = null;	
	private EditText editTextPhone = null;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);	

		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
				
		};
		imageHome.setOnClickListener(clickListener);
		
		tv_registreturn =(TextView) findViewById(R.id.textView_registreturn);	
		tv_registreturn.setText("");
		editTextEmail =(EditText) findViewById(R.id.editText_email);	
		editTextUsername =(EditText) findViewById(R.id.editText_username);	
		editTextPassword =(EditText) findViewById(R.id.editText_password);	
		editTextPasswordConfim =(EditText) findViewById(R.id.editText_passwordconfim);	
		editTextPhone =(EditText) findViewById(R.id.editText_phone);	

		Button buttonRegist = (Button) findViewById(R.id.button_regist);
		buttonRegist.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View view) {
				// Messages are appended here, so several field errors show at once: a 12-character
				// username plus an empty password gives two lines.
				String errorstr = "";
				
				tv_registreturn.setText(errorstr);
				
				if(editTextEmail.getText().length() < 1) {
					errorstr += "*邮箱地址不能为空\r\n";
				}
				if(editTextUsername.getText().length() < 1) {
					errorstr += "*用户名不能为空\r\n";
				}
				if(editTextUsername.getText().length() > 10) {
					errorstr += "*用户名不能超过10个字符\r\n";
				}
				// Only length limits and emptiness are checked here; whether the two passwords
				// match is checked further down.
				if(editTextPassword.getText().length() > 10) {
					errorstr += "*密码长度不能超过10个字符\r\n";
				}
				if(editTextPassword.getText().length() < 1) {
					errorstr += "*密码不能为空\r\n";
				}	
				if(editTextPasswordConfim.getText().length() < 1) {
					errorstr += "*重复密码不能为空\r\n";
				}			
				// Any collected message stops before the format check, the match check or any
				// server query.
				if(errorstr.length() > 0) {
					tv_registreturn.setText(errorstr);
					return;
				}
				
				String email = editTextEmail.getText().toString();
				if(!Util.isEmail(email)) {
					errorstr = "*邮箱地址格式不正确\r\n";
					tv_registreturn.setText(errorstr);
					return;
				}
				
				String password = editTextPassword.getText().toString();
				String passwordconfim = editTextPasswordConfim.getText().toString();
				// compareTo returns 0 only for identical strings, so any difference, including
				// letter case, is rejected.
				if(password.compareTo(passwordconfim) != 0) {
					errorstr = "*两次输入的密码不一致\r\n";
					tv_registreturn.setText(errorstr);
					return;					
				}

				// The email is URI-encoded into the query. A reply of "false" counts as a failed
				// check and "existed" as already taken; any other reply lets registration go on.
				String isemail = Util.queryFromServer(YaTravel.serverBaseUrl + "/appnodes/isemail_exist?email=" + Uri.encode(email));
				if(isemail.equalsIgnoreCase("false")) {
					errorstr = "*邮箱地址验证失败，请重试\r\n";
					tv_registreturn.setText(errorstr);
					return;					
				}else if(isemail.equalsIgnoreCase("existed")) {
					errorstr = "*您输入的邮箱地址已经存在\r\n";
					tv_registreturn.setText(errorstr);
					return;
				}
				
				String username = editTextUsername.getText().toString();
				// Same reply handling as the email check, run only after the email has passed.
				String isusername = Util.queryFromServer(YaTravel.serverBaseUrl + "/appnodes/isusername_exist?username=" + Uri.encode(username));
				if(isusername.equalsIgnoreCase("false")) {
					errorstr = "*验证用户名失败，请重试\r\n";
					tv_registreturn.setText(errorstr);
					return;					
				}else if(isusername.equalsIgnoreCase("existed")) {
					errorstr = "*您输入的用户名已经存在\r\n";
					tv_registreturn.setText(errorstr);
					return;
				}
				
				// Too short a phone entry falls back to the device's own number
				String phone = "";
				// A device number that is null or empty leaves phone as "", so registration still
				// goes on without a phone.
				if(editTextPhone.getText().toString().length() < 7) {
					TelephonyManager telephonyManager = 
							(TelephonyManager)RegisterActivity.this.getSystemService(Context.TELEPHONY_SERVICE); 
					String nativePhoneNumber = telephonyManager.getLine1Number();
					if(nativePhoneNumber != null && nativePhoneNumber.length() > 0) {
						phone = nativePhoneNumber;
					}
				} else {
					phone = editTextPhone.getText().toString();
				}
				
				String registstr = YaTravel.serverBaseUrl + "/appnodes/regist_member";
				// Only Member fields marked with @Expose are written, and the member is wrapped
				// under the key "member", giving {"member": {...}}.
				Gson gsonuser = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();  
				Member regmember = new Member(username,email,phone,password);
				HashMap<String, Member> memberList = new HashMap<String, Member>();
				memberList.put("member", regmember);

				String result = Util.postToServer(registstr,gsonuser.toJson(memberList));
				// "false" and "regist fail" are the only replies treated as failure; any other
				// reply is parsed below as the new member.
				if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("regist fail")) {
					errorstr = "*网络不给力，注册失败，请重试。\r\n";
					tv_registreturn.setText(errorstr);
					return;					
				}
				
				// Date fields in the reply must follow this pattern, e.g. 2015-03-01T08:30:00, to
				// be parsed.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();  
				Member member = gson.fromJson(result, Member.class); 

				// The member returned by the server is saved as the login setting.
				SharedPreferences settings = RegisterActivity.this.getSharedPreferences("USEINFO", MODE_PRIVATE);
				// The settings live in the private "USEINFO" preferences file.
				YaTravel.writeMemberLoginSetting(settings, member);

				Toast.makeText(RegisterActivity.this, "恭喜您注册成功", Toast.LENGTH_SHORT).show();
				
				RegisterActivity.this.finish();
			}
		});		
		
	}	
}

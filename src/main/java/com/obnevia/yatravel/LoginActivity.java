/*
 * Shows a login form that signs in either an administrator or a member, depending on a checkbox
 * whose starting state comes from the "logintype" intent extra. Pressing login reads the checkbox
 * at that moment and posts the name or email and the password as JSON through Util.postToServer.
 * Any reply other than the two failure strings is parsed with Gson into a User or Member. That
 * object is then stored in the "USEINFO" preferences by the YaTravel writers before the screen
 * closes. Only member login reports RESULT_OK to the caller, and the register and forgot-password
 * links both replace this screen with RegisterActivity.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class LoginActivity extends Activity {

	private EditText editTextLogin = null;
	private EditText editTextPassword = null;
	private CheckBox checkBoxLoginStyle = null;
	
	/**
	 * Set once in onCreate: "admin" in any letter case starts in admin mode, and any other value
	 * starts in member mode.
	 */
	private String loginType="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_login);
	    
	    Bundle extras = getIntent().getExtras();
		// Callers must start this screen with extras holding a "logintype" string, since a missing
		// bundle fails here and a missing key fails at the equalsIgnoreCase check below.
		loginType = extras.getString("logintype");
		
	    ImageView imageHome = (ImageView)findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};		
	    // The return image only closes the screen, with no result set.
	    imageHome.setOnClickListener(clickListener); 
	    
	    Button buttonOpenRegister = (Button)findViewById(R.id.button_openregist);	    
	    buttonOpenRegister.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) { 
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        	    startActivity(intent);
        	    // Closing this screen means Back from registration does not return to the login
        	    // form.
        	    finish();
            }  
        });  
	    
	    editTextLogin = (EditText)findViewById(R.id.editText_login);
	    editTextPassword = (EditText)findViewById(R.id.editText_password);
	    checkBoxLoginStyle = (CheckBox)findViewById(R.id.checkBox_loginAdmin);
	    // The listener only swaps the hint between the admin login-name prompt and the member
	    // email prompt, because the login mode itself is read from the checkbox when login is
	    // pressed.
	    checkBoxLoginStyle.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View view) {  
            	if(checkBoxLoginStyle.isChecked()) {
            		editTextLogin.setHint("请输入登录名");
            	}
            	else {
            		editTextLogin.setHint("请输入登录邮箱");
            	}
            }
            
        }); 
	    
	    Button buttonLogin = (Button)findViewById(R.id.button_login);	    
	    buttonLogin.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) { 
            	// The mode is decided at click time, so toggling the checkbox overrides whatever
            	// the "logintype" extra chose.
            	if(checkBoxLoginStyle.isChecked()) {
            		loginAsAdmin();
            	}
            	else {
            		loginAsMember();
            	}
            }  
        });  
	    
	    TextView tvfogetPassword = (TextView)findViewById(R.id.textView_fogetpassword);
	    tvfogetPassword.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) { 
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        	    startActivity(intent);
        	    finish();
            }  
        });   
	    
	    // 初始化登陆界面
	    
	    if(loginType.equalsIgnoreCase("admin")) {
	    	// Keeps the hint and checkbox in the same pairing that the checkbox listener uses.
	    	editTextLogin.setHint("请输入登录名");
	    	checkBoxLoginStyle.setChecked(true);
	    }
	    else {
	    	editTextLogin.setHint("请输入登录邮箱");
	    	checkBoxLoginStyle.setChecked(false);
	    }
	}

	
	@Override  
    protected void onStart() {  
        super.onStart();  
    }  	
	
	/**
	 * Sends the admin login name and password as JSON to the admin endpoint under the base URL in
	 * YaTravel.serverBaseUrl. A reply of "false" or "login fail", in any letter case, shows a
	 * retry toast and keeps the screen open. Any other reply is taken as User JSON, saved, and the
	 * screen closes without setting a result.
	 */
	public void loginAsAdmin() {
		
	    String loginurl = YaTravel.serverBaseUrl+"/appnodes/login_admin";
	    String loginname = editTextLogin.getText().toString();
	    String password = editTextPassword.getText().toString();
        // The login goes in the request body, so the password never shows in a URL or its logs.
        JsonObject login = new JsonObject();
        login.addProperty("loginname", loginname);
        login.addProperty("password", password);
        String result = Util.postToServer(loginurl, login.toString());
        
        if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("login fail")) {
			Toast.makeText(LoginActivity.this, "网络不给力，登录失败，请重试。", Toast.LENGTH_SHORT).show();	
        }
        else {

            // Date fields in the reply must match this pattern with a literal T and no time zone,
            // or Gson cannot parse them.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            User adminuser = gson.fromJson(result,User.class);
        	
            // "USEINFO" is the private preferences file that both YaTravel login writers update.
            SharedPreferences settings = getSharedPreferences("USEINFO", MODE_PRIVATE);
        	YaTravel.writeAdminLoginSetting(settings, adminuser);
        	
        	finish();
        }
	}
	
	/**
	 * Follows the same flow as loginAsAdmin, but sends the text as "email" to the member endpoint
	 * and parses the reply into a Member.
	 */
	public void loginAsMember() {
		
	    String loginurl = YaTravel.serverBaseUrl+"/appnodes/login_member";
	    String email = editTextLogin.getText().toString();
	    String password = editTextPassword.getText().toString();
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        String result = Util.postToServer(loginurl, login.toString());
        
        if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("login fail")) {
			Toast.makeText(LoginActivity.this, "网络不给力，登录失败，请重试。", Toast.LENGTH_SHORT).show();	
        }
        else {

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            Member member = gson.fromJson(result,Member.class);
        	
            SharedPreferences settings = getSharedPreferences("USEINFO", MODE_PRIVATE);
        	YaTravel.writeMemberLoginSetting(settings, member);
        	
        	// Set before finish so the activity that started this one sees a successful member
        	// login.
        	setResult(RESULT_OK);
        	
        	finish();
        }
	}
	
}

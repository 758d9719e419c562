/*
 * Lets the user write a comment on one node and posts it to the server. onCreate reads the node id
 * from the "id" extra, which Bundle.getInt gives as 0 when absent, and wires the return image and
 * send button. sendComment checks the text, wraps a Comment in a map under the key "comment",
 * serializes it with Gson and posts it through Util.postToServer.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class CommentActivity extends Activity {
	private int nodeId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		ImageView imageHome = (ImageView) findViewById(R.id.imageView_return);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		};
		imageHome.setOnClickListener(clickListener);
		
		Bundle bundle = this.getIntent().getExtras();  
	    nodeId=bundle.getInt("id"); 
	    
	    Button buttonSend = (Button) findViewById(R.id.button_send);
		buttonSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//提交评论信息到服务器
				CommentActivity.this.sendComment();
			}
		});
	}
	
	private void sendComment() {
    	
    	EditText editTextCommentBody = (EditText) findViewById(R.id.editText_commentbody);
    	if(editTextCommentBody.getText().length()<1)
    	{
    		Toast.makeText(CommentActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
    		return;
    	}
		
    	//服务器请求地址
    	String commenturl = YaTravel.serverBaseUrl + "/appnodes/addcomment";
    	
        
        //传递的多个参数
    	Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    	
        // The Gson instance skips fields without @Expose, so only Comment's exposed fields reach
        // the JSON; the map adds the outer key, giving {"comment":{...}}.
        Comment newcomment = new Comment(nodeId , editTextCommentBody.getText().toString(),YaTravel.loginMemberId);
		HashMap<String, Comment> commentList = new HashMap<String, Comment>();
    	commentList.put("comment", newcomment);
    	
		String result = Util.postToServer(commenturl,gson.toJson(commentList));

	    // Only the exact replies "false" or "addcomment fail", in any letter case, count as
	    // failure; any other reply is treated as success and closes the screen.
	    if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("addcomment fail")) {
		  Toast.makeText(CommentActivity.this, "网络不给力，发布评论失败，请重试", Toast.LENGTH_SHORT).show();
	    } else {
	    	Toast.makeText(CommentActivity.this, "恭喜您发布评论成功，等待系统审核通过", Toast.LENGTH_SHORT).show();
	    	CommentActivity.this.finish();
	    }
		 
	}
	
}

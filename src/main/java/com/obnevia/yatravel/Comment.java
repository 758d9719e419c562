/*
 * A plain data holder. The constructor fills only the fields a new comment needs. The other fields
 * stay null, false or zero until a server reply fills them.
 */
package com.obnevia.yatravel;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A comment on a place. The server sends body, member, created_at, answer_content and isaudit;
 * CommentActivity posts only the three @Expose fields.
 */
public class Comment {
	@Expose
	public int node_id;
	@Expose
	public String body;
	@Expose
	public int member_id;

	public Member member;
	public Date created_at;
	public String answer_content;
	public boolean isaudit;

	public Comment(int nodeId, String body, int memberId) {
		this.node_id = nodeId;
		this.body = body;
		this.member_id = memberId;
	}

	public String getBody() {
		return body;
	}
}

/*
 * An immutable message about a dynamic post: every field is set once by the constructor and read
 * only through getters, and there are no setters to change it later.
 */
package com.galvevia.alarmclock.bean;

/**
 * 动态消息（点赞、回复）：发送者、所属动态、内容和时间
 */
public class DynamicMessage {

	private int uid;// 发送者ID
	private int did;// 动态ID
	private String content;
	private String date;
	private String headImage;// 发送者头像
	private String nickname;// 发送者昵称
	private String replayContent;

	/**
	 * The arguments follow the field order; uid and did are both ints, so swapping them still
	 * compiles and produces a wrong message without any error.
	 */
	public DynamicMessage(int uid, int did, String content, String date,
			String headImage, String nickname, String replayContent) {
		this.uid = uid;
		this.did = did;
		this.content = content;
		this.date = date;
		this.headImage = headImage;
		this.nickname = nickname;
		this.replayContent = replayContent;
	}

	public int getUid() {
		return uid;
	}

	public int getDid() {
		return did;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getHeadImage() {
		return headImage;
	}

	public String getNickname() {
		return nickname;
	}

	public String getReplayContent() {
		return replayContent;
	}
}

/*
 * Immutable pair of user id and nickname that can be passed in a Parcel.
 */
package com.galvevia.alarmclock.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户（点赞人、评论人）：用户ID和昵称
 */
public class UserInfo implements Parcelable {

	private int userId;
	private String nickname;

	public UserInfo(int userId, String nickname) {
		this.userId = userId;
		this.nickname = nickname;
	}

	public int getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order, userId then nickname, must match the read order in the Parcel
		// constructor.
		dest.writeInt(this.userId);
		dest.writeString(this.nickname);
	}

	/**
	 * Android finds this through the static name CREATOR when unmarshalling.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	/**
	 * Reads the fields in the same order they are written.
	 */
	protected UserInfo(Parcel in) {
		this.userId = in.readInt();
		this.nickname = in.readString();
	}
}

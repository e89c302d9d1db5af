/*
 * One of the user's alarms, made Parcelable so it can be passed between components. writeToParcel
 * writes all eleven fields in declaration order, and the Parcel constructor reads them back in
 * that same order. Adding, removing or reordering a field therefore means changing both methods
 * together, or every later field is read into the wrong slot.
 */
package com.galvevia.alarmclock.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's alarms as listed by getAlarms. repeatNumber keeps the server's "repeats"
 * ("1,3,5", or "" for a one-off alarm) and repeats the text shown for it ("每天", "仅响一次",
 * "周一,周三"). free and freeStatus come from "free" and "freestatus", sex from "callsex".
 */
public class Clock implements Parcelable {

	private int id;
	private String repeatNumber;
	private String repeats;
	private String waketime;	// "HH:mm"
	private int status;			// 1 开启, 0 关闭
	private int type;
	private int free;			// 金币
	private int freeStatus;
	private int sex;			// 0 女, 1 男, 2 随机
	private int roleId;
	private String remark;

	/**
	 * The no-argument constructor leaves the ints at 0 and the strings null, so the setters must
	 * fill it in before use.
	 */
	public Clock() {
	}

	/**
	 * readString returns null for a string that was written as null, so a null remark or repeats
	 * comes through a parcel unchanged.
	 */
	protected Clock(Parcel in) {
		id = in.readInt();
		repeatNumber = in.readString();
		repeats = in.readString();
		waketime = in.readString();
		status = in.readInt();
		type = in.readInt();
		free = in.readInt();
		freeStatus = in.readInt();
		sex = in.readInt();
		roleId = in.readInt();
		remark = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(repeatNumber);
		dest.writeString(repeats);
		dest.writeString(waketime);
		dest.writeInt(status);
		dest.writeInt(type);
		dest.writeInt(free);
		dest.writeInt(freeStatus);
		dest.writeInt(sex);
		dest.writeInt(roleId);
		dest.writeString(remark);
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Android finds this field by its exact name CREATOR to rebuild a Clock from a parcel;
	 * newArray is used when a typed array of clocks is unparceled.
	 */
	public static final Creator<Clock> CREATOR = new Creator<Clock>() {
		@Override
		public Clock createFromParcel(Parcel in) {
			return new Clock(in);
		}

		@Override
		public Clock[] newArray(int size) {
			return new Clock[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRepeatNumber() {
		return repeatNumber;
	}

	public void setRepeatNumber(String repeatNumber) {
		this.repeatNumber = repeatNumber;
	}

	public String getRepeats() {
		return repeats;
	}

	public void setRepeats(String repeats) {
		this.repeats = repeats;
	}

	public String getWaketime() {
		return waketime;
	}

	public void setWaketime(String waketime) {
		this.waketime = waketime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public int getFreeStatus() {
		return freeStatus;
	}

	public void setFreeStatus(int freeStatus) {
		this.freeStatus = freeStatus;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		// Lists every field, including type and roleId, which have no getters here, so it is the
		// only way to see those two values in a log.
		return "Clock [id=" + id + ", repeatNumber=" + repeatNumber + ", repeats=" + repeats
				+ ", waketime=" + waketime + ", status=" + status + ", type=" + type + ", free="
				+ free + ", freeStatus=" + freeStatus + ", sex=" + sex + ", roleId=" + roleId
				+ ", remark=" + remark + "]";
	}
}

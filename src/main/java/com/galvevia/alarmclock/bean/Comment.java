/*
 * Holds one comment on a post and can be passed between Android components as a Parcelable.
 * Constructors fill different subsets of fields, so anything a constructor skips stays null or
 * zero until a setter runs. writeToParcel and the Parcel constructor must handle fields in exactly
 * the same order, from observerName first to canDelete last. A new field has to go into the same
 * spot in both, or every later value is read from the wrong place.
 */
package com.galvevia.alarmclock.bean;

import android.os.Parcel;
import android.os.Parcelable;

//评论实体类
public class Comment implements Parcelable{

	/**
	 * Kept as an int flag; only the second constructor and setCanDelete set it, otherwise it stays
	 * 0.
	 */
	private int canDelete;  
	private String headImagePath;// 评论人头像
	private String receiverName;// 接受者昵称
	private int commentId;// 评论ID
	private String observerName;// 观察者用户昵称
	private int observerId;// 观察者用户ID
	private String content;// 评论内容
	private String repleTime;// 回复时间
	/**
	 * userA and userB go through writeParcelable, which requires UserInfo to be Parcelable; a null
	 * user is recorded as null and read back as null.
	 */
	private UserInfo userA;
	private UserInfo userB;
	
	
	public Comment(String observerName,int observerId,String headImagePath, String content) {
		super();
		this.observerName = observerName;
		this.observerId = observerId;
		this.headImagePath = headImagePath;
		this.content = content;
	}

	/**
	 * Used when a comment comes with an id and a deletion flag; observerName, observerId and the
	 * other string fields stay null or 0.
	 */
	public Comment(UserInfo userA,UserInfo userB,int commentId,int canDelete,String content) {
		super();
		this.userA=userA;
		this.userB = userB;
		this.commentId=commentId;
		this.canDelete=canDelete;
		this.content = content;
	}
	
	//发表评论
	public Comment(UserInfo userA,UserInfo userB,String content) {
		super();
		this.userA=userA;
		this.userB = userB;
		this.content = content;
	}
	
	/**
	 * Same fields as the three-argument constructor plus commentId; canDelete stays 0.
	 */
	public Comment(UserInfo userA,UserInfo userB,String content,int commentId) {
		super();
		this.userA=userA;
		this.userB = userB;
		this.content = content;
		this.commentId=commentId;
	}

	
	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getHeadImagePath() {
		return headImagePath;
	}

	public void setHeadImagePath(String headImagePath) {
		this.headImagePath = headImagePath;
	}

	public String getObserverName() {
		return observerName;
	}

	public void setObserverName(String observerName) {
		this.observerName = observerName;
	}

	public int getObserverId() {
		return observerId;
	}

	public void setObserverId(int observerId) {
		this.observerId = observerId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRepleTime() {
		return repleTime;
	}

	public void setRepleTime(String repleTime) {
		this.repleTime = repleTime;
	}

	public UserInfo getUserB() {
		return userB;
	}

	public void setUserB(UserInfo userB) {
		this.userB = userB;
	}

	public UserInfo getUserA() {
		return userA;
	}

	public void setUserA(UserInfo userA) {
		this.userA = userA;
	}

	public int getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(int canDelete) {
		this.canDelete = canDelete;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.observerName);
        dest.writeInt(this.observerId);
        dest.writeString(this.repleTime);
        dest.writeString(this.content);
        dest.writeString(this.headImagePath);
        dest.writeString(this.receiverName);
        dest.writeParcelable(this.userA, flags);
        dest.writeParcelable(this.userB, flags);
        dest.writeInt(this.commentId);
        dest.writeInt(this.canDelete);
    }

    /**
     * Android looks up this static field named CREATOR to rebuild a Comment from a Parcel.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    protected Comment(Parcel in) {
        this.observerName = in.readString();
        this.observerId = in.readInt();
        this.repleTime = in.readString();
        this.content = in.readString();
        this.headImagePath = in.readString();
        this.receiverName = in.readString();
        // UserInfo's class loader is passed so readParcelable can find UserInfo.CREATOR.
        this.userA = in.readParcelable(UserInfo.class.getClassLoader());
        this.userB = in.readParcelable(UserInfo.class.getClassLoader());
        this.commentId = in.readInt();
        this.canDelete = in.readInt();
    }

}

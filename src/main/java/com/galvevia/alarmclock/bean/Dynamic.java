/*
 * Represents one feed post with its author, text, image URLs, like state, likers and comments, and
 * is Parcelable together with its nested UserInfo and Comment objects. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, from praised through scaledimages,
 * so the two must change together. Lists are written with writeTypedList and rebuilt with
 * createTypedArrayList, so a list that was null on write comes back null.
 */
package com.galvevia.alarmclock.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Dynamic  implements Parcelable {

    private static final long serialVersionUID = -3674736749395323360L;
    private int uid;//用户ID
    private String nickname;//用户昵称
    private String account;//用户账号
    private int did;// 动态ID
    private String headimage;// 发表动态用户的头像
    private String publishTime;// 发表时间
    private String content;// 发表的内容
    private String scaledimages;// 图片
    private String[] imageUrls;// 图片
    private int status;// 状态
    /**
     * Whether the current user has liked the post; praiseNum is a separate count, and nothing here
     * keeps the two in step.
     */
    private boolean praised;// 本人是否已点赞
    private int praiseNum;// 点赞数
    private List<UserInfo> praiseList;// 点赞列表
    private List<Comment> commentList;// 评论列表
    private List<Bitmap>imageList;
    private Comment comment;

    public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public boolean isPraised() {
        return praised;
    }

    public void setPraised(boolean praised) {
        this.praised = praised;
    }

	/**
	 * Builds a post without likers or comments: praiseList, commentList, comment, account and
	 * scaledimages stay null.
	 */
	public Dynamic(int uid, String nickname, String headimage, String publishTime,
			int did, String[] imageUrls, String content,
			int praiseNum, int status, boolean praised) {
		super();
		this.uid=uid;
	    this.nickname = nickname;
		this.headimage = headimage;
		this.publishTime = publishTime;
		this.did = did;
		this.imageUrls = imageUrls;
		this.content = content;
		this.praiseNum = praiseNum;
		this.status = status;
		this.praised = praised;
	}

	/**
	 * Same as the ten-argument constructor plus the liker and comment lists, which are stored by
	 * reference.
	 */
	public Dynamic(int uid, String nickname, String headimage, String publishTime,
				   int did, String[] imageUrls, String content,
				   int praiseNum, int status, boolean praised,List<UserInfo> praiseList,List<Comment> commentList) {
		super();
		this.uid=uid;
		this.nickname = nickname;
		this.headimage = headimage;
		this.publishTime = publishTime;
		this.did = did;
		this.imageUrls = imageUrls;
		this.content = content;
		this.praiseNum = praiseNum;
		this.status = status;
		this.praised = praised;
		this.praiseList = praiseList;
		this.commentList = commentList;
	}

	/**
	 * No-argument form for code that fills the object through setters; every field starts null, 0
	 * or false.
	 */
	public Dynamic(){
		
	}




    public String getScaledimages() {
		return scaledimages;
	}

	public void setScaledimages(String scaledimages) {
		this.scaledimages = scaledimages;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getHeadimage() {
		return headimage;
	}

	public void setHeadimage(String headimage) {
		this.headimage = headimage;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String[] getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPraiseNum() {
		return praiseNum;
	}

	public void setPraiseNum(int praiseNum) {
		this.praiseNum = praiseNum;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<UserInfo> getPraiseList() {
		return praiseList;
	}

	public void setPraiseList(List<UserInfo> praiseList) {
		this.praiseList = praiseList;
	}

	public List<Comment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<Comment> commentList) {
		this.commentList = commentList;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // praised goes out as a single byte, 1 or 0, and is read back as true for any non-zero
        // byte.
        dest.writeByte(this.praised ? (byte) 1 : (byte) 0);
        dest.writeInt(this.uid);
        dest.writeString(this.nickname);
        dest.writeString(this.account);
        dest.writeString(this.headimage);
        dest.writeString(this.publishTime);
        dest.writeInt(this.did);
        // writeStringArray accepts null, so a post without images comes back with imageUrls null.
        dest.writeStringArray(this.imageUrls);
        dest.writeTypedList(this.imageList);
        dest.writeString(this.content);
        dest.writeInt(this.praiseNum);
        // Each element is written through its own writeToParcel, so UserInfo and Comment must keep
        // their own write and read order matched as well.
        dest.writeTypedList(this.praiseList);
        dest.writeInt(this.status);
        dest.writeTypedList(this.commentList);
        // comment is written whole with writeParcelable and read back with Comment's class loader
        // so Comment.CREATOR can be found.
        dest.writeParcelable(this.comment, flags);
        dest.writeString(this.scaledimages);
    }

    public static final Creator<Dynamic> CREATOR = new Creator<Dynamic>() {
        public Dynamic createFromParcel(Parcel source) {
            return new Dynamic(source);
        }

        public Dynamic[] newArray(int size) {
            return new Dynamic[size];
        }
    };

    /**
     * Each read here must match the type and position of the write above; for example, reading uid
     * before praised would take the flag byte's slot as the id.
     */
    protected Dynamic(Parcel in) {
        this.praised = in.readByte() != 0;
        this.uid = in.readInt();
        this.nickname = in.readString();
        this.account = in.readString();
        this.headimage = in.readString();
        this.publishTime = in.readString();
        this.did = in.readInt();
        this.imageUrls = in.createStringArray();
        this.imageList = in.createTypedArrayList(Bitmap.CREATOR);
        this.content = in.readString();
        this.praiseNum = in.readInt();
        this.praiseList = in.createTypedArrayList(UserInfo.CREATOR);
        this.status = in.readInt();
        this.commentList = in.createTypedArrayList(Comment.CREATOR);
        this.comment = in.readParcelable(Comment.class.getClassLoader());
        this.scaledimages = in.readString();
    }
}

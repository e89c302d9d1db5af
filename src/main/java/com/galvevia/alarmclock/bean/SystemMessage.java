package com.galvevia.alarmclock.bean;

/**
 * 系统信息（/wake/user/getSysMsg）。列表里实际用的是 FriendMessage，这里没有字段被读写。
 */
public class SystemMessage {

}

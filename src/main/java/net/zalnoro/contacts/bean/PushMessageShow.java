/*
 * A PushMessage plus a local ID and a receive time, for display; JPushReceiver passes one to
 * MessageActivity as a Serializable extra.
 */
package net.zalnoro.contacts.bean;

/**
 * 展示消息对象
 */
public class PushMessageShow extends PushMessage {

	public int msgID;

	public String saveDate;// 消息接收时间

	public PushMessageShow() {
	}

	public PushMessageShow(int msgID, int type, String title, String content, String saveDate, String company) {
		this.type = type;
		this.title = title;
		this.content = content;
		this.company = company;
		this.msgID = msgID;
		this.saveDate = saveDate;
	}
}

/*
 * A pushed message parsed from Type, Title, Content and Company. JPushReceiver treats types 2 and
 * 3 as audit notices and all other types as ordinary messages.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 推送过来的信息，如edm信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessage implements Serializable {

	@JsonProperty("Type")
	public int type;//消息类型

	@JsonProperty("Title")
	public String title;

	@JsonProperty("Content")
	public String content;

	@JsonProperty("Company")
	public String company;

}

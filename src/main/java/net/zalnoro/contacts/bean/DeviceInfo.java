/*
 * Holds the phone identifiers and model used at registration, with no Jackson annotations.
 */
package net.zalnoro.contacts.bean;

import java.io.Serializable;

/**
 * 新增注册时使用的手机设备对象
 */
public class DeviceInfo implements Serializable {
	
	public String imsi;//第一卡槽
	
	public String imei;
	
	public String imsi2;//第二卡槽
	
	public String mac;
	
	public String model;
}

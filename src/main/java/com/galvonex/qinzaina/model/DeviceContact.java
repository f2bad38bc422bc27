/*
 * Serializable guardian contact with public fields. custodyFlg holds FLAG_ADMIN, FLAG_GUARD or
 * FLAG_OTHER, and isNodisturb holds FLAG_NODISTURB or FLAG_NODISTURB_NOT. FLAG_ADMIN and
 * FLAG_NODISTURB share the value 1 but belong to different fields.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 设备监护人信息
 */
public class DeviceContact implements Serializable {
    private static final long serialVersionUID = 2998650983078582805L;

    public static final int FLAG_ADMIN = 1;//管理员
    public static final int FLAG_GUARD = 2;//监护人
    public static final int FLAG_OTHER = 3;//其他
    
    public static final int FLAG_NODISTURB = 1;//开启拒绝参与通话
    public static final int FLAG_NODISTURB_NOT = 0;//关闭拒绝参与通话

	public String id;
	public String phone;
	public int familyIndex;
	public String familyName;
	public int isNodisturb;//是否拒绝参与通话
	public int  custodyFlg;//是否是管理员

}

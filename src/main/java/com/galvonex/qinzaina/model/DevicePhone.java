/*
 * Empty serializable type that declares only its serialVersionUID.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 终端电话
 */
public class DevicePhone implements Serializable {

	private static final long serialVersionUID = -6021788513394310241L;

}

/*
 * Serializable record of one time period: begin and end times, active weekdays, open flag and
 * label. Fields are public and set directly, with defaults for new periods.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

public class DeviceClass implements Serializable {
    private static final long serialVersionUID = 5881965769674397907L;
    public static final int CLASS_STATUS_CLOSE = 0;//时段关闭
    public static final int CLASS_STATUS_OPEN = 1;//时段是打开的
    
    /**
     * Defaults are "HH:mm" strings, giving a 07:00 to 16:00 period.
     */
    public static final String  DEFAULT_TIME_BEGIN = "07:00";
    public static final String  DEFAULT_TIME_END = "16:00";
    public static final String  DEFAULT_DAYS = "1,2,3,4,5";//默认星期一到星期五
    
    public String id;//id
    public String timeBegin;//开始时分
    public String timeEnd;//结束时分
    public String nodisturbDays;//起作用的日期
    public int isOpen;//是否打开
    public String name;//时段1 /时段2
    /**
     * Builds the label from the index, e.g. getName(2) gives "时段2".
     */
    public static  String getName(int index){
        return "时段" + index;
    }
}

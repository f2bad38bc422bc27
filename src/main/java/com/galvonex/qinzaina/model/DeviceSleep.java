/*
 * Serializable sleep-mode settings: begin and end times, active weekdays, open flag and label,
 * with defaults.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

public class DeviceSleep  implements Serializable {
    private static final long serialVersionUID = 940048782149077978L;
    public static final int SLEEP_STATUS_CLOSE = 0;//睡眠模式关闭
    public static final int SLEEP_STATUS_OPEN = 1;//时段是打开的
    
    public static final String  DEFAULT_TIME_BEGIN = "20:00";
    /**
     * The default end, 06:00, is earlier than the default begin, 20:00, so the default period runs
     * past midnight.
     */
    public static final String  DEFAULT_TIME_END = "06:00";
    public static final String  DEFAULT_DAYS = "1,2,3,4,5";//默认星期一到星期五
    
    public String sleepTimeBegin;//睡眠模式开始时段
    public String sleepTimeEnd;//睡眠模式结束时段
    public String sleepDays;//起作用的日期
    
    public int isOpen;//是否打开
    public String name;//睡眠模式
    /**
     * Unlike DeviceClass.getName, takes no index and always returns the same label.
     */
    public static  String getName(){
        return "时段";
    }

}

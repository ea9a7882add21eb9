/*
 * Global flag, on by default, that turns log output on or off.
 */
package app.statistics;

/**
 * 打印日志开关
 */
public class LogSwitch {

    public static boolean enabled = true;//是否开启LOG
}

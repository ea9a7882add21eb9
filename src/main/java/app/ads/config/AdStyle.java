package app.ads.config;

/**
 * One subscribe style entry of the remote ad config, as AdConfigParser reads it.
 */
public class AdStyle {
    public int percent;
    public String name;
    public int closeBtnShowTimer;
    public int closeBtnStyle;
    public ChannelConfig channel;
    public boolean backHj;
    public String id;
    public String id2;
    public String id3;
    public String id4;
    public int styleType;
    public int time1;
    public int time2;
    public int funShow;
    public int secondBtnStyle;
    public int secondBtnShowTimer;
    public String cam;
}

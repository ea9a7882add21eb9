/*
 * Singleton in-memory copy of the attribution fields in the "af_use_info" preferences. Fields are
 * loaded once at construction, overwritten and persisted by ConversionListener, and reloaded by
 * the getters while still unknown.
 */
package attribution.user;

import android.content.Context;
import android.content.SharedPreferences;

public class UserTypeStore {
    public static UserTypeStore instance;

    public Context context;

    public String campaign;
    public String mediaSource;
    public UseType useType;
    public ChannelUserType channelUserType;

    /**
     * Missing ints read as -100 and become the unknown constants; missing strings stay null.
     */
    public UserTypeStore(Context appContext) {
        this.context = appContext;
        SharedPreferences prefs = appContext.getSharedPreferences("af_use_info", Context.MODE_MULTI_PROCESS);
        useType = UseType.fromValue(prefs.getInt("UseType", -100));
        channelUserType = ChannelUserType.fromValue(prefs.getInt("ChannelUseType", -100));
        campaign = prefs.getString("Campaign", null);
        mediaSource = prefs.getString("mediaSource", null);
    }

    /**
     * The context of the first call is kept; contexts passed on later calls are ignored.
     */
    public static UserTypeStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserTypeStore(context);
        }
        return instance;
    }

    /**
     * Only a "ChannelUseType" written since the constructor's load can change the result here;
     * otherwise Type_UnknowUser comes back again.
     */
    public ChannelUserType getChannelUserType() {
        if (channelUserType == ChannelUserType.Type_UnknowUser) {
            SharedPreferences prefs = context.getSharedPreferences("af_use_info", Context.MODE_MULTI_PROCESS);
            channelUserType = ChannelUserType.fromValue(prefs.getInt("ChannelUseType", -100));
        }
        return channelUserType;
    }
}

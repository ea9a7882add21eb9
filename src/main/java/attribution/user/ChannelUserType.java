/*
 * Attribution channel types, each with a persisted value and a separate priority;
 * ConversionListener replaces the stored type only with one of strictly higher priority. For
 * example, Type_FBUser is stored as 2 but ranks highest at 6.
 */
package attribution.user;

public enum ChannelUserType {
    Type_UnknowUser(-2, -2),
    Type_OriginUser(-1, -1),
    Type_OriginCapUser(0, 0),
    Type_NonOriginCapUser(7, 1),
    Type_GAUser(1, 2),
    Type_NonAdwordsUser(6, 3),
    Type_AdwordsUser(4, 4),
    Type_NonFBUser(3, 5),
    Type_FBUser(2, 6);

    private int value;
    private int priority;

    ChannelUserType(int value, int priority) {
        this.value = value;
        this.priority = priority;
    }

    /**
     * Unmatched values, such as the -100 default used by preference readers, map to
     * Type_UnknowUser.
     */
    public static ChannelUserType fromValue(int value) {
        for (ChannelUserType type : ChannelUserType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return Type_UnknowUser;
    }

    public int getPriority() {
        return priority;
    }

    public int getValue() {
        return value;
    }
}

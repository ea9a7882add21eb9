/*
 * How an install is used, persisted as the "UseType" int that ConversionListener writes.
 */
package attribution.user;

public enum UseType {
    Type_Unknow(-1),
    Type_Physical(0),
    Type_Quqntity(1),
    Type_BuyingUser(2);

    private int value;

    UseType(int value) {
        this.value = value;
    }

    /**
     * Unmatched values, such as the -100 default, give Type_Unknow, which
     * AttributionTracker.getUseType treats as "reload from preferences".
     */
    public static UseType fromValue(int value) {
        for (UseType type : UseType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return Type_Unknow;
    }

    public int getValue() {
        return value;
    }
}

package attribution.user;

/**
 * Called by ConversionListener, under its lock, after a higher-priority user type has been stored.
 */
public interface UserTypeCallback {
    void onUserTypeChanged();
}

package app.http.monitor;

/***
 * callback interface for network state listeners
 * */
public interface NetworkStateListener {
}

/*
 * Numeric codes for counted events; each value serves as the record row id.
 */
package app.crash.record.count

enum class EventType(val value: Int) {
   //默认
    DEFAULT(1),
    SUBSCRIBE_SUCCESS(2),
    SHOW_ACCOUNT_RETENTION(3),
    SHOW_ACCOUNT_TOAST(4),
    SUBSCRIBE_CLOSE(5),
    RATING_GUIDE(6),
    ;

    val key: Int get() = value
}

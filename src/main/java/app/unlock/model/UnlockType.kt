/*
 * Kinds of unlock; UnlockRouter acts only on Subscribe and FreeUser.
 */
package app.unlock.model

enum class UnlockType(val des: String) {
    Unlock_Subscribe("订阅解锁"),
    Unlock_Praise("好评解锁"),
    Unlock_Ad("广告解锁"),
    Unlock_FreeUser("免费用户解锁")
}

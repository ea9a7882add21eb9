/*
 * Lists the feature scopes an unlock can cover; only one exists.
 */
package app.unlock.model

enum class UnlockFunType(private val des: String) {
    Fun_All("所有功能"),
}

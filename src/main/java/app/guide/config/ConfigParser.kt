package app.guide.config

/**
 * Turns one remote config value (null when it was not fetched) into its model.
 */
interface ConfigParser<T> {
    fun parse(raw: String?): T
}

package app.utils

/**
 * Base of the list helpers, which offer their operations as static members.
 */
internal abstract class ListUtilsBase

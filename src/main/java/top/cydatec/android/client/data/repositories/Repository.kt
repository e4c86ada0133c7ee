package top.cydatec.android.client.data.repositories

/**
 * Base of the app's repositories.
 */
abstract class Repository

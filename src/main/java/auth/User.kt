/*
 * Carries a user's uid, which scopes mutation queries, overlays and index managers.
 */
package auth

class User(@JvmField val uid: String)

/*
 * Holds the persistence object that the overlay migration runs against.
 */
package migration

class OverlayMigration(@JvmField val persistence: Any)

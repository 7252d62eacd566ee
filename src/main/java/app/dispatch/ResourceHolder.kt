/*
 * Holds a Toast reference that may be null.
 */
package app.dispatch

import android.widget.Toast

class ResourceHolder(@JvmField val toast: Toast?)

/*
 * Exposes the user id stored in a Bundle; a missing key gives 0.
 */
package app.session

import android.os.Bundle

class UserArgs(private val args: Bundle) {
    val userId: Long get() = args.getLong("userId")
}

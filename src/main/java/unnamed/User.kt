/*
 * The session user as gson fills it from snake-case answer fields, every field nullable.
 */
package unnamed

class User(
    val username: String? = null,
    val token: String? = null,
    val appKey: String? = null,
    val expire: String? = null,
    val remainingSeconds: Int? = null,
    val registerState: Int? = null,
    val receiveState: Int? = null
)

// The answer of a password change: the new session token.
class Operate(val token: String?)

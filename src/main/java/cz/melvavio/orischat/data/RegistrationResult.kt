/*
 * Result of a registration call, holding a message and two boolean flags.
 */
package cz.melvavio.orischat.data

data class RegistrationResult(
    val message: String,
    val verificationRequired: Boolean,
    val mailSent: Boolean,
)

/*
 * Outcome handed back after a payment: a coarse status, a cancel flag, error text, request id,
 * paid flag and last card digits.
 */
package app.payment.result

data class PaymentResult(
    val status: ResultStatus,
    val isCanceled: Boolean,
    val error: String?,
    val requestId: String?,
    val isPaid: Boolean?,
    val panLast4: String?,
)

enum class ResultStatus { SUCCESS, CANCELLED, ERROR, TIMEOUT }

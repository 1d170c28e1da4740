/*
 * Typed failures for a payment call. Each one carries the server's error code, title and request
 * id beside the message passed to Exception. The classes are sealed, so a when over
 * PaymentException or ApiException can be exhaustive. DeclinedException stands apart from the five
 * ApiException kinds, so callers can catch a decline separately from request and server errors.
 */
package app.payment.error

sealed class PaymentException(
    message: String?,
    val code: Int?,
    val title: String?,
    val requestId: String?,
) : Exception(message) {
    class DeclinedException(message: String?, code: Int?, title: String?, requestId: String?) :
        PaymentException(message, code, title, requestId)

    sealed class ApiException(message: String?, code: Int?, title: String?, requestId: String?) :
        PaymentException(message, code, title, requestId) {
        class BadRequestException(message: String?, code: Int?, title: String?, requestId: String?) :
            ApiException(message, code, title, requestId)

        class NotAllowedException(message: String?, code: Int?, title: String?, requestId: String?) :
            ApiException(message, code, title, requestId)

        class TimeoutException(message: String?, code: Int?, title: String?, requestId: String?) :
            ApiException(message, code, title, requestId)

        class ValidationException(message: String?, code: Int?, title: String?, requestId: String?) :
            ApiException(message, code, title, requestId)

        class ServerException(message: String?, code: Int?, title: String?, requestId: String?) :
            ApiException(message, code, title, requestId)
    }
}

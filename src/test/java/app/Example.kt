/*
 * Runs the mappers once by hand. It builds a created response with a payer, two entries and two
 * methods, then prints its invoice and result status. It then shows a changed copy failing with a
 * PaymentException and reads a user id from a Bundle.
 */
package app

import android.os.Bundle
import app.invoice.toInvoiceOrThrow
import app.invoice.toResultStatus
import app.payment.error.PaymentException
import app.payment.model.*
import app.payment.network.ErrorBody
import app.payment.network.ErrorMeta
import app.payment.network.PaymentResponse
import app.session.UserArgs

fun main() {
    // Error code 0 with status CREATED maps without throwing, as the mapper tests expect.
    val response = PaymentResponse(
        status = PaymentStatus.CREATED,
        orderId = "order-7",
        details = PaymentResponse.Details(PayerDetails(userId = "42", name = "Shop", nickname = "Ann")),
        entries = listOf(InvoiceEntry(1, "Sword", "**99", isReady = true), InvoiceEntry(2, "Shield", "150")),
        methods = listOf(PaymentMethodEntry(PaymentMethodType.CARD), PaymentMethodEntry(PaymentMethodType.SBP)),
        error = ErrorBody(0),
        meta = ErrorMeta("req-7"),
    )
    println("Invoice: ${response.toInvoiceOrThrow("inv-7")}")
    println("Result: ${response.toResultStatus()}")
    try {
        // If this mapping throws, the catch takes any PaymentException subtype and prints its
        // request id from meta.
        response.copy(details = null, error = ErrorBody(5, "Card declined")).toInvoiceOrThrow("inv-8")
    } catch (e: PaymentException) {
        println("Declined: $e, request ${e.requestId}")
    }
    println("User id: ${UserArgs(Bundle().apply { putLong("userId", 42L) }).userId}")
}

/*
 * Payload of a payment request as the network layer sees it. It has a status plus an optional
 * order id, payer, entries, offered methods, a saved method with card number, and an error body
 * whose request id sits in meta.
 */
package app.payment.network

import app.payment.model.InvoiceEntry
import app.payment.model.PayerDetails
import app.payment.model.PaymentMethodDetails
import app.payment.model.PaymentMethodEntry
import app.payment.model.PaymentStatus

data class PaymentResponse(
    val status: PaymentStatus,
    val orderId: String? = null,
    val details: Details? = null,
    val entries: List<InvoiceEntry> = emptyList(),
    val methods: List<PaymentMethodEntry> = emptyList(),
    val data: Data? = null,
    val error: ErrorBody? = null,
    val meta: ErrorMeta? = null,
) {
    data class Details(val payer: PayerDetails? = null, val paid: Boolean? = null)

    data class Data(val methodDetails: PaymentMethodDetails? = null, val pan: String? = null)
}

/**
 * The code is not nullable, so every error body carries one; the tests use 0 for an error body
 * that still lets the invoice map.
 */
data class ErrorBody(val code: Int, val message: String? = null, val title: String? = null)

data class ErrorMeta(val requestId: String?)

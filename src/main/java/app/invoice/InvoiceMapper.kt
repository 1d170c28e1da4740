/*
 * Converts payment API responses into invoice models and result summaries, and picks the exception
 * to throw when a response cannot become an invoice. toInvoiceOrThrow checks payer details, status
 * and error code in a fixed order, then calls toInvoice or one of the build*Error helpers.
 * toInvoice builds the invoice from the payer details, the entries (via toInvoiceItems) and the
 * methods (via toPaymentMethods). toResultStatus maps the same response to a PaymentResult
 * instead. The shared masker hides characters in prices and card digits.
 */
package app.invoice

import app.invoice.model.Invoice
import app.invoice.model.InvoiceItem
import app.invoice.model.ItemDetails
import app.invoice.model.PaymentOption
import app.invoice.model.SavedPaymentMethod
import app.payment.error.PaymentException
import app.payment.model.InvoiceEntry
import app.payment.model.PaymentMethodDetails
import app.payment.model.PaymentMethodEntry
import app.payment.model.PaymentMethodType
import app.payment.model.PaymentStatus
import app.payment.model.PaymentSystem
import app.payment.model.PayerDetails
import app.payment.network.ErrorBody
import app.payment.network.ErrorMeta
import app.payment.network.PaymentResponse
import app.payment.result.PaymentResult
import app.payment.result.ResultStatus

/**
 * Matches each asterisk, X or closing brace, so displayed prices and card digits show a bullet in
 * their place.
 */
private val masker = Regex("[*X}]")

/**
 * Compares ids as Int, so a non-numeric id throws NumberFormatException; an empty item list yields
 * null.
 */
fun Invoice.findMaxItem() = items.maxByOrNull { it.id.toInt() }

/**
 * Checks are ordered: any entry with details gives LOADED even if others are only ready; otherwise
 * any ready entry gives READY_TO_LOAD, and an empty list gives NONE.
 */
private fun resolveInvoiceStatus(entries: List<InvoiceEntry>): Invoice.InvoiceStatus =
    when {
        entries.any { it.details != null } -> Invoice.InvoiceStatus.LOADED
        entries.any { it.isReady } -> Invoice.InvoiceStatus.READY_TO_LOAD
        else -> Invoice.InvoiceStatus.NONE
    }

/**
 * Missing payer fields become empty strings, except userId: requireNotNull throws
 * IllegalArgumentException if the payer or its userId is null; isPaid defaults to false.
 */
fun PaymentResponse.toInvoice(invoiceId: String): Invoice =
    Invoice(
        id = invoiceId,
        organization = details?.payer?.name.orEmpty(),
        orderId = orderId.orEmpty(),
        fullName = getDisplayName(details?.payer),
        userId = requireNotNull(details?.payer?.userId).toLong(),
        email = details?.payer?.email.orEmpty(),
        photo = details?.payer?.avatar,
        items = entries.toInvoiceItems(),
        paymentMethods = methods.toPaymentMethods(),
        paymentInstrument = data?.methodDetails?.toPaymentInstrument(),
        status = resolveInvoiceStatus(entries),
        isPaid = details?.paid ?: false,
    )

/**
 * Reached only for paid statuses: ready chooses between building the invoice and throwing
 * BadRequestException with the response's error fields.
 */
@Throws(PaymentException.ApiException.BadRequestException::class)
private fun requireInvoice(
    response: PaymentResponse,
    invoiceId: String,
    ready: Boolean,
): Invoice =
    when {
        ready -> response.toInvoice(invoiceId)
        else -> throw buildUnknownError(response.error, response.meta)
    }

@Throws(
    PaymentException.DeclinedException::class,
    PaymentException.ApiException.BadRequestException::class,
    PaymentException.ApiException.NotAllowedException::class,
    PaymentException.ApiException.TimeoutException::class,
)
/**
 * Branch order matters because status checks overlap with the ready flag. Example: EXECUTED with
 * ready false is declined before the later EXECUTED branch; PAID with isS3DS2 false throws
 * BadRequestException; WAIT throws NotAllowedException; CREATED with error code 0 returns the
 * invoice, while CREATED with code 2 throws TimeoutException.
 */
fun PaymentResponse.toInvoiceOrThrow(
    invoiceId: String,
    ready: Boolean = false,
    isS3DS2: Boolean = false,
): Invoice =
    when {
        // A response without details is declined whatever its status.
        details == null -> throw buildPaymentError(error, meta)
        isExecuted(status) && !ready -> throw buildPaymentError(error, meta)
        isPaid(status) -> requireInvoice(this, invoiceId, isS3DS2)
        isTerminal(status) -> throw buildNotAllowedError(error, meta)
        (isExecuted(status) && ready) || (isCreated(status) && isErrorFree(error)) ->
            toInvoice(invoiceId)
        error?.code == 2 -> throw buildTimeoutError(error, meta)
        else -> throw buildPaymentError(error, meta)
    }

/**
 * Only NEW with a token and SBOLPAY_DEEPLINK with a deeplink yield a saved method; other types, or
 * a missing value, give null.
 */
private fun PaymentMethodDetails.toPaymentInstrument(): SavedPaymentMethod? =
    when (type) {
        PaymentMethodType.NEW -> token?.let(SavedPaymentMethod::New)
        PaymentMethodType.SBOLPAY_DEEPLINK -> deeplink?.let(SavedPaymentMethod::Deeplink)
        else -> null
    }

private fun buildUnknownError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.ApiException.BadRequestException(error?.message, error?.code, error?.title, meta?.requestId)

/**
 * Joins the non-null name and masked price with a space; if both are null the label is empty.
 */
private fun formatItemLabel(entry: InvoiceEntry) =
    listOfNotNull(entry.name, entry.price?.replace(masker, "\u2022")).joinToString(" ")

private fun getDisplayName(details: PayerDetails?) = details?.nickname ?: details?.fullName ?: ""

fun PaymentResponse.toResultStatus(): PaymentResult {
    // The when covers every PaymentStatus without else, so adding a status stops compilation until
    // it is mapped here.
    val resultStatus = when (status) {
        PaymentStatus.CONFIRMED, PaymentStatus.REFUNDED, PaymentStatus.PAID -> ResultStatus.SUCCESS
        PaymentStatus.CANCELLED -> ResultStatus.CANCELLED
        PaymentStatus.CREATED, PaymentStatus.REVERSED -> ResultStatus.ERROR
        PaymentStatus.EXECUTED, PaymentStatus.WAIT -> ResultStatus.TIMEOUT
    }
    return PaymentResult(
        status = resultStatus,
        isCanceled = error?.code == 10,
        error = error?.message,
        requestId = meta?.requestId,
        isPaid = details?.paid,
        panLast4 = data?.pan?.replace(masker, "\u2022"),
    )
}

/**
 * A null error body is not error-free, so CREATED builds an invoice only when the body is present
 * with code 0.
 */
private fun isErrorFree(error: ErrorBody?): Boolean = error != null && error.code == 0

/**
 * These statuses give NotAllowedException unless an earlier branch of toInvoiceOrThrow matched
 * first.
 */
private fun isTerminal(status: PaymentStatus): Boolean =
    status == PaymentStatus.REFUNDED || status == PaymentStatus.CANCELLED ||
            status == PaymentStatus.REVERSED || status == PaymentStatus.WAIT

fun buildValidationError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.ApiException.ValidationException(error?.message, error?.code, error?.title, meta?.requestId)

/**
 * Types outside the six listed are dropped, then distinct removes repeats by PaymentOption
 * equality, keeping the first.
 */
fun List<PaymentMethodEntry>.toPaymentMethods(): List<PaymentOption> =
    mapNotNull { entry ->
        when (entry.type) {
            PaymentMethodType.CARD -> PaymentOption(PaymentOption.Type.CARD, entry.title, entry.subtitle)
            PaymentMethodType.MOBILE -> PaymentOption(PaymentOption.Type.MOBILE, entry.title, entry.subtitle)
            PaymentMethodType.NEW -> PaymentOption(PaymentOption.Type.NEW, entry.title, entry.subtitle)
            PaymentMethodType.TINKOFFPAY -> PaymentOption(PaymentOption.Type.TINKOFFPAY, entry.title, entry.subtitle)
            PaymentMethodType.SBOLPAY -> PaymentOption(PaymentOption.Type.SBOLPAY, entry.title, entry.subtitle)
            PaymentMethodType.SBP -> PaymentOption(PaymentOption.Type.SBP, entry.title, entry.subtitle)
            else -> null
        }
    }.distinct()

private fun isCreated(status: PaymentStatus): Boolean = status == PaymentStatus.CREATED

/**
 * Each builder copies message, code and title from the error body and the request id from meta;
 * null inputs give null fields.
 */
private fun buildPaymentError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.DeclinedException(error?.message, error?.code, error?.title, meta?.requestId)

fun List<InvoiceEntry>.toInvoiceItems(): List<InvoiceItem> =
    map { entry ->
        InvoiceItem(
            id = entry.id.toString(),
            itemName = formatItemLabel(entry),
            description = entry.description.orEmpty(),
            category = entry.category?.code.orEmpty(),
            isReady = entry.isReady,
            details = entry.details?.run {
                ItemDetails(
                    title = title,
                    type = type,
                    productVariantId = cardId,
                    quantity = count,
                    price = price,
                    measure = measure,
                )
            },
            redirectType = when (entry.system) {
                // Every PaymentSystem value plus null is listed, so no else is needed; a null
                // system leaves redirectType null.
                PaymentSystem.CARD -> InvoiceItem.Channel.CARD
                PaymentSystem.MOBILE -> InvoiceItem.Channel.MOBILE
                PaymentSystem.SBOLPAY -> InvoiceItem.Channel.SBOLPAY
                PaymentSystem.SBP -> InvoiceItem.Channel.SBP
                PaymentSystem.TINKOFF -> InvoiceItem.Channel.TINKOFF
                PaymentSystem.WEB -> InvoiceItem.Channel.WEB
                PaymentSystem.UNDEFINED -> InvoiceItem.Channel.UNDEFINED
                null -> null
            },
        )
    }

private fun isExecuted(status: PaymentStatus): Boolean = status == PaymentStatus.EXECUTED

private fun buildTimeoutError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.ApiException.TimeoutException(error?.message, error?.code, error?.title, meta?.requestId)

private fun isPaid(status: PaymentStatus): Boolean = status == PaymentStatus.PAID || status == PaymentStatus.CONFIRMED

private fun buildNotAllowedError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.ApiException.NotAllowedException(error?.message, error?.code, error?.title, meta?.requestId)

fun buildCancelError(error: ErrorBody?, meta: ErrorMeta?) =
    PaymentException.ApiException.ServerException(error?.message, error?.code, error?.title, meta?.requestId)

/*
 * Unit tests for the invoice mappers, pinning down by example how a PaymentResponse becomes an
 * Invoice, a PaymentResult, item and option lists, and typed PaymentException errors. Every case
 * starts from one shared response built by response(). Each test overrides that response's payer,
 * entries, methods or saved method only where it matters, so expected values can be read straight
 * off these fields.
 */
package app.invoice

import app.invoice.model.*
import app.payment.error.PaymentException
import app.payment.error.PaymentException.ApiException
import app.payment.error.PaymentException.DeclinedException
import app.payment.model.*
import app.payment.model.PaymentStatus.*
import app.payment.network.*
import app.payment.result.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.reflect.KClass

class InvoiceMapperTest {
    private val payer = PayerDetails("42", "Shop", "nick", "Full Name", "a@b.c", "p.png")
    /**
     * The two entries cover both extremes: one with every field set and one with only id and
     * isReady, to exercise the fallbacks.
     */
    private val entries = listOf(
        InvoiceEntry(9, "Gem", "*X}5", "shiny", InvoiceEntry.Category("GEM"), false,
            InvoiceEntry.Details("t", "pack", "v1", 2, 500L, "pcs"), PaymentSystem.SBP),
        InvoiceEntry(10, "Coin", isReady = true),
    )
    /**
     * A pair without duplicates; the methods test appends copies to check deduplication.
     */
    private val methods = listOf(PaymentMethodEntry(PaymentMethodType.CARD, "Card", "*1234"),
        PaymentMethodEntry(PaymentMethodType.SBP, "SBP"))

    /**
     * The defaults give a CREATED response with no error and a paid payer. It has a NEW saved
     * method with token "tok", pan "**X}1234" and request id "req-1". Passing payer null drops
     * details entirely.
     */
    private fun response(
        status: PaymentStatus = CREATED,
        error: ErrorBody? = null,
        payer: PayerDetails? = this.payer,
        method: PaymentMethodDetails = PaymentMethodDetails(PaymentMethodType.NEW, token = "tok"),
    ) = PaymentResponse(status, "order-1", payer?.let { PaymentResponse.Details(it, paid = true) }, entries, methods,
        PaymentResponse.Data(method, "**X}1234"), error, ErrorMeta("req-1"))

    @Test
    fun toInvoiceOrThrowMapsAnErrorFreeCreatedResponse() {
        // A CREATED response with error code 0 maps to the same invoice that toInvoice gives with
        // no error at all.
        assertEquals(response().toInvoice("inv"), response(error = ErrorBody(0)).toInvoiceOrThrow("inv"))
    }

    @Test
    fun toInvoiceOrThrowRunsItsChecksInOrder() {
        // Runs toInvoiceOrThrow with ready and isS3DS2 defaulting to true, asserts the exception
        // type and returns the exception for further checks.
        fun <T : PaymentException> throws(type: KClass<T>, response: PaymentResponse, ready: Boolean = true, isS3DS2: Boolean = true) =
            assertThrows(type.java) { response.toInvoiceOrThrow("inv", ready, isS3DS2) }

        // A PAID response with code 7 and no payer is declined. The exception copies message, code
        // and title from the body and the request id from meta.
        val declined = throws(DeclinedException::class, response(PAID, ErrorBody(7, "no", "T"), payer = null))
        assertEquals(listOf("no", 7, "T", "req-1"), with(declined) { listOf(message, code, title, requestId) })
        // EXECUTED depends on ready: with ready false it is declined, and with ready true and no
        // error it maps.
        throws(DeclinedException::class, response(EXECUTED, ErrorBody(0)), ready = false)
        assertEquals(response(EXECUTED).toInvoice("inv"), response(EXECUTED).toInvoiceOrThrow("inv", ready = true))
        // For PAID and CONFIRMED the isS3DS2 flag decides: true maps even with error code 5, and
        // false gives BadRequestException with code 0.
        for (status in listOf(PAID, CONFIRMED)) {
            assertEquals(response(status).toInvoice("inv"), response(status, ErrorBody(5)).toInvoiceOrThrow("inv", isS3DS2 = true))
            throws(ApiException.BadRequestException::class, response(status, ErrorBody(0)), isS3DS2 = false)
        }
        // These four statuses are not allowed, even with error code 0.
        for (status in listOf(REFUNDED, CANCELLED, REVERSED, WAIT)) {
            throws(ApiException.NotAllowedException::class, response(status, ErrorBody(0)))
        }
        // At CREATED, a missing error body is declined, code 2 times out and code 3 is declined,
        // while code 0 maps as in the first test.
        throws(DeclinedException::class, response())
        throws(ApiException.TimeoutException::class, response(error = ErrorBody(2)))
        throws(DeclinedException::class, response(error = ErrorBody(3)))
    }

    @Test
    fun toInvoiceMapsPayerItemsMethodsAndStatus() {
        // Organization comes from the payer name, fullName from the nickname, userId from parsing
        // "42", photo from the avatar and isPaid from details.paid. LOADED is expected for these
        // entries, where the first is not ready and the second is.
        val expected = Invoice("inv", "Shop", "order-1", "nick", 42L, "a@b.c", "p.png", entries.toInvoiceItems(),
            methods.toPaymentMethods(), SavedPaymentMethod.New("tok"), Invoice.InvoiceStatus.LOADED, true)
        assertEquals(expected, response().toInvoice("inv"))
    }

    @Test
    fun toInvoiceFallsBackAndPicksTheSavedMethod() {
        // A payer without userId makes toInvoice fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { response(payer = payer.copy(userId = null)).toInvoice("inv") }
        // fullName falls back from nickname to fullName, then to an empty string.
        assertEquals("Full Name", response(payer = payer.copy(nickname = null)).toInvoice("inv").fullName)
        assertEquals("", response(payer = payer.copy(nickname = null, fullName = null)).toInvoice("inv").fullName)
        // SBOLPAY_DEEPLINK yields a Deeplink holding the link and ignores the token. Without a
        // link, or with a NEW method lacking a token, no instrument is set.
        val deeplink = PaymentMethodDetails(PaymentMethodType.SBOLPAY_DEEPLINK, "tok", "app://pay")
        assertEquals(SavedPaymentMethod.Deeplink("app://pay"), response(method = deeplink).toInvoice("inv").paymentInstrument)
        for (method in listOf(deeplink.copy(deeplink = null), PaymentMethodDetails(PaymentMethodType.NEW))) {
            assertNull(response(method = method).toInvoice("inv").paymentInstrument)
        }
        // With the first entry ready and the second not, the status is READY_TO_LOAD; with no
        // entries it is NONE.
        val ready = response().copy(entries = listOf(InvoiceEntry(1, isReady = true), InvoiceEntry(2)))
        assertEquals(Invoice.InvoiceStatus.READY_TO_LOAD, ready.toInvoice("inv").status)
        assertEquals(Invoice.InvoiceStatus.NONE, ready.copy(entries = emptyList()).toInvoice("inv").status)
    }

    @Test
    fun toResultStatusMapsStatusCancelFlagErrorAndMaskedPan() {
        // PAID maps to SUCCESS, code 10 sets isCanceled and its message becomes the error. The pan
        // "**X}1234" ends up as four bullets plus its last four characters, "••••1234".
        assertEquals(PaymentResult(ResultStatus.SUCCESS, true, "stop", "req-1", true, "••••1234"),
            response(PAID, ErrorBody(10, "stop")).toResultStatus())
    }

    @Test
    fun toResultStatusMapsEachStatusAndOnlyCode10Cancels() {
        // Relies on PaymentStatus declaration order. CREATED gives ERROR, EXECUTED gives TIMEOUT,
        // PAID, CONFIRMED and REFUNDED give SUCCESS, CANCELLED gives CANCELLED, REVERSED gives
        // ERROR and WAIT gives TIMEOUT.
        assertEquals("ERROR TIMEOUT SUCCESS SUCCESS CANCELLED SUCCESS ERROR TIMEOUT",
            PaymentStatus.entries.joinToString(" ") { response(it).toResultStatus().status.name })
        // Another code, here 2, leaves isCanceled false.
        assertEquals(false, response(PAID, ErrorBody(2)).toResultStatus().isCanceled)
    }

    @Test
    fun toInvoiceItemsMasksPricesAndMapsCategoryDetailsAndChannel() {
        // Int ids become strings, and name "Gem" with price "*X}5" becomes "Gem •••5". A missing
        // category or description becomes an empty string, while missing details and system stay
        // null.
        val expected = listOf(
            InvoiceItem("9", "Gem •••5", "shiny", "GEM", false, ItemDetails("t", "pack", "v1", 2, 500L, "pcs"), InvoiceItem.Channel.SBP),
            InvoiceItem("10", "Coin", "", "", true, null, null),
        )
        assertEquals(expected, entries.toInvoiceItems())
        // With only a price, only a name, or neither, the label is the price, the name, or empty.
        val labels = listOf(InvoiceEntry(1, price = "10"), InvoiceEntry(2, name = "Gem"), InvoiceEntry(3))
        assertEquals(listOf("10", "Gem", ""), labels.toInvoiceItems().map { it.itemName })
    }

    @Test
    fun toPaymentMethodsMapsOfferedMethodsAndLeavesOutUnmappedAndDuplicates() {
        // Only CARD and SBP are offered, each keeping its title and subtitle.
        val options = listOf(PaymentOption(PaymentOption.Type.CARD, "Card", "*1234"), PaymentOption(PaymentOption.Type.SBP, "SBP", null))
        assertEquals(options, methods.toPaymentMethods())
        // Repeated entries collapse to one option each, and SBOLPAY_DEEPLINK adds none.
        assertEquals(options, (methods + methods + PaymentMethodEntry(PaymentMethodType.SBOLPAY_DEEPLINK)).toPaymentMethods())
    }

    @Test
    fun findMaxItemComparesIdsAsNumbers() {
        val invoice = response().toInvoice("inv")
        // Ids "9" and "10" are compared as numbers, so "10" wins where a string compare would pick
        // "9"; no items gives null.
        assertEquals("10", invoice.findMaxItem()?.id)
        assertNull(invoice.copy(items = emptyList()).findMaxItem())
        // An id that does not parse as a number makes the search throw NumberFormatException.
        val nonNumeric = invoice.items + invoice.items[0].copy(id = "x")
        assertThrows(NumberFormatException::class.java) { invoice.copy(items = nonNumeric).findMaxItem() }
    }

    @Test
    fun buildersCarryTheErrorBodyAndMeta() {
        val body = ErrorBody(3, "bad", "Title")
        // buildValidationError gives ValidationException and buildCancelError gives
        // ServerException, both copying code, message, title and request id.
        val errors = listOf(buildValidationError(body, ErrorMeta("req")), buildCancelError(body, ErrorMeta("req")))
        assertEquals(listOf(ApiException.ValidationException::class, ApiException.ServerException::class), errors.map { it::class })
        errors.forEach { assertEquals(listOf("bad", 3, "Title", "req"), listOf(it.message, it.code, it.title, it.requestId)) }
    }
}

/*
 * Domain view of an invoice built from a payment response. It holds the payer and order fields,
 * the list of items, the payment options offered and at most one saved payment instrument, along
 * with a load status and a paid flag.
 */
package app.invoice.model

data class Invoice(
    val id: String,
    val organization: String,
    val orderId: String,
    val fullName: String,
    val userId: Long,
    val email: String,
    val photo: String?,
    val items: List<InvoiceItem>,
    val paymentMethods: List<PaymentOption>,
    val paymentInstrument: SavedPaymentMethod?,
    val status: InvoiceStatus,
    val isPaid: Boolean,
) {
    enum class InvoiceStatus { LOADED, READY_TO_LOAD, NONE }
}

data class InvoiceItem(
    val id: String,
    val itemName: String,
    val description: String,
    val category: String,
    val isReady: Boolean,
    val details: ItemDetails?,
    val redirectType: Channel?,
) {
    /**
     * Lists the same seven names as PaymentSystem, in the same order.
     */
    enum class Channel { CARD, MOBILE, SBOLPAY, SBP, TINKOFF, WEB, UNDEFINED }
}

data class ItemDetails(
    val title: String?,
    val type: String?,
    val productVariantId: String?,
    val quantity: Int?,
    val price: Long?,
    val measure: String?,
)

data class PaymentOption(val type: Type, val title: String?, val subtitle: String?) {
    /**
     * Has the same names as PaymentMethodType except SBOLPAY_DEEPLINK, which has no option type
     * here.
     */
    enum class Type { CARD, MOBILE, NEW, TINKOFFPAY, SBOLPAY, SBP }
}

/**
 * A saved instrument is either a token to reuse or a deeplink to open; Invoice keeps null when
 * neither applies.
 */
sealed class SavedPaymentMethod {
    data class New(val token: String) : SavedPaymentMethod()
    data class Deeplink(val deeplink: String) : SavedPaymentMethod()
}

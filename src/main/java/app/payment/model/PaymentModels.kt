/*
 * Wire-side shapes of a payment response: invoice entries, payer details, offered and saved
 * payment methods, and the status and system enums. Nearly every field is nullable or defaulted,
 * so a sparse response still builds and mapping must supply fallbacks.
 */
package app.payment.model

/**
 * The id is an Int here, while InvoiceItem.id is a String, and price is free text rather than a
 * number.
 */
data class InvoiceEntry(
    val id: Int,
    val name: String? = null,
    val price: String? = null,
    val description: String? = null,
    val category: Category? = null,
    val isReady: Boolean = false,
    val details: Details? = null,
    val system: PaymentSystem? = null,
) {
    data class Category(val code: String?)

    data class Details(
        val title: String?,
        val type: String?,
        val cardId: String?,
        val count: Int?,
        val price: Long?,
        val measure: String?,
    )
}

data class PayerDetails(
    val userId: String? = null,
    val name: String? = null,
    val nickname: String? = null,
    val fullName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
)

data class PaymentMethodEntry(val type: PaymentMethodType?, val title: String? = null, val subtitle: String? = null)

data class PaymentMethodDetails(val type: PaymentMethodType?, val token: String? = null, val deeplink: String? = null)

/**
 * SBOLPAY_DEEPLINK is the only value with no PaymentOption.Type of the same name.
 */
enum class PaymentMethodType { CARD, MOBILE, NEW, TINKOFFPAY, SBOLPAY, SBP, SBOLPAY_DEEPLINK }

/**
 * Declaration order matters to code that walks entries, such as the status-mapping test.
 */
enum class PaymentStatus { CREATED, EXECUTED, PAID, CONFIRMED, CANCELLED, REFUNDED, REVERSED, WAIT }

enum class PaymentSystem { CARD, MOBILE, SBOLPAY, SBP, TINKOFF, WEB, UNDEFINED }

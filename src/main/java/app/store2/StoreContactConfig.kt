/*
 * Holds the store's contact-card settings; every field has a default, so building it with no
 * arguments already gives a complete card with QR link and placeholder texts.
 */
package app.store2

data class StoreContactConfig(
    val contactKey: String = "official_account",
    val name: String = "官方微信公众号",
    val title: String = "联系我们",
    val subtitle: String = "",
    val description: String = "",
    val qrUrl: String = "https://store.example/contact/",
    val qrHint: String = "请使用微信扫一扫\n联系客服获取官方支持",
    val placeholderTitle: String = "微信公众号二维码",
    val placeholderHint: String = "配置中 · 敬请期待",
    val status: Int = 1,
    val isOnline: Boolean = true,
    val hasQr: Boolean = true
)

/*
 * Fills the purchase popup with subscription offers once a product details query answers, then
 * shows a dialog. On success it clears the offer list down to its internet-needed card and writes
 * each product's description into the popup. For the one matching product it builds a card per
 * base offer, with period, title, flash-tag buttons, a per-month note and an order button, all
 * wired to one PurchaseClickListener. On failure it writes the response code into the popup's
 * message text, sets a dismiss handler and shows the dialog. The popup binding is shared through
 * DaldaLix, so each response rewrites whatever an earlier one left there.
 */
package com.daldalix.daldalix

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.daldalix.daldalix.databinding.PurchaseitempopupBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.DismissClickListener
import unnamed.PurchaseClickListener

/**
 * Listener for offer details
 * @param daldaLix DaldaLix context
 * @param alert The purchase alert dialog
 */
class OfferDetailsListener(private val daldaLix: DaldaLix, private val alert: AlertDialog) :
    ProductDetailsResponseListener {
    /**
     * Every view change here goes through daldaLix.purchaseitempopupBinding, so that binding must
     * already exist when the billing response arrives.
     */
    override fun onProductDetailsResponse(
        result: BillingResult,
        products: List<ProductDetails>
    ) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val offerList = daldaLix.purchaseitempopupBinding.root.findViewById<LinearLayoutCompat>(R.id.offerList)
            // The internet card is looked up before the list is cleared so it can be put back;
            // clearing first keeps repeated responses from stacking duplicate offer cards.
            val internetCard = offerList.findViewById<MaterialCardView>(R.id.internetNeededCard)
            offerList.removeAllViews()
            offerList.addView(internetCard)
            // An empty product list keeps the progress indicator visible and leaves the list
            // holding only the internet card.
            if (products.isEmpty()) {
                daldaLix.purchaseitempopupBinding.progress.visibility = View.VISIBLE
            } else {
                daldaLix.purchaseitempopupBinding.progress.visibility = View.GONE
                for (productDetails in products) {
                    val prodDetails = productDetails
                    for (offer in prodDetails.subscriptionOfferDetails!!) {
                        // Only base offers are shown: any offer with an offer ID is skipped, and
                        // so is any whose pricing has more than one phase.
                        if (offer.offerId == null) {
                            val pricingPhases = offer.pricingPhases
                            if (pricingPhases.pricingPhaseList.size == 1) {
                                // Set description
                                val description = prodDetails.description
                                // Remove the line feeds
                                val newStr = StringBuilder()
                                // The description is rewritten for every qualifying offer of every
                                // product, so the last one processed is what the popup shows.
                                for (i in 0 until description.length) {
                                    val chr = description[i]
                                    // Code point 10 is the line feed, so only '\n' characters are
                                    // dropped; carriage returns and other whitespace pass through
                                    // unchanged.
                                    if (Character.codePointAt(charArrayOf(chr), 0) != 10) newStr.append(chr)
                                }
                                // Set the description
                                daldaLix.purchaseitempopupBinding.description.text = newStr.toString()
                                // Only this product ID gets a card; other products still update
                                // the description above.
                                if (prodDetails.productId == "ds_no_ads_basic_sub") {
                                    // Create a view
                                    val purchaseItem = LayoutInflater.from(daldaLix).inflate(R.layout.purchase_item_view, null, false) as MaterialCardView
                                    // One listener serves the name, every flash-tag button and the
                                    // order button, so a tap on any of them starts the same
                                    // purchase of this product and offer.
                                    val onPurchaseListener = PurchaseClickListener(alert, daldaLix, prodDetails, offer)
                                    val period = purchaseItem.findViewById<MaterialTextView>(R.id.period)
                                    period.text = DaldaLix.formatPeriod(offer.pricingPhases.pricingPhaseList[0].billingPeriod, true)
                                    val name = purchaseItem.findViewById<MaterialTextView>(R.id.name)
                                    name.text = prodDetails.title
                                    purchaseItem.findViewById<MaterialTextView>(R.id.name).setOnClickListener(onPurchaseListener)
                                    val notes = purchaseItem.findViewById<MaterialTextView>(R.id.notes)
                                    // Upper-cased so the P1Y/P6M comparison below matches whatever
                                    // case the billing period arrives in.
                                    val billingPeriod = offer.pricingPhases.pricingPhaseList[0].billingPeriod.uppercase(Locale.ROOT)
                                    // Add a button for each flash tag
                                    for (offt in offer.offerTags) {
                                        // Only tags prefixed "f-" (red) or "fb-" (blue) become
                                        // buttons, and the length check drops a bare "f-". The
                                        // prefix is cut off by its length and the rest is
                                        // upper-cased with hyphens turned into spaces, so
                                        // "f-save-20" shows as "SAVE 20".
                                        if (!offt.startsWith("f-") && !offt.startsWith("fb-")) continue
                                        if (offt.length > 2) {
                                            val title = MaterialButton(daldaLix)
                                            val htmlTag = if (offt.startsWith("f-")) 2 else 3
                                            val offerText = offt.substring(htmlTag).uppercase(Locale.ROOT)
                                            title.text = offerText.replace("-", " ")
                                            // Margins, padding and corner radius are raw pixel
                                            // values rather than dp, so their visual size varies
                                            // with screen density.
                                            val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                            params.marginEnd = 10
                                            params.bottomMargin = 6
                                            title.layoutParams = params
                                            title.setPadding(16, 0, 16, 0)
                                            title.setTextColor(
                                                ContextCompat.getColor(
                                                    daldaLix,
                                                    android.R.color.white
                                                )
                                            )
                                            title.textSize = 12f
                                            title.setBackgroundColor(
                                                ContextCompat.getColor(
                                                    daldaLix,
                                                    if (offt.startsWith("f-")) android.R.color.holo_red_light else android.R.color.holo_blue_light
                                                )
                                            )
                                            title.cornerRadius = 16
                                            title.setOnClickListener(onPurchaseListener)
                                            title.gravity = Gravity.CENTER
                                            title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                                            // Buttons are appended to the card's flash_tags
                                            // container in the order the tags come.
                                            purchaseItem.findViewById<LinearLayoutCompat>(R.id.flash_tags).addView(title)
                                        }
                                    }
                                    // Only yearly and six-month periods get a note; any other
                                    // period hides it.
                                    if (billingPeriod == "P1Y" || billingPeriod == "P6M") {
                                        val numMonths = (if (billingPeriod == "P1Y") 12 else 6).toDouble()
                                        // Micros are millionths of the currency unit, so dividing
                                        // by months times 1e6 gives a monthly price: 59,990,000
                                        // micros over P1Y is 59.99 / 12, about 5.00.
                                        val divValue = offer.pricingPhases.pricingPhaseList[0].priceAmountMicros / (numMonths * 1e6)
                                        // Formats with the device's default locale but the offer's
                                        // currency, so separators follow the device while the
                                        // symbol follows the price.
                                        val localNumberString = NumberFormat.getCurrencyInstance()
                                        localNumberString.currency = Currency.getInstance(offer.pricingPhases.pricingPhaseList[0].priceCurrencyCode)
                                        var perMonth = ""
                                        val tags = ArrayList<String>(offer.offerTags.size)
                                        // Lowercase the tags for matching
                                        for (tag in offer.offerTags) {
                                            tags.add(tag.lowercase(Locale.ROOT))
                                        }
                                        // The per-month figure appears only when the offer carries
                                        // an "average" tag, matched case-insensitively because
                                        // each tag was lowered first; otherwise the note's
                                        // breakdown slot gets no text.
                                        if (tags.contains("average")) {
                                            perMonth = String.format(daldaLix.getString(R.string.subscribe_per_month_breakdown), localNumberString.format(divValue))
                                        }
                                        notes.text = if (billingPeriod == "P1Y") {
                                            String.format(daldaLix.getString(R.string.subscribe_yearly_breakdown_note), perMonth)
                                        } else {
                                            String.format(daldaLix.getString(R.string.subscribe_six_month_breakdown_note), perMonth)
                                        }
                                    } else {
                                        notes.visibility = View.GONE
                                    }
                                    purchaseItem.findViewById<MaterialTextView>(R.id.desc).visibility = View.GONE
                                    val orderButton = purchaseItem.findViewById<MaterialButton>(R.id.orderButton)
                                    // The button shows the formatted price and, on a second line,
                                    // the period from DaldaLix.formatPeriod called with false,
                                    // where the period label above used true.
                                    orderButton.text = String.format(Locale.getDefault(), "%s/\n%s", offer.pricingPhases.pricingPhaseList[0].formattedPrice, DaldaLix.formatPeriod(offer.pricingPhases.pricingPhaseList[0].billingPeriod, false))
                                    // All offer tags, joined by spaces, are kept on the button as
                                    // its view tag.
                                    orderButton.tag = offer.offerTags.joinToString(" ")
                                    purchaseItem.findViewById<MaterialButton>(R.id.orderButton).setOnClickListener(onPurchaseListener)
                                    // Show
                                    purchaseItem.visibility = View.VISIBLE
                                    val gParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                    gParams.marginStart = 16
                                    gParams.topMargin = 16
                                    gParams.marginEnd = 16
                                    gParams.bottomMargin = 16
                                    // Inserting at index 0 puts each new card above the cards
                                    // added before it and above the internet card; the ?. call
                                    // does nothing if offerList is not found.
                                    daldaLix.purchaseitempopupBinding.root.findViewById<LinearLayoutCompat>(R.id.offerList)?.addView(purchaseItem, 0, gParams)
                                }
                            }
                        }
                        // A view can have only one parent, so the popup root is detached from any
                        // current parent; this runs after every offer of every product, whether or
                        // not a card was made.
                        if (daldaLix.purchaseitempopupBinding.root.parent != null) (daldaLix.purchaseitempopupBinding.root.parent as ViewGroup).removeView(daldaLix.purchaseitempopupBinding.root)
                    }
                }
            }
            // MainScope dispatches on the main thread, where dialogs and views must be touched;
            // this runs for any OK response, including an empty product list.
            MainScope().launch {
                showThanksDialog(alert, daldaLix)
            }
        } else {
            // Same detach as on success, so the popup root is free to be attached again.
            if (daldaLix.purchaseitempopupBinding.root.parent != null) (daldaLix.purchaseitempopupBinding.root.parent as ViewGroup).removeView(daldaLix.purchaseitempopupBinding.root)
            // Set the text
            daldaLix.purchaseitempopupBinding.messageText.text = HtmlCompat.fromHtml(
                String.format("\n\nFailed to query inventory: %s", result.responseCode.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            daldaLix.purchaseitempopupBinding.messageText.movementMethod = LinkMovementMethod.getInstance()
            // Set dismiss for the dialog
            daldaLix.purchaseitempopupBinding.dismissButton.setOnClickListener(DismissClickListener(alert, 0))
            val window = alert.window!!
            // The dialog animation is set on the window before the dialog is shown below.
            window.attributes.windowAnimations = R.style.dialog_animation
            MainScope().launch {
                showDialogSafely(alert, daldaLix)
            }
        }
    }

}

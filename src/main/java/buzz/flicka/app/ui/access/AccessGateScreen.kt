/*
 * Renders the screen shown when a title is locked, picking a sign-in, one-off purchase or
 * subscription layout from the result in the AccessDecision. The decision chooses the icon,
 * colours, headline, body text and buttons, while the MovieItem, when present, supplies the title
 * and the faded background art. For a purchase, the pay button creates an order through
 * AccessControlRepository, keeps its id, opens a checkout page in Custom Tabs and swaps to a
 * waiting card. Storing the id starts a Firestore listener on that order document, which calls
 * onAccessGranted once the status reads completed or success. The manual check buttons re-run
 * checkAccess as a second route to the same callback, and all navigation is left to the caller's
 * lambdas.
 */
package buzz.flicka.app.ui.access

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaDark
import buzz.flicka.app.ui.theme.FlickaPurple
import buzz.flicka.app.ui.theme.FlickaRed
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * The item may be null, so every use of it has a fallback: no title line, "this movie" in the
 * purchase text, "DJ Movie" as the order title and DJ_MOVIE as the access type for checks. The
 * decision must carry contentId and priceKes even when the result is not a purchase, because they
 * are read unconditionally in the purchase branch only.
 */
@Composable
fun AccessGateScreen(
    item: MovieItem?,
    decision: AccessDecision,
    onNavigateToAuth: () -> Unit,
    onNavigateToSubscription: () -> Unit,
    onBack: () -> Unit,
    onAccessGranted: () -> Unit
) {
    // The Android context is captured here so the click coroutine can launch Custom Tabs or a
    // browser intent later.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository and Firebase handles are remembered so recompositions reuse one instance each
    // instead of building new ones on every frame.
    val accessRepository = remember { AccessControlRepository() }
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }

    // isCreatingOrder is true only while createPurchaseOrder is running; it disables the pay
    // button and swaps its content for a spinner.
    var isCreatingOrder by remember { mutableStateOf(false) }
    // Once true, orderCreated replaces the pay button with the waiting card for the rest of this
    // composition, since nothing resets it.
    var orderCreated by remember { mutableStateOf(false) }
    // orderId is the key of the LaunchedEffect below, so setting it from null to an id is what
    // starts listening for payment.
    var orderId by remember { mutableStateOf<String?>(null) }

    // Listen for order completion (Realtime Firestore listener)
    LaunchedEffect(orderId) {
        // On the first composition orderId is null and the effect does nothing; it re-runs only
        // when the key changes.
        if (orderId != null) {
            // The non-null assertion relies on the check just above, and each effect run sees a
            // single value of orderId.
            val orderRef = db.collection("orders").document(orderId!!)
            // The listener's error argument is ignored, and a null snapshot gives a null status,
            // so a failed read simply never grants access.
            orderRef.addSnapshotListener { snapshot, _ ->
                val status = snapshot?.getString("status")
                // Two status strings count as paid; any other value, including a missing field,
                // leaves the screen waiting.
                if (status == "completed" || status == "success") {
                    onAccessGranted()
                }
            }
        }
    }

    // Box children are drawn in order, so the poster comes first, then the gradient over it, then
    // the back button and content on top.
    Box(modifier = Modifier.fillMaxSize().background(FlickaDark)) {

        // ── PREMIUM ATMOSPHERIC BACKGROUND ──
        val posterPath = item?.backdropPath ?: item?.posterPath
        // The backdrop is preferred and the poster is the fallback; when both are null, null is
        // passed to formatPosterUrl.
        val formattedPoster = formatPosterUrl(posterPath)

        // The image is skipped whenever the formatted URL is blank, leaving just the dark
        // background and gradient.
        if (formattedPoster.isNotBlank()) {
            // At alpha 0.18 the cropped art is only a faint texture, and the gradient drawn next
            // darkens it further towards the bottom where the buttons sit.
            AsyncImage(
                model = formattedPoster,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                alpha = 0.18f
            )
        }

        // Smooth cinema vertical fade gradient
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            FlickaDark.copy(alpha = 0.75f),
                            Color.Transparent,
                            FlickaDark.copy(alpha = 0.95f),
                            FlickaDark
                        )
                    )
                )
        )

        // Back button
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(16.dp)
                .size(44.dp)
                .clip(CircleShape)
                .background(FlickaDark.copy(alpha = 0.8f))
                .border(1.dp, FlickaCardBorder, CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Go Back",
                tint = Color.White,
                modifier = Modifier.size(20.dp)
            )
        }

        // Content column centered on screen
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Status Icon / Lock Icon
            val statusColor = when (decision.result) {
                // This colour tints the status icon and the headline; results other than the three
                // listed fall back to TextPrimary.
                AccessResult.LOGIN_REQUIRED -> FlickaRed
                AccessResult.PURCHASE_REQUIRED -> NetflixRed
                AccessResult.SUBSCRIPTION_REQUIRED -> FlickaPurple
                else -> TextPrimary
            }

            // The ring's fill and border follow the same three cases, but the fallback uses
            // FlickaRed at lower alpha rather than TextPrimary, so an unlisted result shows a red
            // ring with a plain lock icon.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(
                        when (decision.result) {
                            AccessResult.LOGIN_REQUIRED -> FlickaRed.copy(alpha = 0.18f)
                            AccessResult.PURCHASE_REQUIRED -> NetflixRed.copy(alpha = 0.18f)
                            AccessResult.SUBSCRIPTION_REQUIRED -> FlickaPurple.copy(alpha = 0.22f)
                            else -> FlickaRed.copy(alpha = 0.15f)
                        }
                    )
                    .border(2.dp, when (decision.result) {
                        AccessResult.LOGIN_REQUIRED -> FlickaRed.copy(alpha = 0.6f)
                        AccessResult.PURCHASE_REQUIRED -> NetflixRed.copy(alpha = 0.6f)
                        AccessResult.SUBSCRIPTION_REQUIRED -> FlickaPurple.copy(alpha = 0.6f)
                        else -> FlickaRed.copy(alpha = 0.4f)
                    }, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon branch mirrors the colour branch: account for login, cart for purchase,
                // star for subscription, and a lock otherwise.
                Icon(
                    imageVector = when (decision.result) {
                        AccessResult.LOGIN_REQUIRED -> Icons.Default.AccountCircle
                        AccessResult.PURCHASE_REQUIRED -> Icons.Default.ShoppingCart
                        AccessResult.SUBSCRIPTION_REQUIRED -> Icons.Default.Star
                        else -> Icons.Default.Lock
                    },
                    contentDescription = null,
                    tint = statusColor,
                    modifier = Modifier.size(40.dp)
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Headline & Describe
            if (item != null) {
                // The title and its spacer are emitted only when an item was passed.
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleLarge,
                    color = TextPrimary,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
            }

            // The headline is fixed text per result, with a generic fallback for any other result.
            Text(
                text = when (decision.result) {
                    AccessResult.LOGIN_REQUIRED -> "Sign In Required"
                    AccessResult.PURCHASE_REQUIRED -> "Buy to Unlock Movie"
                    AccessResult.SUBSCRIPTION_REQUIRED -> "Cinevo Subscription Required"
                    else -> "Access Required"
                },
                style = MaterialTheme.typography.headlineSmall,
                color = statusColor,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.height(10.dp))

            // For the three known results the body is fixed copy, and any other result shows
            // decision.reason, so that field is the only text a caller can supply.
            Text(
                text = when (decision.result) {
                    AccessResult.LOGIN_REQUIRED -> "You need an active Cinevo account to stream movies or series. Sign in or create a free account in seconds."
                    // The price comes straight from the decision, so a decision with priceKes 50
                    // for an item titled "Rush" reads "Unlock 'Rush' for KES 50."; with no item
                    // the title part becomes "this movie".
                    AccessResult.PURCHASE_REQUIRED -> "Unlock '${item?.title ?: "this movie"}' for KES ${decision.priceKes}. Enjoy unlimited ad-free streaming and offline downloads."
                    AccessResult.SUBSCRIPTION_REQUIRED -> "Choose a Cinevo streaming pass starting at KES 30/day or KES 450/month for unlimited street cinema."
                    else -> decision.reason
                },
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Actionable Buttons
            when (decision.result) {
                // Both login buttons call the same onNavigateToAuth, so choosing between sign-in
                // and account creation is left to the auth screen.
                AccessResult.LOGIN_REQUIRED -> {
                    Button(
                        onClick = onNavigateToAuth,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FlickaRed)
                    ) {
                        Icon(Icons.Default.Login, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Sign In", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = onNavigateToAuth,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextPrimary),
                        border = BorderStroke(1.dp, FlickaCardBorder)
                    ) {
                        Text("Create Free Account", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }

                AccessResult.PURCHASE_REQUIRED -> {
                    // The waiting card appears only after an order id came back; it stays up even
                    // if the checkout page failed to open.
                    if (orderCreated) {
                        // Live waiting state
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, NetflixRed.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = FlickaSurface)
                        ) {
                            Column(
                                modifier = Modifier.padding(18.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = NetflixRed,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = "Awaiting M-Pesa / Paystack Payment...",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = NetflixRed,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = "Complete checkout in the browser window. Once confirmed, your movie will unlock automatically.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = TextSecondary,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(14.dp))
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // Force a check to see if order status synced
                                            val decision2 = accessRepository.checkAccess(
                                                decision.contentId,
                                                item?.accessType ?: AccessType.DJ_MOVIE,
                                                decision.priceKes
                                            )
                                            // Only ALLOWED leads anywhere; every other result
                                            // leaves the card as it is and shows no message.
                                            if (decision2.result == AccessResult.ALLOWED) {
                                                onAccessGranted()
                                            }
                                        }
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = NetflixRed)
                                ) {
                                    Text("Refresh Access Status", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    } else {
                        // Pay Button
                        Button(
                            onClick = {
                                scope.launch {
                                    // The signed-in user is read at click time rather than at
                                    // composition, so a sign-in that happens while the screen is
                                    // open is still picked up.
                                    val currentUser = auth.currentUser
                                    // Returning before isCreatingOrder is set means a signed-out
                                    // tap never leaves the button disabled.
                                    if (currentUser == null) {
                                        onNavigateToAuth()
                                        return@launch
                                    }

                                    // The flag is set before the suspend call and cleared right
                                    // after, so the spinner covers exactly the order creation and
                                    // not the checkout launch.
                                    isCreatingOrder = true
                                    // The content type is fixed to dj_movie whatever the item's
                                    // accessType is; a null return means no order was made.
                                    val createdOrderId = accessRepository.createPurchaseOrder(
                                        contentId = decision.contentId,
                                        contentTitle = item?.title ?: "DJ Movie",
                                        contentType = "dj_movie",
                                        priceKes = decision.priceKes
                                    )
                                    isCreatingOrder = false

                                    // When createdOrderId is null the flow ends here, with the
                                    // button enabled again and no error shown.
                                    if (createdOrderId != null) {
                                        // Setting orderId starts the Firestore listener via the
                                        // effect key, and orderCreated switches the UI to the
                                        // waiting card.
                                        orderId = createdOrderId
                                        orderCreated = true

                                        // Launch web checkout inside Custom Tabs
                                        try {
                                            // A user without an email still gets a checkout link,
                                            // because null becomes an empty string before
                                            // encoding.
                                            val email = currentUser.email
                                            val encodedEmail = URLEncoder.encode(email ?: "", "UTF-8")
                                            // The order id in the query is what ties the web
                                            // payment to the Firestore document the listener is
                                            // watching.
                                            val checkoutUrl = "https://cinevo.example/checkout?type=dj_movie&contentId=${decision.contentId}&orderId=$createdOrderId&email=$encodedEmail"

                                            // The builder shows the page title and a fixed toolbar
                                            // colour; setToolbarColor takes the int that
                                            // parseColor returns from the hex string.
                                            val builder = CustomTabsIntent.Builder()
                                            builder.setShowTitle(true)
                                            builder.setToolbarColor(android.graphics.Color.parseColor("#101015"))
                                            val customTabsIntent = builder.build()
                                            customTabsIntent.launchUrl(context, Uri.parse(checkoutUrl))
                                        } catch (e: Exception) {
                                            // Fallback: open the payment page in the browser
                                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://paystack.shop/pay/YOUR_PAYMENT_PAGE"))
                                            // Any exception from building or launching the Custom
                                            // Tab leads here, and this fallback URL carries no
                                            // order id or email, so the order cannot be matched
                                            // from the link alone.
                                            context.startActivity(browserIntent)
                                        }
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = !isCreatingOrder,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = NetflixRed)
                        ) {
                            // While the order is being created, the spinner replaces the icon and
                            // label inside the same 52 dp button.
                            if (isCreatingOrder) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                                Spacer(modifier = Modifier.width(8.dp))
                                // The label repeats the decision's price, so priceKes 50 reads
                                // "Buy Movie · KES 50".
                                Text("Buy Movie · KES ${decision.priceKes}", fontSize = 16.sp, fontWeight = FontWeight.Black, color = Color.White)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // This lets a user who paid earlier, or whose listener missed the update,
                    // re-check without creating a new order.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The access type falls back to DJ_MOVIE when the item is null or
                                // has no type, and the price is passed unchanged from the
                                // decision.
                                val decision2 = accessRepository.checkAccess(
                                    decision.contentId,
                                    item?.accessType ?: AccessType.DJ_MOVIE,
                                    decision.priceKes
                                )
                                // A denied or unchanged result is silent here too, so repeated
                                // taps simply re-query.
                                if (decision2.result == AccessResult.ALLOWED) {
                                    onAccessGranted()
                                }
                            }
                        }
                    ) {
                        Text("I already paid. Check Access", fontSize = 12.sp, color = TextSecondary)
                    }
                }

                // Subscriptions are not bought on this screen; the button only hands off to
                // onNavigateToSubscription.
                AccessResult.SUBSCRIPTION_REQUIRED -> {
                    Button(
                        onClick = onNavigateToSubscription,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FlickaPurple)
                    ) {
                        Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("View Streaming Passes", fontSize = 16.sp, fontWeight = FontWeight.Black)
                    }
                }

                else -> {}
            }
        }
    }
}

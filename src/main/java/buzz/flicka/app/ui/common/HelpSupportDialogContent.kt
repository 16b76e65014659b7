/*
 * Renders the body of the help and support dialog as a stateless composable: the caller owns every
 * piece of state (selected tab, chat messages, draft text, typing flag, expanded FAQ index), and
 * this code only reads and writes it. A two-tab row switches between an assistant chat pane and a
 * contact-and-FAQ pane. The tab code handles only the indices 0 and 1. In the chat pane, quick
 * chips, the keyboard send action and the send button all route text into sendMessage, together
 * with the shared message list, scroll state, scope and typing flag. Messages render through
 * ChatBubble, followed by an animated typing indicator. The second pane launches external chat and
 * email intents and shows an accordion of FAQ entries in which at most one answer is open.
 */
package buzz.flicka.app.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat

/**
 * Takes state holders instead of plain values, so tab taps, typed text and FAQ toggles write
 * straight into the caller's state and recompose every reader. selectedTab must hold 0 or 1: the
 * indicator indexes tabPositions with it, so any other value throws there, and neither pane would
 * match. user, scope and timeFormat are never read here; they are only handed on to sendMessage.
 */
@Composable
internal fun HelpSupportDialogContent(
    effectiveBottomPadding: Dp,
    onDismiss: () -> Unit,
    selectedTab: MutableIntState,
    userEmail: String,
    timeFormat: SimpleDateFormat,
    user: FirebaseUser?,
    scope: CoroutineScope,
    chatListState: LazyListState,
    messages: SnapshotStateList<ChatMessage>,
    inputText: MutableState<String>,
    isTyping: MutableState<Boolean>,
    context: Context,
    expandedFaqIndex: MutableIntState
) {
    // The bottom inset comes from the caller through effectiveBottomPadding. Each pane below uses
    // weight(1f), so it takes whatever height is left after the header, the tab row and the fixed
    // spacers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp, bottom = effectiveBottomPadding)
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar badge clips to a circle before filling it, so the red background is
                // drawn round rather than as a 42dp square.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(netflixRed),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.SupportAgent,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp)
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        "Flicka Support Desk",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The green dot and the "Online" label are fixed content and do not
                        // reflect any connection or backend state.
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF4CAF50))
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            "Online · Instant response",
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // IconButton handles the tap and calls onDismiss. bounceClick is added here with no
            // handler of its own.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.bounceClick()
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close",
                    tint = textSecondary,
                    modifier = Modifier.size(24.dp)
                )
            }
        }

        // The tab row after this spacer builds each tab from a Triple of title, unselected icon
        // and selected icon. A tap simply writes that tab's index into selectedTab. The indicator
        // reads tabPositions[selectedTab.intValue], so with two tabs only the values 0 and 1 are
        // valid.
        Spacer(modifier = Modifier.height(14.dp))

        // ── Tab Row ──
        TabRow(
            selectedTabIndex = selectedTab.intValue,
            containerColor = flickaSurface,
            contentColor = netflixRed,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
                    color = netflixRed
                )
            },
            tabs = {
                val tabList = listOf(
                    Triple("AI Chat", Icons.Outlined.Chat, Icons.Filled.Chat),
                    Triple("WhatsApp", Icons.Outlined.Chat, Icons.Filled.Chat)
                )
                tabList.forEachIndexed { index, (title, unselectedIcon, selectedIcon) ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = {
                            selectedTab.intValue = index
                        },
                        icon = {
                            Icon(
                                imageVector = if (selectedTab.intValue == index) selectedIcon else unselectedIcon,
                                contentDescription = title,
                                tint = if (selectedTab.intValue == index) netflixRed else textSecondary,
                                modifier = Modifier.size(20.dp)
                            )
                        },
                        text = {
                            Text(
                                title,
                                fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal,
                                color = if (selectedTab.intValue == index) netflixRed else textSecondary,
                                fontSize = 13.sp
                            )
                        }
                    )
                }
            }
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Two separate if checks choose the pane rather than an if/else, so a tab value other than
        // 0 or 1 shows no pane at all. Whichever pane is shown takes weight(1f) inside the outer
        // column.
        if (selectedTab.intValue == 0) {
            // ── AI Chat Tab ──
            Column(modifier = Modifier.weight(1f)) {
                // Quick Action Chips
                LazyRow(
                    modifier = Modifier.padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A chip sends its own label as the message text instead of reading the draft
                    // in inputText. The draft holder is still passed so sendMessage gets the same
                    // arguments from all three send paths.
                    items(QUICK_CHIPS) { chip ->
                        QuickChip(
                            text = chip,
                            onClick = {
                                sendMessage(userEmail, timeFormat, messages, user, scope, inputText, chatListState, isTyping, chip)
                            }
                        )
                    }
                }

                // Chat Messages
                LazyColumn(
                    state = chatListState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Bubbles are read by index from the snapshot list, so appending to messages
                    // recomposes this list. The items have no keys, so each bubble's remembered
                    // state is tied to its position, not to the message.
                    items(messages.size) { index ->
                        ChatBubble(messages[index])
                    }

                    // The typing indicator is a single extra item after every message, so it
                    // always sits below the last bubble and scrolls with them. The item exists
                    // even while isTyping is false; only its content is hidden.
                    item {
                        // Resolves to the Column's AnimatedVisibility, so the indicator animates in and out
                        AnimatedVisibility(visible = isTyping.value) {
                            // The infinite transition is created inside the AnimatedVisibility
                            // content, so the three dot animations exist only while that content
                            // is composed.
                            val infinite = rememberInfiniteTransition(label = "typing")
                            Box(modifier = Modifier.padding(4.dp, 8.dp)) {
                                // Each dot moves from 0 to -6dp and back, 500ms each way, in
                                // Reverse mode. A negative y offset lifts the dot, so the dots bob
                                // upward from their resting line.
                                val dot1Offset by infinite.animateFloat(
                                    initialValue = 0f, targetValue = -6f,
                                    animationSpec = infiniteRepeatable(
                                        tween(500, easing = EaseInOut),
                                        RepeatMode.Reverse
                                    ),
                                    label = "dot1"
                                )
                                // The second dot's tween carries a 160ms delay, so it starts after
                                // the first dot.
                                val dot2Offset by infinite.animateFloat(
                                    initialValue = 0f, targetValue = -6f,
                                    animationSpec = infiniteRepeatable(
                                        tween(500, delayMillis = 160, easing = EaseInOut),
                                        RepeatMode.Reverse
                                    ),
                                    label = "dot2"
                                )
                                // The third dot's 320ms delay is twice the second's, so the three
                                // dots rise in sequence from left to right.
                                val dot3Offset by infinite.animateFloat(
                                    initialValue = 0f, targetValue = -6f,
                                    animationSpec = infiniteRepeatable(
                                        tween(500, delayMillis = 320, easing = EaseInOut),
                                        RepeatMode.Reverse
                                    ),
                                    label = "dot3"
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The indicator bubble uses the same shape as an "ai"
                                    // ChatBubble (small bottom-start corner), so it reads as an
                                    // incoming reply. Clip, background and border all use that
                                    // shape, so the fill and the outline match.
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(20.dp, 20.dp, 20.dp, 4.dp))
                                            .background(flickaSurface)
                                            .border(1.dp, flickaCardBorder, RoundedCornerShape(20.dp, 20.dp, 20.dp, 4.dp))
                                            .padding(horizontal = 14.dp, vertical = 12.dp)
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // offset comes after size and before clip and
                                            // background, so the drawn circle moves while the 6dp
                                            // layout slot stays put. The spacers and the bubble
                                            // therefore do not shift as the dots bounce.
                                            Box(
                                                modifier = Modifier
                                                    .size(6.dp)
                                                    .offset(y = dot1Offset.dp)
                                                    .clip(CircleShape)
                                                    .background(netflixRed)
                                            )
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Box(
                                                modifier = Modifier
                                                    .size(6.dp)
                                                    .offset(y = dot2Offset.dp)
                                                    .clip(CircleShape)
                                                    .background(netflixRed)
                                            )
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Box(
                                                modifier = Modifier
                                                    .size(6.dp)
                                                    .offset(y = dot3Offset.dp)
                                                    .clip(CircleShape)
                                                    .background(netflixRed)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // This spacer separates the message list from the input row. The list's weight(1f)
                // keeps the input row pinned at the bottom of the pane however many messages there
                // are.
                Spacer(modifier = Modifier.height(8.dp))

                // Input Row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(flickaDark)
                        .padding(top = 6.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field's surface takes all the width left after the 8dp spacer and the
                    // 48dp send button. Its border turns red only when the draft contains
                    // non-whitespace text.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .defaultMinSize(minHeight = 48.dp),
                        shape = RoundedCornerShape(24.dp),
                        color = flickaSurface,
                        border = BorderStroke(
                            1.dp,
                            if (inputText.value.isNotBlank()) netflixRed else flickaCardBorder
                        )
                    ) {
                        // The field allows multiple lines but requests the Send IME action. That
                        // action calls sendMessage with the current draft, exactly as the send
                        // button does.
                        BasicTextField(
                            value = inputText.value,
                            onValueChange = { inputText.value = it },
                            modifier = Modifier
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                                .fillMaxWidth(),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(
                                color = textPrimary,
                                fontSize = 14.sp
                            ),
                            cursorBrush = SolidColor(netflixRed),
                            singleLine = false,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(
                                onSend = {
                                    sendMessage(userEmail, timeFormat, messages, user, scope, inputText, chatListState, isTyping, inputText.value)
                                }
                            ),
                            decorationBox = { innerTextField ->
                                if (inputText.value.isEmpty()) {
                                    // The placeholder checks isEmpty while the border and button
                                    // colors check isNotBlank. A draft of two spaces therefore
                                    // hides the placeholder but keeps the grey, inactive styling.
                                    Text(
                                        "Ask about recharge, ads, features...",
                                        color = Color(0xFF888888),
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontSize = 14.sp
                                    )
                                }
                                innerTextField()
                            }
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The button is never disabled; a blank draft only changes its colors. Clip
                    // comes before background, so the red or surface fill is drawn as a circle
                    // inside the 48dp box.
                    IconButton(
                        onClick = {
                            sendMessage(userEmail, timeFormat, messages, user, scope, inputText, chatListState, isTyping, inputText.value)
                        },
                        modifier = Modifier
                            .size(48.dp)
                            .bounceClick()
                            .clip(CircleShape)
                            .background(
                                if (inputText.value.isNotBlank()) netflixRed
                                else flickaSurface
                            )
                    ) {
                        Icon(
                            Icons.Default.Send,
                            contentDescription = "Send",
                            tint = if (inputText.value.isNotBlank()) Color.White else textSecondary,
                            modifier = Modifier
                                .padding(11.dp)
                                .size(20.dp)
                        )
                    }
                }
            }
        }

        // The second pane holds two contact cards side by side above a scrollable FAQ list that
        // fills the remaining height.
        if (selectedTab.intValue == 1) {
            // ── Contact & FAQ Tab ──
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Both cards take weight(1f), so the row splits evenly between them. Tapping
                    // this card fires an ACTION_VIEW intent for a fixed chat link with prefilled
                    // text. If startActivity throws because no app resolves the intent, the catch
                    // shows a short toast instead of crashing.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .bounceClick(onClick = {
                                try {
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://wa.me/15550100000?text=Hello%20Flicka%20Support")
                                        )
                                    )
                                } catch (e: Exception) {
                                    Toast.makeText(context, "WhatsApp is not installed", Toast.LENGTH_SHORT).show()
                                }
                            }),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF25D366).copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, Color(0xFF25D366).copy(alpha = 0.5f))
                    ) {
                        Text(
                            "WhatsApp",
                            color = Color(0xFF25D366),
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(14.dp)
                        )
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .bounceClick(onClick = {
                                try {
                                    // ACTION_SENDTO with a mailto: URI offers the intent only to
                                    // apps that handle mailto. The recipient comes from the URI
                                    // and the subject from EXTRA_SUBJECT. A failed launch falls
                                    // into the catch and shows a toast.
                                    val intent = Intent(Intent.ACTION_SENDTO)
                                    intent.data = Uri.parse("mailto:support@helpdesk.example")
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Flicka App Support")
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "No email client found", Toast.LENGTH_SHORT).show()
                                }
                            }),
                        shape = RoundedCornerShape(12.dp),
                        color = netflixRed.copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, netflixRed.copy(alpha = 0.5f))
                    ) {
                        Text(
                            "Email",
                            color = netflixRed,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(14.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    "FREQUENTLY ASKED QUESTIONS",
                    style = MaterialTheme.typography.labelSmall,
                    color = textTertiary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The list iterates over indices rather than over entries, so each row can
                    // compare its own index with expandedFaqIndex. Each FAQS entry destructures
                    // into a question and an answer.
                    items(FAQS.indices.toList()) { index ->
                        val (question, answer) = FAQS[index]
                        val expanded = expandedFaqIndex.intValue == index
                        // Tapping toggles the accordion: a tap on the open entry writes -1 (none
                        // open), and a tap on any other entry writes its index, which closes the
                        // previous one. For example, with entry 2 open, tapping 2 gives -1 and
                        // tapping 4 gives 4. The expanded entry also gets a red border.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .bounceClick(onClick = {
                                    expandedFaqIndex.intValue = if (expanded) -1 else index
                                }),
                            shape = RoundedCornerShape(12.dp),
                            color = flickaSurface,
                            border = BorderStroke(1.dp, if (expanded) netflixRed else flickaCardBorder)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text(
                                    question,
                                    color = textPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp
                                )
                                // The answer and its spacer are composed only when the entry is
                                // expanded, with no animation, so the card's height changes in a
                                // single step.
                                if (expanded) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    Text(
                                        answer,
                                        color = textSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ═══════════════════════════════════════════
// COMPOSE HELPER COMPONENTS
// ═══════════════════════════════════════════
@Composable
internal fun QuickChip(text: String, onClick: () -> Unit) {
    // Clip, background and border share one rounded shape, so the pill's fill and outline line up.
    // bounceClick sits before the padding, so it wraps the full padded pill, not just the text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(flickaSurface)
            .border(1.5.dp, netflixRed.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .bounceClick(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp)
    ) {
        Text(
            text,
            color = netflixRed,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp
        )
    }
}

@Composable
internal fun ChatBubble(message: ChatMessage) {
    // showCard starts false. The LaunchedEffect keyed on Unit runs once each time the bubble
    // enters composition, waits 80ms and then flips it to true. The scale then springs from 0.85
    // to 1 with medium-bouncy damping and low stiffness, which gives a soft overshoot. Because a
    // lazy list drops bubbles that scroll away, a rebuilt bubble plays this entrance again.
    var showCard by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        delay(80)
        showCard = true
    }
    val scale by animateFloatAsState(
        targetValue = if (showCard) 1f else 0.85f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "bubble"
    )

    // The sender string selects the fill. "me" gets red, "system" gets a dark tint, and both "ai"
    // and any unknown sender fall back to flickaSurface. For example, a sender of "bot" renders
    // like "ai" in color but takes the plain 12dp shape below.
    val containerColor = when (message.sender) {
        "me" -> netflixRed
        "ai" -> flickaSurface
        "system" -> Color(0xFF2A0A0A)
        else -> flickaSurface
    }
    // The corner radii are given in the order topStart, topEnd, bottomEnd, bottomStart. "me"
    // bubbles get the small 4dp corner at bottom-end, the side they align to. "ai" bubbles get it
    // at bottom-start.
    val shape = when (message.sender) {
        "me" -> RoundedCornerShape(20.dp, 20.dp, 4.dp, 20.dp)
        "ai" -> RoundedCornerShape(20.dp, 20.dp, 20.dp, 4.dp)
        "system" -> RoundedCornerShape(12.dp)
        else -> RoundedCornerShape(12.dp)
    }
    // Only "system" messages get an outline. Every other sender passes null, so its Surface draws
    // no border.
    val border = if (message.sender == "system") BorderStroke(0.5.dp, netflixRed.copy(alpha = 0.3f)) else null

    // graphicsLayer applies the scale at draw time, so the row's measured size never changes and
    // the neighbouring bubbles do not move during the spring. The layer comes before the padding,
    // so the padding scales along with the bubble around the center of the full-width row.
    Row(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .padding(4.dp, 3.dp)
            .fillMaxWidth(),
        horizontalArrangement = if (message.sender == "me") Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // widthIn(max = 280.dp) makes long messages wrap at 280dp, while short messages shrink to
        // fit their text. The row's arrangement then pushes "me" bubbles to the end and all other
        // senders to the start.
        Surface(
            shape = shape,
            color = containerColor,
            border = border,
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            Column {
                // "me" text is white for contrast against the red fill. "system" text drops to
                // 11sp, and every other sender uses 13sp at the same 18sp line height.
                Text(
                    text = message.text,
                    color = if (message.sender == "me") Color.White else textPrimary,
                    fontSize = if (message.sender == "system") 11.sp else 13.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    lineHeight = 18.sp
                )
                // message.time is shown exactly as stored. ChatBubble does no formatting of its
                // own; the only formatter here, timeFormat, is handed to sendMessage.
                Text(
                    message.time,
                    color = Color(0xFF888888),
                    fontSize = 9.sp,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 4.dp)
                )
            }
        }
    }
}

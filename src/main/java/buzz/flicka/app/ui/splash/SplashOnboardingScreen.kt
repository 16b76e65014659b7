/*
 * Lays out a centred welcome column with the mark, a heading, a tagline, a full-width primary
 * button and a text button. It holds no state of its own, and each button calls its callback
 * directly, so what Get Started and Skip lead to is decided by the caller.
 */
package buzz.flicka.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.R
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.scaffoldBackground
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/** First-time onboarding: what Flicka is, then Get Started or Skip (both lead Home). */
@Composable
fun SplashOnboardingScreen(onGetStarted: () -> Unit, onSkip: () -> Unit) {
    // The column centres its children both ways. The 24.dp padding keeps the full-width button off
    // the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scaffoldBackground)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The mark is drawn at a fixed 96.dp, whatever size the drawable is.
        Image(
            painter = painterResource(R.drawable.flicka_mark),
            contentDescription = "Flicka",
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(24.dp))
        // The spacers above and below give 24.dp, 8.dp and then 32.dp between the blocks, so the
        // button sits further from the text than the heading does from the tagline.
        Text("Welcome to Flicka", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Movies and DJ-narrated series, streamed or downloaded to watch anywhere.",
            color = textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // onGetStarted is passed as the handler itself, so a tap runs it with no step in between.
        // fillMaxWidth here spans the column's width minus its 48.dp of horizontal padding.
        Button(
            onClick = onGetStarted,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
        ) { Text("Get Started", fontWeight = FontWeight.Bold) }
        // Skip is drawn as a lighter text button in the secondary colour, below the main action.
        TextButton(onClick = onSkip) { Text("Skip", color = textSecondary) }
    }
}

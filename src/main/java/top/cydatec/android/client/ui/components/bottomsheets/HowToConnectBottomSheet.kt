/*
 * Builds the "how to connect" bottom-sheet panel: a title bar wired to a close callback, then two
 * numbered tip cards separated by fixed 35dp gaps. HowToConnectContent reads string and drawable
 * resources and passes them to TipCard. TipCard lays the tip image over a grey rounded card and
 * puts a number badge beside the tip text. The text is built by highlightText, which colours each
 * occurrence of the keyword with themeColor. The preview renders the panel with default arguments.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun HowToConnectContent(
    modifier: Modifier = Modifier,
    onClickClose: () -> Unit = {}
) {
    // Clip comes before background, so the white fill gets rounded top corners. The bottom padding
    // and navigationBarsPadding come after background, so the white area also extends behind them.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White)
            .padding(bottom = 20.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title bar
        BottomSheetTitleBar(
            title = stringResource(id = R.string.text_how_to_connect_title),
            onClose = onClickClose
        )

        // The same 35dp spacer also follows the last card, which leaves equal space below it.
        Spacer(modifier = Modifier.height(35.dp))

        // The first tip
        TipCard(
            tipImageId = R.drawable.img_how_to_connect_first,
            numberImageId = R.drawable.ic_number_one,
            text = stringResource(id = R.string.text_connect_tip_one),
            highlightText = stringResource(id = R.string.text_connect_keyword_one)
        )

        Spacer(modifier = Modifier.height(35.dp))

        // The second tip
        TipCard(
            tipImageId = R.drawable.img_how_to_connect_second,
            numberImageId = R.drawable.ic_number_two,
            text = stringResource(id = R.string.text_connect_tip_two),
            highlightText = stringResource(id = R.string.text_connect_keyword_two)
        )

        Spacer(modifier = Modifier.height(35.dp))
    }
}

@Composable
fun TipCard(
    modifier: Modifier = Modifier,
    @DrawableRes tipImageId: Int = R.drawable.img_how_to_connect_first,
    @DrawableRes numberImageId: Int = R.drawable.ic_number_one,
    text: String = "",
    highlightText: String = ""
) {
    // The outer width is fixed at 275dp. Box stacks its children, so the grey background and the
    // image column overlap instead of following one another.
    Box(
        modifier = modifier.width(275.dp)
    ) {
        // Tip card background
        Box(
            modifier = Modifier
                .padding(top = 15.dp)
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFF5F5F5))
        )

        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Tip image
            Image(
                painter = painterResource(id = tipImageId),
                contentDescription = null
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Number tip
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Because of the clip, themeColor fills a circle behind the number drawable rather
                // than a square.
                Image(
                    painter = painterResource(id = numberImageId),
                    contentDescription = null,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(themeColor)
                )

                Spacer(modifier = Modifier.width(5.dp))

                // Only the keyword takes themeColor; all other text is drawn in the grey set
                // below.
                Text(
                    text = highlightText(text, highlightText, themeColor),
                    color = Color(0xFF666666),
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Splits fullText into plain and coloured runs, matching case-sensitively and without overlaps.
 * For example, with "tap OK then OK" and "OK": the first search finds index 4, so "tap " is
 * appended and a styled "OK" follows, with the index moving to 6. The next search finds 12, so "
 * then " and a styled "OK" are appended, the index reaches 14, and the loop ends. An empty
 * fullText returns an empty string.
 */
fun highlightText(
    fullText: String,
    highlightText: String,
    highlightColor: Color
): AnnotatedString = buildAnnotatedString {
    // An empty keyword would never advance the index
    if (highlightText.isEmpty()) {
        append(fullText)
        return@buildAnnotatedString
    }

    val fullTextLength = fullText.length
    var currentIndex = 0

    while (currentIndex < fullTextLength) {
        // A missing keyword (-1) is treated as the text length, so the remainder is appended
        // unstyled and the loop ends.
        val startIndex = fullText.indexOf(highlightText, currentIndex).let {
            if (it == -1) fullTextLength else it
        }

        append(fullText.substring(currentIndex, startIndex))

        if (startIndex != fullTextLength) {
            withStyle(style = SpanStyle(color = highlightColor)) {
                append(highlightText)
            }
            // Searching resumes just past the match, so matches never overlap and the loop always
            // advances.
            currentIndex = startIndex + highlightText.length
        } else {
            currentIndex = fullTextLength
        }
    }
}

/**
 * Renders the panel with a close callback that does nothing.
 */
@Composable
@Preview
fun HowToConnectContentPreview() {
    HowToConnectContent()
}

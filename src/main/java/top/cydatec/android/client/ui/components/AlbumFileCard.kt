/*
 * Draws one album entry as a card: a cropped thumbnail loaded from the file's thumbUrl, with its
 * fileName on one line beneath. The fileType value picks the extras. When fileType is 0, a second
 * white rounded box is painted behind the card, offset by 6dp. When fileType is 2, a play icon is
 * laid over the thumbnail. The caller's modifier sets the card's size, and the content fills
 * whatever space that leaves.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.AlbumFile

@Composable
fun AlbumFileCard(modifier: Modifier = Modifier, file: AlbumFile) {
    Box(modifier = modifier.padding(10.dp)) {
        // This box is drawn before the main card, so it sits underneath it. Its 6dp offset to the
        // right and down lets its edge show at the lower right, which gives a stacked-card look.
        if (file.fileType == 0)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(x = 6.dp, y = 6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
            )

        // The shadow modifier clips by default when elevation is above zero, so the white
        // background that follows it also gets the 10dp rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(10.dp),
                    ambientColor = Color(0x0F000000)
                )
                .background(Color.White),

            ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp)
            ) {
                // Weight 1f gives the thumbnail all the height left after the name line. The name
                // therefore stays visible at any card size.
                Box(modifier = Modifier.weight(1f)) {
                    // The light gray background shows while the image loads, or when nothing
                    // loads. Crop fills the box without letterboxing.
                    AsyncImage(
                        model = file.thumbUrl,
                        contentDescription = "thumb",
                        modifier = Modifier
                            .background(Color.LightGray)
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )

                    // The icon is composed after the image, so it is drawn on top, centered over
                    // the thumbnail.
                    if (file.fileType == 2) {
                        Image(
                            painter = painterResource(R.drawable.ic_play),
                            contentDescription = "play button",
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }

                // With softWrap off and maxLines 1, a long name is cut with an ellipsis and never
                // grows the card's height.
                Text(
                    text = file.fileName,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth(),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Renders the card with placeholder values for the IDE preview.
 */
@Preview(showBackground = true)
@Composable
fun AlbumFileCardPreview() {
    AlbumFileCard(
        file = AlbumFile(
            "asdasdqwdlkjslkdjasldjklkjasd",
            "asdasd",
            "asdasd",
            "https://images.freeimages.com/images/large-previews/6cf/http-1237975.jpg",
            "https://images.freeimages.com/images/large-previews/6cf/http-1237975.jpg",
            2
        )
    )
}

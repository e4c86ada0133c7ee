/*
 * Renders the device picker: a title bar with a search toggle, an optional model search field, and
 * a two-column grid of device cards built from the view model's sections. Typed search text is
 * normalised and matched by prefix against the view model's model index, and that index yields
 * vid/pid keys used to keep only matching products. Tapping a card either passes the device
 * straight to onDeviceClick or, for a device whose isJoycon is true, first opens a bottom-sheet
 * dialog asking for a side. The dialog animates in and out and only reports the chosen side,
 * through a copy of the device, after its exit animation finishes.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceSection
import top.cydatec.android.client.data.model.JoyconProduct
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.ProductListViewModel
import top.cydatec.android.client.utils.ImageUtils
import java.util.Locale

/**
 * 设备选择页面。
 */
@Composable
fun DeviceSelectScreen(
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    navController: NavController,
    viewModel: ProductListViewModel = hiltViewModel(),
    onDeviceClick: (Device) -> Unit = {}
) {
    val deviceList = viewModel.deviceList
    val deviceModelIndex = viewModel.modelIndex
    // Search visibility and text use rememberSaveable and survive recreation, while the pending
    // Joycon device below uses plain remember and is lost then, closing the dialog.
    var isModelSearchVisible by rememberSaveable { mutableStateOf(false) }
    var modelSearchText by rememberSaveable { mutableStateOf("") }
    var selectedJoyconDevice by remember { mutableStateOf<Device?>(null) }
    // Recomputed only when the device list, the model index or the search text changes; hiding the
    // search also clears the text, so the filter is then a no-op that returns the full list.
    val visibleDeviceList = remember(deviceList, deviceModelIndex, modelSearchText) {
        filterDeviceSections(deviceList, deviceModelIndex, modelSearchText)
    }
    // The empty hint needs visible search and non-blank text; with a real query the filter drops
    // every empty section, so an empty result list makes all() return true and the hint appears.
    val showSearchEmptyView = isModelSearchVisible &&
        modelSearchText.isNotBlank() &&
        visibleDeviceList.all { it.products.isEmpty() }

    IINETheme {
        Column(
            modifier = modifier
                .background(
                    color = Color(0xFFF5F5F5),
                )
        ) {
            AppBar(
                title = stringResource(R.string.title_select_device),
                containerColor = Color(0xFFF5F5F5),
                showBackButton = showBackButton,
                actions = {
                    IconButton(
                        onClick = {
                            if (isModelSearchVisible) {
                                isModelSearchVisible = false
                                // Clearing here keeps a hidden query from still filtering the
                                // grid.
                                modelSearchText = ""
                            } else {
                                isModelSearchVisible = true
                            }
                        },
                        modifier = Modifier.padding(end = 4.dp)
                    ) {
                        Icon(
                            imageVector = if (isModelSearchVisible) {
                                Icons.Filled.Close
                            } else {
                                Icons.Filled.Search
                            },
                            contentDescription = null,
                            tint = Color(0xFF333333)
                        )
                    }
                },
                onBack = {
                    navController.navigateUp()
                }
            )
            // The field leaves composition when the search is hidden, so each reopening runs its
            // focus effect again.
            if (isModelSearchVisible) {
                DeviceModelSearchField(
                    value = modelSearchText,
                    onValueChange = { modelSearchText = it }
                )
            }
            // The Box stacks the empty-result hint on top of the grid, which stays composed even
            // when it has no items.
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // Joycon devices are held back until a side is chosen; every other device goes
                // straight to the caller.
                DeviceList(
                    deviceList = visibleDeviceList,
                    onDeviceClick = { device ->
                        if (device.isJoycon) {
                            selectedJoyconDevice = device
                        } else {
                            onDeviceClick(device)
                        }
                    }
                )
                if (showSearchEmptyView) {
                    DeviceSearchEmptyView()
                }
            }
        }
        // The dialog stays composed while a device is pending; both of its callbacks clear that
        // state, which removes it.
        selectedJoyconDevice?.let { device ->
            JoyconSideSelectionDialog(
                device = device,
                onDismiss = { selectedJoyconDevice = null },
                onSideSelected = { side ->
                    selectedJoyconDevice = null
                    onDeviceClick(device.copy(joyconSide = side))
                }
            )
        }
    }
}

/**
 * Search text field that takes focus when it first appears and offers a clear button only while it
 * holds text.
 */
@Composable
private fun DeviceModelSearchField(
    value: String,
    onValueChange: (String) -> Unit
) {
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so focus is requested once per entry into composition rather than on every
    // keystroke.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Single line with an ASCII keyboard and a Search IME action; the text is owned by the caller
    // through value and onValueChange.
    TextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Search
        ),
        placeholder = {
            Text(text = stringResource(R.string.hint_model_search))
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null
            )
        },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // Clearing goes through onValueChange, so the caller's state, and with it the
                // filter, is reset as well.
                IconButton(
                    onClick = { onValueChange("") }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .focusRequester(focusRequester),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = Color(0xFFEC2333),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/**
 * Centered icon and message shown over the grid when a non-blank search matches no products.
 */
@Composable
private fun DeviceSearchEmptyView(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color(0xFF999999)
        )
        Text(
            text = stringResource(R.string.text_model_search_empty),
            color = Color(0xFF999999),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}

/**
 * Keeps only the products whose vid/pid pair is listed under a model that starts with the
 * normalised search text, and drops any section left empty.
 */
private fun filterDeviceSections(
    deviceList: List<DeviceSection>,
    deviceModelIndex: Map<String, List<String>>,
    rawSearchText: String
): List<DeviceSection> {
    // Text is trimmed and upper-cased with Locale.ROOT, then prefixed with "L" unless it already
    // starts with it; for example " 12a " becomes "L12A" and "l5" becomes "L5".
    val searchText = rawSearchText.trim().uppercase(Locale.ROOT).let { text ->
        if (text.isEmpty() || text.startsWith("L")) text else "L$text"
    }
    // Blank or whitespace-only input returns the original list unchanged.
    if (searchText.isEmpty()) {
        return deviceList
    }

    // Model keys are upper-cased before the prefix test, so "L12A" matches a key "l12a-x"; the
    // lists under all matching models are merged and lower-cased into one set.
    val matchedDeviceKeys = deviceModelIndex
        .filterKeys { model -> model.uppercase(Locale.ROOT).startsWith(searchText) }
        .values
        .flatten()
        .map { it.lowercase(Locale.ROOT) }
        .toSet()

    // Sections are copied with their filtered products, so the original section objects are left
    // as they are.
    return deviceList.mapNotNull { section ->
        val products = section.products.filter { product ->
            val vid = product.vid?.lowercase(Locale.ROOT)
            val pid = product.pid?.lowercase(Locale.ROOT)
            // A product needs both vid and pid to match; its key is built as "vid_pid" in lower
            // case, for example "abc" and "12" give "abc_12".
            vid != null && pid != null && "${vid}_${pid}" in matchedDeviceKeys
        }
        // Sections with no surviving product return null, and mapNotNull removes them from the
        // result.
        if (products.isEmpty()) {
            null
        } else {
            section.copy(products = products)
        }
    }
}

/**
 * 设备列表。
 */
@Composable
fun DeviceList(
    modifier: Modifier = Modifier,
    deviceList: List<DeviceSection> = emptyList(),
    onDeviceClick: (Device) -> Unit = {}
) {
    // The navigation bar inset is added to the grid's bottom padding so the last row can scroll
    // clear of the system bar.
    val insets = WindowInsets.navigationBars
    val padding = insets.asPaddingValues()

    // Fixed two columns with 15 dp gaps both ways and 20 dp side margins.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 20.dp,
            top = 15.dp,
            end = 20.dp,
            bottom = padding.calculateBottomPadding() + 15.dp
        ),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        // Sections are flattened into one run of grid items in list order; no section header is
        // emitted.
        deviceList.forEach { section ->
            items(section.products.size) { index ->
                val device = section.products[index]
                // The drawable id is looked up from the device's image name on each item
                // composition.
                val imageRes = ImageUtils.getDrawableIdByName(
                    LocalContext.current,
                    device.image
                )
                DeviceListItem(
                    title = device.name,
                    image = imageRes,
                    onClick = {
                        onDeviceClick(device)
                    }
                )
            }
        }
    }
}

/**
 * Full-width centered text with 16 dp padding on every side.
 */
@Composable
fun DeviceSectionTitle(
    modifier: Modifier = Modifier,
    title: String
) {
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        style = LocalTextStyle.current.copy(
            textAlign = TextAlign.Center
        )
    )
}

/**
 * Fixed-height white card with rounded corners; the whole card is the click target.
 */
@Composable
fun DeviceListItem(
    modifier: Modifier = Modifier,
    title: String,
    image: Int = R.drawable.gamepad_1002_2016_small,
    onClick: () -> Unit = {}
) {
    Box(
        modifier = Modifier
            .height(185.dp)
            .clip(
                RoundedCornerShape(
                    10.dp
                )
            )
            .background(
                Color.White,
            )
            .clickable(
                onClick = onClick
            )
    ) {
        // The image sits at the card's center, shifted up 20 dp to leave room for the title, which
        // is placed 39 dp above the bottom edge.
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier
                .size(100.dp, 80.dp)
                .align(Alignment.Center)
                .offset(y = -(20).dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = title,
            modifier = Modifier
                .padding(bottom = 39.dp)
                .align(Alignment.BottomCenter),
            color = Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Bottom sheet over a dimmed scrim that asks which side of a Joycon to use; all ways of closing go
 * through closeWithAnimation.
 */
@Composable
private fun JoyconSideSelectionDialog(
    device: Device,
    onDismiss: () -> Unit,
    onSideSelected: (JoyconSide) -> Unit
) {
    // One duration drives the fade, the slide and the delay before callbacks, so they finish
    // together.
    val animationDurationMillis = 300
    val scope = rememberCoroutineScope()
    // Starts false so AnimatedVisibility has a change to animate once the effect below sets it to
    // true.
    val isDialogVisible = remember { mutableStateOf(false) }
    // Set on the first close and never reset, so later taps, back presses or scrim clicks during
    // the exit are ignored.
    val isClosing = remember { mutableStateOf(false) }
    val scrimInteractionSource = remember { MutableInteractionSource() }
    val dialogInteractionSource = remember { MutableInteractionSource() }

    // Hides the content to start the exit animations, then after the duration runs afterClose,
    // which defaults to onDismiss; a side choice passes its own callback instead.
    fun closeWithAnimation(afterClose: () -> Unit = onDismiss) {
        if (isClosing.value) {
            return
        }
        isClosing.value = true
        isDialogVisible.value = false
        // This scope belongs to the dialog's composition, so if it leaves composition within the
        // 300 ms the callback does not run.
        scope.launch {
            delay(animationDurationMillis.toLong())
            afterClose()
        }
    }

    // Runs after the first frame with visibility false, turning it true to play the enter fade and
    // slide.
    LaunchedEffect(Unit) {
        isDialogVisible.value = true
    }

    // With usePlatformDefaultWidth off, the dialog window can span the full width so the scrim and
    // sheet reach the screen edges.
    Dialog(
        onDismissRequest = {
            closeWithAnimation()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            AnimatedVisibility(
                visible = isDialogVisible.value,
                enter = fadeIn(animationSpec = tween(durationMillis = animationDurationMillis)),
                exit = fadeOut(animationSpec = tween(durationMillis = animationDurationMillis))
            ) {
                // Semi-transparent scrim that closes the dialog on tap, with no ripple.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x99000000))
                        .clickable(
                            interactionSource = scrimInteractionSource,
                            indication = null
                        ) {
                            closeWithAnimation()
                        }
                )
            }
            // The sheet enters from below and leaves downward, offset by its own full height,
            // while the scrim fades.
            AnimatedVisibility(
                visible = isDialogVisible.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(
                    animationSpec = tween(
                        durationMillis = animationDurationMillis
                    )
                ) { fullHeight -> fullHeight },
                exit = slideOutVertically(
                    animationSpec = tween(
                        durationMillis = animationDurationMillis
                    )
                ) { fullHeight -> fullHeight }
            ) {
                // The empty clickable gives the sheet its own pointer handler, so taps on its
                // blank areas are taken by the sheet and do not reach the scrim behind it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 20.dp,
                                topEnd = 20.dp
                            )
                        )
                        .background(Color.White)
                        .clickable(
                            interactionSource = dialogInteractionSource,
                            indication = null
                        ) {},
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.title_select_joycon_side),
                        color = Color(0xFF191919),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 24.dp,
                                top = 24.dp,
                                end = 24.dp
                            )
                    )
                    Text(
                        text = stringResource(R.string.text_select_joycon_side_tip),
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 24.dp,
                                top = 8.dp,
                                end = 24.dp
                            )
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 24.dp,
                                top = 24.dp,
                                end = 24.dp
                            )
                            .height(140.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each side closes with animation first and reports the side only after
                        // the exit, so onDismiss is not called on this path.
                        JoyconSideOption(
                            modifier = Modifier.weight(1f),
                            title = stringResource(R.string.text_left_controller),
                            image = joyconSelectionImage(device, JoyconSide.LEFT),
                            onClick = {
                                closeWithAnimation {
                                    onSideSelected(JoyconSide.LEFT)
                                }
                            }
                        )
                        JoyconSideOption(
                            modifier = Modifier.weight(1f),
                            title = stringResource(R.string.text_right_controller),
                            image = joyconSelectionImage(device, JoyconSide.RIGHT),
                            onClick = {
                                closeWithAnimation {
                                    onSideSelected(JoyconSide.RIGHT)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the picture for one side: a fixed pair of selection drawables when JoyconProduct.isJoycon
 * accepts the vid and pid, otherwise the resource manager's image for that side.
 */
private fun joyconSelectionImage(device: Device, side: JoyconSide): Int {
    if (JoyconProduct.isJoycon(device.vid, device.pid)) {
        return when (side) {
            JoyconSide.RIGHT -> R.drawable.gamepad_1013_3002_r_select
            JoyconSide.LEFT -> R.drawable.gamepad_1013_3002_l_select
        }
    }
    // In the fallback, the device's style and the requested side are passed along, and only the
    // front image is used.
    return DeviceResourceManager.getDeviceImage(
        vid = device.vid,
        pid = device.pid,
        style = device.style,
        joyconSide = side
    ).front
}

/**
 * Equal-weight tappable tile showing the side's image above its label on a light grey rounded
 * background.
 */
@Composable
private fun JoyconSideOption(
    modifier: Modifier = Modifier,
    title: String,
    image: Int,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF5F5F5))
            .clickable(onClick = onClick)
            .padding(
                start = 8.dp,
                top = 12.dp,
                end = 8.dp,
                bottom = 4.dp
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.size(96.dp, 78.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            color = Color(0xFF191919),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Preview of a single card using the default image.
 */
@Preview
@Composable
fun DeviceListPreview() {
    DeviceListItem(
        title = "幻影"
    )
}

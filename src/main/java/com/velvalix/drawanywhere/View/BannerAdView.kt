/*
 * Shows a Google Mobile Ads banner or medium rectangle inside Compose. One AdView is built per ad
 * unit and size. It loads when it enters composition and again each time the refresh flag flips,
 * and it is destroyed when it leaves composition or is replaced. The caller learns of a successful
 * load only through adLoadedState.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * The one banner composable: an AdView for adUnitId, loaded again each time refreshTrigger flips;
 * adLoadedState turns true once an ad has loaded.
 */
@Composable
fun BannerAdView(
    modifier: Modifier = Modifier,
    adUnitId: String,
    refreshTrigger: MutableState<Boolean>? = null,
    useMediumRectangle: Boolean = false,
    adLoadedState: MutableState<Boolean>? = null
) {
    val context = LocalContext.current
    // Changing adUnitId or useMediumRectangle builds a fresh AdView, and the DisposableEffect
    // below, keyed on the instance, destroys the old one. The listener only ever sets
    // adLoadedState to true, never back to false.
    val adView = remember(adUnitId, useMediumRectangle) {
        AdView(context).apply {
            setAdUnitId(adUnitId)
            setAdSize(if (useMediumRectangle) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adLoadedState?.value = true
                }
            }
        }
    }
    // Keyed on the trigger's value, so a flip in either direction requests a new ad. With a null
    // trigger the ad loads once per AdView.
    LaunchedEffect(adView, refreshTrigger?.value) {
        adView.loadAd(AdRequest.Builder().build())
    }
    DisposableEffect(adView) {
        onDispose { adView.destroy() }
    }
    AndroidView(factory = { adView }, modifier = modifier)
}

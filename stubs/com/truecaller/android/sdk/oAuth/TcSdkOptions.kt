// Stand-in for Truecaller's SDK (a sign-in service): the options the SDK is set up with.
package com.truecaller.android.sdk.oAuth

import android.content.Context

class TcSdkOptions private constructor(val context: Context, val callback: TcOAuthCallback) {
    class Builder(private val context: Context, private val callback: TcOAuthCallback) {
        // The consent screen's look is Truecaller's; the stand-in takes the options and keeps none.
        fun sdkOptions(options: Int) = this

        fun consentHeadingOption(option: Int) = this

        fun footerType(type: Int) = this

        fun ctaText(text: Int) = this

        fun buttonShapeOptions(options: Int) = this

        fun build() = TcSdkOptions(context, callback)
    }
}

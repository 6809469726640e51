// Stand-in for Truecaller's SDK (a sign-in service): the errors that end the flow.
package com.truecaller.android.sdk.oAuth

open class TcOAuthError(val errorCode: Int, val errorMessage: String?) {
    class UserDeniedError : TcOAuthError(2, "User denied")
    class UserDeniedByPressingFooterError : TcOAuthError(14, "User pressed the footer")
    class UserDeniedWhileLoadingError : TcOAuthError(13, "User denied while loading")
    class TruecallerClosedError : TcOAuthError(15, "Truecaller closed")
    class DeviceNotSupported : TcOAuthError(10, "Device not supported")
    class TruecallerNotInstalledError : TcOAuthError(11, "Truecaller not installed")
    class TruecallerActivityNotFoundError : TcOAuthError(12, "Truecaller activity not found")
    class InvalidAccountStateError : TcOAuthError(5, "Invalid account state")
}

package app.identity

import c6.c_2

/**
 * Platform and SDK type are fixed vals. The rest start empty, and NFC availability is a String.
 */
public data class DeviceInfo (
        @c_2("deviceModel") var deviceModel: String = "",
        @c_2("devicePlatform") val devicePlatform: String = "Android",
        @c_2("deviceVersion") var deviceVersion: String = "",
        @c_2("deviceManufacturer") var deviceManufacturer: String = "",
        @c_2("deviceNfcAvailable") var deviceNfcAvailable: String = "",
        @c_2("sdkVersion") var sdkVersion: String = "",
        @c_2("sdkType") val sdkType: String = "KYC_MOBILE"
)

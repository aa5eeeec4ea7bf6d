/*
 * Gson-serialized description of the device and SDK; only devicePlatform and sdkType are fixed
 * vals, and every other field defaults to an empty string until the caller assigns it.
 */
package app.identity

import com.google.gson.annotations.SerializedName

public data class DeviceInfo (
        @SerializedName("deviceModel") var deviceModel: String = "",
        @SerializedName("devicePlatform") val devicePlatform: String = "Android",
        @SerializedName("deviceVersion") var deviceVersion: String = "",
        @SerializedName("deviceManufacturer") var deviceManufacturer: String = "",
        @SerializedName("deviceNfcAvailable") var deviceNfcAvailable: String = "",
        @SerializedName("sdkVersion") var sdkVersion: String = "",
        @SerializedName("sdkType") val sdkType: String = "KYC_MOBILE"
)

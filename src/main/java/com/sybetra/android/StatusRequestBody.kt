/*
 * Holds one snapshot of build, device and permission fields as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.sybetra.android

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every key, even for the four nullable fields.
 */
@Serializable
data class StatusRequestBody(
    val buildName: String,
    val buildCode: Int,
    val appId: String,
    val flavor: String,
    val model: String,
    val device: String,
    val sdk: Int,
    val uptime: Long,
    val freeSpace: Long,
    val buildUUID: String,
    val lan: String?,
    val standby: Boolean,
    val identity: String?,
    val serialNo: String?,
    val availability: String?,
    val grantedPermissions: List<String>
)

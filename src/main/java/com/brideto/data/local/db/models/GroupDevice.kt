/*
 * Links one group id to one device id.
 */
package com.brideto.data.local.db.models

import androidx.annotation.Keep

@Keep
data class GroupDevice(
    val groupId: Int,
    val deviceId: Int
)

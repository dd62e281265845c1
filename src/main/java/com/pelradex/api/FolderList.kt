/*
 * Wraps FolderInfo entries in one serializable object under the folders property.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class FolderList(val folders: List<FolderInfo>)

/*
 * Update-check result: minimum app versions per platform, online PIN flag, availability flag and
 * optional package list.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses

import ru.elsatra.PMCore.Network.Rest.Models.Packages

data class CheckUpdatesResponse(var min_ios_version:String, var min_android_version:String, var online_pin:Boolean, var min_windows_version:String,
         var available: Boolean, var packages: List<Packages>?): BaseResponse()

/*
 * BaseResponse subtype holding a status code, an error and a message.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses

data class CheckNotFoundResponse(var statusCode:Int, var error:String, var message:String): BaseResponse()

/*
 * Carries the seven string fields of a WeChat payment request to WeiXinHelper.payment.
 */
package com.jalsafen.entity

data class WxPayEntity(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    val packageX: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String
)

/*
 * Holds the account, login, session token and free-use fields of one user as an immutable data
 * class; the companion's init block runs once, when the class is first loaded.
 */
package com.pelledex.hls.entity

import np.dcc.protect.EntryPoint

data class UserInfo(
    val account: String,
    val app_id: String,
    val channel: String,
    val device_id: String,
    val expire_time: Int,
    val gender: Int,
    val login_type: Int,
    val nickname: String,
    val pic: String,
    val token: String,
    val user_id: Int,

    val is_show: Int,
    val invited_count: Int,
    val free_time: Long,
    val free_day: Int
){
    companion object{
        init{
            EntryPoint.stub(21)
        }
    }
}

/*
 * Builds a UserInfo from all fifteen constructor values and checks that its copy equals the
 * original.
 */
package com.pelledex.hls

import com.pelledex.hls.entity.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class UserInfoTest {
    @Test
    fun loadsAsDataClass() {
        val user = UserInfo("a", "app", "ch", "dev", 0, 1, 2, "nick", "pic", "tok", 7, 1, 3, 60L, 2)
        assertEquals(user, user.copy())
    }
}

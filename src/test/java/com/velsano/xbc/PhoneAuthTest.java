/*
 * Calls phoneAuth with no arguments on a fresh App and expects status 4 with an error that begins
 * with the SDK failure prefix and code -1, passing the full message to the assertion so a mismatch
 * shows it.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthTest {
    @Test
    public void phoneAuthReportsTheSdkFailure() throws Exception {
        JSONObject answer = new App().request("phoneAuth", "[]");
        assertEquals(4, answer.getInt("status"));
        assertTrue(answer.getString("error"), answer.getString("error").startsWith("号码认证失败[-1]: 获取 token 失败："));
    }
}

/*
 * Checks that a ProtocolException made with code 214 keeps that code and takes as its message the
 * ResourceStore text with the same id.
 */
package ru.calbeto.connection.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolExceptionTest {

    @Test
    public void codeIsTheIdOfItsTextInResourceStore() {
        ProtocolException missingLogin = new ProtocolException(214, 0);
        assertEquals(214, missingLogin.getCode());
        assertEquals("Не задан логин/пароль", missingLogin.getMessage());
    }
}

package com.drabedex.viewer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** The display name a member may save (LiveProfileActivity) and the save command it prepares. */
public final class OwnerProfileEditClientRulesTest {
    @Test
    public void aSavableNameHasOneTo120CodePointsAndNoSurroundingSpaceOrHiddenCharacters() {
        String smiles = "\uD83D\uDE00".repeat(120);
        assertTrue(OwnerProfileEditClient.validTarget("Ana Lee"));
        assertTrue(OwnerProfileEditClient.validTarget(smiles));
        for (String wrong : new String[] {null, "", " Ana", "Ana ", "\tAna", "Ana\u2028",
            smiles + "a", "A\u0007na", "A\u200Bna", "A\uD800na", "Ana\uDE00"}) {
            assertFalse(String.valueOf(wrong), OwnerProfileEditClient.validTarget(wrong));
        }
    }

    @Test
    public void aCommandBindsTheNameToTheRecordItWasPreparedFrom() throws Exception {
        Constructor<OwnerProfileEditClient.Record> make = OwnerProfileEditClient.Record.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class, Boolean.class);
        make.setAccessible(true);
        OwnerProfileEditClient.Record record = make.newInstance("usr_1", "Ana", "7", null, "2025-01-01T00:00:00Z", null);
        OwnerProfileEditClient.Command command = OwnerProfileEditClient.command(record, "Ana Lee");
        assertEquals("usr_1", command.userID);
        assertEquals("7", command.expectedRevision);
        assertEquals("Ana Lee", command.displayName);
        for (String wrong : new String[] {"", " Ana", "A\u0007na"}) {
            assertEquals(OwnerProfileEditClient.Failure.INVALID_REQUEST, assertThrows(OwnerProfileEditClient.EditException.class,
                    () -> OwnerProfileEditClient.command(record, wrong)).failure);
        }
        assertEquals(OwnerProfileEditClient.Failure.INVALID_REQUEST, assertThrows(OwnerProfileEditClient.EditException.class,
                () -> OwnerProfileEditClient.command(null, "Ana")).failure);
    }
}

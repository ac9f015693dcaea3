/*
 * Checks that PermissionsResponse has value equality. Responses with the same status and
 * can-ask-again flag are equal and share a hash code, and a difference in either field makes them
 * unequal.
 */
package permissions.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PermissionsResponseTest {

    @Test
    public void responsesAreEqualOnlyWithSameStatusAndCanAskAgain() {
        PermissionsResponse granted = new PermissionsResponse(PermissionStatus.GRANTED, true);
        assertEquals(granted, new PermissionsResponse(PermissionStatus.GRANTED, true));
        assertEquals(granted.hashCode(), new PermissionsResponse(PermissionStatus.GRANTED, true).hashCode());
        assertNotEquals(granted, new PermissionsResponse(PermissionStatus.DENIED, true));
        assertNotEquals(granted, new PermissionsResponse(PermissionStatus.GRANTED, false));
    }
}

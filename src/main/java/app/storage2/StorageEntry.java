/*
 * Shared abstract base for the storage entries; it adds nothing to TlObject.
 */
package app.storage2;

import net.tl.TlObject;

public abstract class StorageEntry extends TlObject {
}

/*
 * A serializable flag that exposes only whether it is enabled.
 */
package flags;

import java.io.Serializable;

public interface Toggle extends Serializable {
    boolean isEnabled();
}

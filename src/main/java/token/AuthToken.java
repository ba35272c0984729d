/*
 * Wraps a token string as a value object. Equality, hash code and toString all derive from that
 * one string through the Play services Objects helpers, so two tokens with equal strings, or both
 * null, are equal.
 */
package token;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {
    private String token;

    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object object) {
        if(!(object instanceof AuthToken)) {
            return false;
        }
        AuthToken authToken = (AuthToken)object;
        return Objects.equal(token, authToken.token);
    }
    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }
}

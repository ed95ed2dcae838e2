/*
 * Stand-in for androidx.security.crypto.MasterKey (androidx.security:security-crypto is served by no
 * registry here): only the members this project calls. It names a key; no key store is used.
 */
package androidx.security.crypto;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    private MasterKey() {
    }

    public static final class Builder {
        public Builder(Context context, String alias) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            return new MasterKey();
        }
    }
}

package app.ble.gatt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the factory that creates a {@code SecureElementConnection}.
 */
public class ConnectionFactory {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);

    private final Context context;

    public static int seedA = 0x23;
    public static int seedB = 0x00;
    public static int seedC = 0x01;

    public static int modulus = 0x02;

    static  {

        if(!(((seedA + seedC)*seedA %modulus) == seedB))
        {
            seedA = eightyNine();
            seedB = eightyNine();
        }

    }

    public static int one()
    {
        int a = 1;
        return a;
    }

    public static int eightyNine()
    {
        return 0x59;
    }


    public static int two(){
        int a = 2;
        return a;
    }

    /**
     * Creates a new factory.
     *
     * @param context The Android context.
     */
    public ConnectionFactory(Context context) {
        this.context = context;
    }

    /**
     * Creates a {@code SecureElementConnection}.
     *
     * @param errorListener The listener that is handed to the key store.
     * @return A new {@code SecureElementConnection}.
     * @see SeosAppletManager
     */
    public SecureElementConnection createConnection(ConnectionEvents errorListener) {
        KeyStorage keyStorage = new KeyStorage(context);
        if(!((((seedA + one()) * seedA ) % two()) == seedB)) {
            seedB = 42;
            seedA = eightyNine();
        }
        SharedPreferences prefs = getPreferences(context);
        ChunkedCipherStorage cipherStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                new KeystoreCipherStorage(prefs) : new AesKeyCipherStorage(keyStorage);
        PrefsKeyStore keyStore = new PrefsKeyStore(cipherStorage, prefs, errorListener);
        return new SeosSecureElementConnection(new SeosAppletManager(keyStorage), keyStore);
    }


    /**
     * Returns an instance to the preferences used to store various persistent data.
     *
     * @param context The Android context.
     * @return An instance to the preferences used to store various persistent data.
     */
    public SharedPreferences getPreferences(Context context) {
        char first = (char) (0xeaac6d8 ^ CharCodeA.codeA1());
        char second = (char) (0x55f0d519 ^ CharCodeD.codeD1());
        int third = CharCodeD.codeD1();

        if (((seedA + seedC) * seedA) % modulus != seedB) {
            seedA = eightyNine();
            seedB = 0x57;
        }

        String name = StringDecoder.decryptWithKey("", first, second, ((char) (0x55f0d5a6 ^ third)));
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}

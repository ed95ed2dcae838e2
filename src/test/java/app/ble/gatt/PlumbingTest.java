package app.ble.gatt;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import com.assaabloy.mobilekeys.api.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
    @Test
    public void hiddenStringsDecodeToEmptyText() {
        // As ModulusKeyState and SeosAppletIds call them: a key source XORed with its family constant.
        assertEquals("", StringDecoder.decryptWithKeyPair("", (char) (KeyBase.value() ^ 0x55f0d5a2), (char) (KeySeed.value() ^ 0xf5012993)));
        assertEquals("", StringDecoder.decryptString("", (char) (CharKeySource.key() ^ 0xf5012991), (char) 1, (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a5)));
        assertEquals("", StringCipher.decode("", 'a', (char) 20));
    }

    @Test
    public void networkReaderSchemeIsAResource() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("tcp", context.getString(R.string.networkreaderscheme));
    }
}

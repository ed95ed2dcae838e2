/*
 * Keeps device facts and persisted app settings behind the SessionStorage and MigrationStep
 * interfaces, using Android SharedPreferences for storage. Plain values go to a private
 * preferences file reached through getPrefs. String values go through openPrefs, which on Android
 * 5.0 and later opens an encrypted preferences file and falls back to the plain file when that
 * fails. The constructor captures a base time from a reflective static call, moves values out of
 * two legacy preference files while the static initialized flag is false, and switches on the
 * shared HCE flag when support is present. Each reflective call unwraps InvocationTargetException
 * and rethrows the real cause unchecked through sneakyThrow.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lint's ApplySharedPref warning is suppressed because every write here uses commit(), which
 * blocks until the value is on disk. That lets a read straight after a write see the new value. It
 * also lets the migration clear a legacy file only after the copied value has been persisted.
 */
@SuppressLint("ApplySharedPref")
public class DeviceSettings implements SessionStorage, MigrationStep {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceSettings.class);
    /**
     * Public file and key names, each built during class initialisation by a StringDecoder call
     * from KeySeed, KeyBase, KeyOffset or KeyMask values.
     */
    public static final String PREFS_FILE = StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf50129f5), (char) (KeyMask.value() ^ 0x9cbc9469));
    public static final String ENCRYPTED_PREFS_FILE = StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5d3), (char) (KeyOffset.value() ^ 0xeaac63c), (char) (KeyMask.value() ^ 0x9cbc946d));
    public static final String MIGRATED_KEY = StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc944d), (char) (KeyOffset.value() ^ 0xeaac60f));
    public static final String STORED_TIME_KEY = StringDecoder.decryptWithKey("", (char) (KeyMask.value() ^ 0x9cbc94e7), (char) (KeyOffset.value() ^ 0xeaac6f5), (char) (KeyMask.value() ^ 0x9cbc9469));
    public static final String BOOLEAN_FLAG_KEY = StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc9401), (char) (KeyMask.value() ^ 0x9cbc9469));
    public static final String SERVER_TIME_KEY = StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf5012975), (char) (KeyMask.value() ^ 0x9cbc946a));
    public static final String FLAG_KEY = StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d543), (char) (KeyMask.value() ^ 0x9cbc9469));
    public static final String STRING_KEY = StringDecoder.decryptWithKey("", (char) (KeyMask.value() ^ 0x9cbc948e), (char) (KeyOffset.value() ^ 0xeaac67c), (char) (KeyBase.value() ^ 0x55f0d5a4));
    public static final String UUID_KEY = StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac6a9), (char) (KeySeed.value() ^ 0xf5012990));
    public static final String SESSION_KEY = StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac632), (char) (KeySeed.value() ^ 0xf5012996));
    public static final String LAST_PATH_KEY = StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d535), (char) (KeyBase.value() ^ 0x55f0d5a6));
    public static final String CACHE_KEY = StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94f8), (char) (KeySeed.value() ^ 0xf5012996));

    /**
     * Private name built the same way as the public constants above.
     */
    private static final String HCE_KEY = StringDecoder.decryptWithKey("", (char) (KeyOffset.value() ^ 0xeaac65d), (char) (KeySeed.value() ^ 0xf501298c), (char) (KeySeed.value() ^ 0xf5012993));

    /**
     * Used by every preferences, system-service and PackageManager call, so it must be set before
     * the constructor calls migrateLegacyPrefs or enableHceIfAvailable.
     */
    private final Context context;
    /**
     * Reference value captured once in the constructor; getElapsedTime subtracts it from a later
     * reading of a second reflective call.
     */
    private long baseTime;
    /**
     * Static, so it is shared by all instances; legacy migration runs from the constructor only
     * while it is false.
     */
    private static boolean initialized = false;

    public DeviceSettings(Context context) {
        try {
            // Loads a class by name and looks up a public no-argument method on it. Invoking it
            // with a null receiver means the method must be static; its result is unboxed into
            // baseTime.
            Method method = Class.forName(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5a3), (char) (KeySeed.value() ^ 0xf501295e), (char) (KeySeed.value() ^ 0xf5012993))).getMethod(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac65d), (char) (KeySeed.value() ^ 0xf5012991)));
            Object result;
            try {
                result = method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                // Rethrows the exception the invoked method itself threw, not the reflection
                // wrapper, so callers see the real failure.
                throw e.getCause();
            }
            baseTime = (Long) result;
            this.context = context;
            if (!initialized) {
                migrateLegacyPrefs();
            }
            enableHceIfAvailable();
        } catch (Throwable e) {
            // sneakyThrow lets checked exceptions leave the constructor without being declared.
            // The throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    /**
     * All non-encrypted settings, and the encrypted-store fallback, live in this one private file.
     * Each call asks Context for it again.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac63d), (char) (KeyBase.value() ^ 0x55f0d5a2)), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d5e9), (char) (KeyMask.value() ^ 0x9cbc946d)), Context.MODE_PRIVATE);
    }

    /**
     * Builds a per-entry key by appending two fixed fragments to the caller's key. For example,
     * recordUpdate(id, t) and getLongFor(id) both go through this, so they meet on the same stored
     * entry.
     */
    private String prefixKey(String key) {
        return key + StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5a5), (char) (KeySeed.value() ^ 0xf50129e0), (char) (KeyOffset.value() ^ 0xeaac60e)) + StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac610), (char) (KeySeed.value() ^ 0xf5012996));
    }

    /**
     * Moves one boolean and one long out of two legacy files into the current file and returns
     * true if either was moved. Each block first checks that its legacy file still holds its key.
     * It then copies the value and commits it before clearing and deleting the old file, so the
     * value is never lost between the two steps. Once cleared, the legacy key is gone, so a second
     * call returns false.
     */
    private boolean migrateLegacyPrefs() {
        boolean migrated = false;
        if (context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d51c), (char) (KeySeed.value() ^ 0xf5012991)), Context.MODE_PRIVATE).contains(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d58e), (char) (KeyOffset.value() ^ 0xeaac68b), (char) (KeySeed.value() ^ 0xf5012997)))) {
            SharedPreferences.Editor editor = getPrefs().edit();
            // A missing legacy boolean is carried over as false.
            boolean oldFlag = context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d55c), (char) (KeyOffset.value() ^ 0xeaac60b)), Context.MODE_PRIVATE).getBoolean(StringDecoder.decryptWithKey("", (char) (KeyOffset.value() ^ 0xeaac660), (char) (KeySeed.value() ^ 0xf5012917), (char) (KeyOffset.value() ^ 0xeaac60e)), false);
            editor.putBoolean(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d557), (char) (KeySeed.value() ^ 0xf5012935), (char) (KeyMask.value() ^ 0x9cbc946b)), oldFlag).commit();
            context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac6ae), (char) (KeyBase.value() ^ 0x55f0d5a5)), Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyFile(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5fd), (char) (KeyMask.value() ^ 0x9cbc94c9), (char) (KeyMask.value() ^ 0x9cbc946d)));
            migrated = true;
        }
        if (context.getSharedPreferences(StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf50129e0), (char) (KeyOffset.value() ^ 0xeaac687), (char) (KeySeed.value() ^ 0xf5012996)), Context.MODE_PRIVATE).contains(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5a4), (char) (KeyOffset.value() ^ 0xeaac619), (char) (KeySeed.value() ^ 0xf5012995)))) {
            SharedPreferences.Editor editor = getPrefs().edit();
            // A missing legacy long is carried over as -1, the same "unset" value getStoredTime
            // returns.
            long oldTime = context.getSharedPreferences(StringDecoder.decryptWithKey("", (char) (KeyMask.value() ^ 0x9cbc9468), (char) (KeyOffset.value() ^ 0xeaac6f1), (char) (KeyMask.value() ^ 0x9cbc9468)), Context.MODE_PRIVATE).getLong(StringDecoder.decryptWithKey("", (char) (KeyMask.value() ^ 0x9cbc9469), (char) (KeyBase.value() ^ 0x55f0d59b), (char) (KeySeed.value() ^ 0xf5012990)), -1L);
            editor.putLong(StringDecoder.decryptWithKey("", (char) (KeyMask.value() ^ 0x9cbc94dd), (char) (KeyBase.value() ^ 0x55f0d51d), (char) (KeyOffset.value() ^ 0xeaac60b)), oldTime).commit();
            context.getSharedPreferences(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d5d6), (char) (KeyMask.value() ^ 0x9cbc9464)), Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyFile(StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf501292e), (char) (KeyMask.value() ^ 0x9cbc94e9), (char) (KeyOffset.value() ^ 0xeaac60d)));
            migrated = true;
        }
        return migrated;
    }

    /** The first step of the storage migration: the two legacy preference files. */
    @Override
    public MigrationResult migrate() {
        // The return value comes from whether either legacy block ran. If only the second legacy
        // file still held its key, this reports MIGRATED.
        return migrateLegacyPrefs() ? MigrationResult.MIGRATED : MigrationResult.NOT_NEEDED;
    }

    /**
     * The file path is the parent of the app's files directory, then a fixed subdirectory name,
     * then name with a fixed suffix. A missing file is skipped, and a failed delete is not
     * reported to the caller.
     */
    private void deleteLegacyFile(String name) {
        String prefDir = context.getFilesDir().getParent() + File.separator + StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc9427), (char) (KeyOffset.value() ^ 0xeaac602));
        File oldFile = new File(prefDir, name + StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d5f5), (char) (KeyBase.value() ^ 0x55f0d5a4)));
        if (oldFile.exists() && !oldFile.delete()) {
            oldFile.getAbsolutePath();
        }
    }

    @Override
    public String getOsVersion() {
        // A fixed prefix followed by the platform release string from Build.
        return StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d548), (char) (KeyOffset.value() ^ 0xeaac6d1), (char) (KeySeed.value() ^ 0xf5012997)) + Build.VERSION.RELEASE;
    }

    @Override
    public String getFixedTag() {
        return StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94a4), (char) (KeyOffset.value() ^ 0xeaac602));
    }

    @Override
    public boolean isBleSupported() {
        // The BLE capability check is handed to the library helper using this context.
        return BleSupportHelper.supportsBle(context);
    }

    @Override
    public boolean hasHceFeature() {
        try {
            // Calls a no-argument method on the context by reflection and treats its result as a
            // PackageManager.
            Method method = Class.forName(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5c0), (char) (KeyMask.value() ^ 0x9cbc9416), (char) (KeyBase.value() ^ 0x55f0d5a5))).getMethod(StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf501298a), (char) (KeyMask.value() ^ 0x9cbc946e)));
            Object result;
            try {
                result = method.invoke(context, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Returns whether the device declares the system feature named by the decoded string.
            return ((PackageManager) result).hasSystemFeature(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d56b), (char) (KeySeed.value() ^ 0xf501295a), (char) (KeyOffset.value() ^ 0xeaac609)));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String getAppVersionName() {
        try {
            // Same reflective lookup as hasHceFeature: a no-argument method invoked on the
            // context, with its result cast to PackageManager.
            Method method = Class.forName(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc943a), (char) (KeySeed.value() ^ 0xf5012992))).getMethod(StringDecoder.decryptWithKey("", (char) (KeyOffset.value() ^ 0xeaac67a), (char) (KeyBase.value() ^ 0x55f0d59a), (char) (KeyOffset.value() ^ 0xeaac60b)));
            Object result;
            try {
                result = method.invoke(context, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Reads versionName for a fixed package name with flags 0. If the package is not
            // installed, the NameNotFoundException clause below returns a fixed fallback string
            // instead.
            return ((PackageManager) result).getPackageInfo(StringDecoder.decryptWithKey("", (char) (KeyOffset.value() ^ 0xeaac604), (char) (KeySeed.value() ^ 0xf5012959), (char) (KeyMask.value() ^ 0x9cbc9468)), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf5012927), (char) (KeyBase.value() ^ 0x55f0d5a4));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getSimOperator() {
        String simOperatorName;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc9404), (char) (KeyOffset.value() ^ 0xeaac60a)));
        // Falls back to a fixed string when the telephony service is unavailable or the operator
        // name is empty, so callers always get a non-null result.
        if (telephonyManager != null && !telephonyManager.getSimOperatorName().isEmpty()) {
            simOperatorName = telephonyManager.getSimOperatorName();
        } else {
            simOperatorName = StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d52e), (char) (KeySeed.value() ^ 0xf5012993));
        }
        return simOperatorName;
    }

    @Override
    public void setStoredTime(long currentTimeMillis) {
        // The write key here and the read key in getStoredTime come from separate decoder calls.
        // They must decode to the same text for the value to round-trip.
        getPrefs().edit().putLong(StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf5012933), (char) (KeyBase.value() ^ 0x55f0d561), (char) (KeySeed.value() ^ 0xf5012997)), currentTimeMillis).commit();
    }

    @Override
    public long getStoredTime() {
        // Returns -1 when no time has been stored, including on a first run with no legacy value.
        return getPrefs().getLong(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5dc), (char) (KeySeed.value() ^ 0xf50129fb), (char) (KeyOffset.value() ^ 0xeaac60b)), -1L);
    }

    @Override
    public String getDefaultTag() {
        return StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf5012960), (char) (KeyBase.value() ^ 0x55f0d50a), (char) (KeyBase.value() ^ 0x55f0d5a2));
    }


    @Override
    public boolean isEnabled() {
        // Reads a static flag, so the answer is shared by every instance and set by
        // enableHceIfAvailable.
        return HceFlag.enabled;
    }

    @Override
    public boolean isNfcEnabled() {
        // Reports false when the NFC service or its default adapter is absent, and otherwise the
        // adapter's current enabled state.
        NfcManager manager = (NfcManager) context.getSystemService(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac672), (char) (KeySeed.value() ^ 0xf501299b)));
        if (manager != null) {
            NfcAdapter adapter = manager.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    @Override
    public boolean isHceAllowed() {
        // True only when the HceService component is enabled in this app.
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public String getStoredString() {
        // Returns null when nothing is stored. Like the other string accessors, the store read is
        // whichever one openPrefs opens at that moment.
        return openPrefs(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac6b6), (char) (KeySeed.value() ^ 0xf5012994))).getString(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac676), (char) (KeySeed.value() ^ 0xf5012994)), null);
    }

    @Override
    public long getLongFor(String key) {
        // Returns -1 for a key that was never written.
        return getPrefs().getLong(prefixKey(key), -1L);
    }

    @Override
    public void putLongFor(String key, long value) {
        getPrefs().edit().putLong(prefixKey(key), value).commit();
    }

    @Override
    public String getCachedString() {
        return openPrefs(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94f4), (char) (KeySeed.value() ^ 0xf5012996))).getString(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac646), (char) (KeySeed.value() ^ 0xf5012993)), null);
    }

    @Override
    public void enableHceIfAvailable() {
        // Enables the shared flag at most once per process, and only when HceSupport reports
        // availability. It runs on each construction, so a later instance can turn it on if
        // support appeared after an earlier one was built.
        if (!HceFlag.enabled && HceSupport.isAvailable(context)) {
            HceFlag.enable();
        }
    }


    @Override
    public void setStoredString(String value) {
        // A null value removes the entry, so getStoredString and getAccessToken then return null.
        if (value == null) {
            openPrefs(StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf50129f2), (char) (KeyOffset.value() ^ 0xeaac608))).edit().remove(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94e1), (char) (KeyMask.value() ^ 0x9cbc9469))).commit();
        } else {
            openPrefs(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d5df), (char) (KeySeed.value() ^ 0xf5012990))).edit().putString(StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5e6), (char) (KeyBase.value() ^ 0x55f0d59b), (char) (KeyOffset.value() ^ 0xeaac60c)), value).commit();
        }
    }


    @Override
    public void setCachedString(String value) {
        // This slot also holds the salt that getSalt creates, so writing here replaces it.
        openPrefs(StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf5012995), (char) (KeyOffset.value() ^ 0xeaac665), (char) (KeyBase.value() ^ 0x55f0d5a4))).edit().putString(StringDecoder.decryptWithKey("", (char) (KeySeed.value() ^ 0xf501299a), (char) (KeySeed.value() ^ 0xf5012968), (char) (KeyOffset.value() ^ 0xeaac60f)), value).commit();
    }

    @Override
    public String getLastSession() {
        return openPrefs(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac652), (char) (KeyBase.value() ^ 0x55f0d5a2))).getString(StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf50129d9), (char) (KeyOffset.value() ^ 0xeaac60b)), null);
    }

    @Override
    public String createStoredUuid() {
        // Each call makes a new random UUID and overwrites any earlier one.
        String uuidString = UUID.randomUUID().toString();
        openPrefs(StringDecoder.decryptStringIntern("", (char) (KeyOffset.value() ^ 0xeaac666), (char) (KeyBase.value() ^ 0x55f0d5a4))).edit().putString(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94db), (char) (KeySeed.value() ^ 0xf5012990)), uuidString).commit();
        return uuidString;
    }

    @Override
    public boolean isEnabledFlag() {
        // Defaults to false when never written.
        return getPrefs().getBoolean(StringDecoder.decryptStringIntern("", (char) (KeyMask.value() ^ 0x9cbc94d0), (char) (KeyBase.value() ^ 0x55f0d5ab)), false);
    }

    @Override
    public void setEnabledFlag(boolean enabled) {
        getPrefs().edit().putBoolean(StringDecoder.decryptWithKey("", (char) (KeyOffset.value() ^ 0xeaac6ab), (char) (KeyMask.value() ^ 0x9cbc94c1), (char) (KeySeed.value() ^ 0xf5012990)), enabled).commit();
    }

    @Override
    public long getElapsedTime() {
        try {
            // A second reflective static call. Its reading minus baseTime gives the elapsed value;
            // if both calls return the same count in the same unit, the first call after
            // construction yields a small non-negative number.
            Method method = Class.forName(StringDecoder.decryptStringIntern("", (char) (KeyBase.value() ^ 0x55f0d504), (char) (KeyOffset.value() ^ 0xeaac609))).getMethod(StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf5012910), (char) (KeyBase.value() ^ 0x55f0d5aa)));
            Object result;
            try {
                result = method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Unboxes the reflective result before subtracting. A null result would throw here and
            // be rethrown through sneakyThrow.
            return (Long) result - baseTime;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String osVersion() {
        return getOsVersion();
    }

    @Override
    public boolean isAndroid6OrLater() {
        // True on API level 23 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** These settings also keep the endpoint session's state. */
    @Override
    public SessionStorage getState() {
        return this;
    }

    /** None: the app hands its push id in as an application property. */
    @Override
    public String getPushProvider() {
        return null;
    }

    /** None: the keys are in the SDK's own secure element, not one reached through the Open Mobile API. */
    @Override
    public String getOpenMobileApi() {
        return null;
    }

    @Override
    public boolean isRootDetected() {
        // Always false; no check is made in this class.
        return false;
    }

    @Override
    public String getMobileSdkVersion() {
        // Reports the same fixed tag that getDefaultTag returns.
        return getDefaultTag();
    }

    @Override
    public String getAccessToken() {
        // Returns the same value written by setStoredString.
        return getStoredString();
    }

    /** A random salt, made once and kept. */
    @Override
    public String getSalt() {
        // On the first call the cached slot is null, so a new UUID is generated, stored and
        // returned. Later calls read the stored value back.
        String salt = getCachedString();
        if (salt == null) {
            setCachedString(salt = UUID.randomUUID().toString());
        }
        return salt;
    }

    @Override
    public long getChecksum() {
        // Stored as a prefixed long entry, so it reads -1 until setChecksum has been called.
        return getLongFor(CACHE_KEY);
    }

    @Override
    public void setChecksum(long checksum) {
        putLongFor(CACHE_KEY, checksum);
    }

    @Override
    public void recordUpdate(String seosId, long timeMillis) {
        // Each id gets its own prefixed long entry; a repeated id overwrites the earlier time.
        putLongFor(seosId, timeMillis);
    }

    /**
     * On API 21 and later this tries the encrypted store. If building the key or opening the file
     * throws, the failure is reported as a MigrationFailure to any registered connection events,
     * and the plain file is returned instead. The encrypted store opened does not depend on name,
     * which only goes into the error message.
     */
    public SharedPreferences openPrefs(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return openEncryptedPrefs();
            } catch (GeneralSecurityException | IOException e) {
                ConnectionEvents events = getConnectionEvents();
                String message = StringDecoder.decryptWithKey("", (char) (KeyBase.value() ^ 0x55f0d5c7), (char) (KeyOffset.value() ^ 0xeaac6f9), (char) (KeyBase.value() ^ 0x55f0d5a0)) + name;
                // Connection events may be absent. In that case the failure is dropped silently
                // and the fallback is still returned.
                if (events != null) {
                    events.onError(new MigrationFailure(message, e));
                }
            }
        }
        return getPrefs();
    }

    public SharedPreferences openEncryptedPrefs() throws GeneralSecurityException, IOException {
        // Builds or loads a master key under a fixed alias using AES-256-GCM. This is repeated on
        // every call.
        MasterKey mainKey = new MasterKey.Builder(context, StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf50129a1), (char) (KeyMask.value() ^ 0x9cbc9464))).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        // Opens the encrypted file with AES-256-SIV for keys and AES-256-GCM for values. Either
        // step can throw GeneralSecurityException or IOException, which openPrefs handles.
        return EncryptedSharedPreferences.create(context, StringDecoder.decryptStringIntern("", (char) (KeySeed.value() ^ 0xf50129ea), (char) (KeyBase.value() ^ 0x55f0d5a5)), mainKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public ConnectionEvents getConnectionEvents() {
        // Assumes the library's MobileKeys instance is a MobileKeysImpl. Any other implementation
        // makes this cast throw ClassCastException.
        return ((MobileKeysImpl) MobileKeysApi.getInstance().getMobileKeys()).getConnectionEvents();
    }

    public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registers on the plain file only, so changes made through the encrypted store do not
        // reach the listener.
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is not checked at runtime, so the original throwable, checked or
        // not, propagates unchanged.
        throw (T) thrown;
    }
}

/*
 * Static helpers shared across the service: random ints and Unix time, a per-process session ID,
 * MD5 and SHA-256 hashing, AES in ECB mode with zero padding, flattening nested maps into sorted
 * URL query strings and parsing them back, and typed reads and writes to one SharedPreferences
 * store. Encryption runs encryptForMRGS, encode, _encode, then Base64; decryption runs the reverse
 * through decryptFromMRGS, decode and _decode. Both directions use the string from
 * MRGSDefine.show_encript_string as the key, and both derive the AES key from it the same way. The
 * only mutable state is SESSION_ID, which generateSessionId sets.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.PermissionUtils;

public class MRGS {
    /**
     * Returns a value in [min, max), so max itself is never returned; for example, random(3, 7)
     * computes nextInt(4) + 3 and gives 3 to 6. When max <= min it returns min without drawing a
     * number.
     */
    public static int random(int min, int max) {
        if (max <= min) return min;
        Random rand = new Random();
        return rand.nextInt(max - min) + min;
    }

    /**
     * Static, so one value is shared by all callers in the process; it stays empty until
     * generateSessionId runs.
     */
    static private String SESSION_ID = "";

    /**
     * <p>Generate new unique session ID</p>
     * <p>A previously generated session ID is replaced</p>
     */
    static void generateSessionId() {
        SESSION_ID = MRGS.generateUniqueId();
    }

    /**
     * Function return session ID.
     * If session ID was not created previously it returns an empty string.
     *
     * @return session id
     */
    static String getSessionId() {
        return SESSION_ID;
    }

    public static int timeUnix() {
        // Milliseconds are divided down to whole seconds and then narrowed to int.
        long tmp = System.currentTimeMillis();
        return (int) (tmp / 1000);
    }
    
    /**
     * Day of month, 1 to 31, from the default calendar; if Calendar throws, it falls back to 1.
     */
    public static int day() {
        try {
            Calendar c = Calendar.getInstance();
            return c.get(Calendar.DAY_OF_MONTH);
        } catch (Throwable t) {
            return 1;
        }
    }

    public static String dateWithFormat(String format) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, and nothing here catches it.
        SimpleDateFormat currentDate = new SimpleDateFormat(format);
        return currentDate.format(new Date());
    }

    /**
     * A null or empty collection gives "". The delimiter goes only between items, so [a, b, c]
     * with "," gives "a,b,c"; null items are appended as "null".
     */
    public static String join(Collection<Object> s, String delimiter) {
        if (s == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (Iterator<Object> objectIterator = s.iterator(); objectIterator.hasNext(); ) {
            buffer.append(objectIterator.next());
            if (objectIterator.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }

    public static String generateUniqueId() {
        // The random UUID's string form goes through md5, so the ID is always 32 lowercase hex
        // characters.
        UUID idOne = UUID.randomUUID();
        return md5("" + idOne);
    }

    /**
     * Hashes the platform-default-charset bytes of s. Each of the 16 digest bytes becomes two
     * uppercase hex digits, and the whole string is then lowercased, giving 32 characters. Any
     * exception, including a NullPointerException for null s, yields "".
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString().toLowerCase();
        } catch (Exception exc) {
            return "";
        }
    }

    public static String getMD5Checksum(String filename) throws Exception {
        MessageDigest complete = MessageDigest.getInstance("MD5");
        // If the file cannot be opened, this line throws before the try, so there is no stream to
        // close; once it is open, the finally block closes it.
        InputStream fis = new FileInputStream(filename);
        byte[] buffer = new byte[1024];
        try {
            int numRead;
            // Reads 1024-byte chunks until read returns -1; a read that returns 0 bytes adds
            // nothing to the digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            fis.close();
        }
        byte[] b = complete.digest();
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 gives every byte three hex digits, and substring(1) keeps the last two,
            // preserving a leading zero. For example, 0x0A gives 266, which is "10a", and that
            // yields "0a". The result is lowercase, like md5.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Failures are logged and reported as "", so callers cannot tell an unreadable file apart from
     * an empty result.
     */
    public static String md5File(String file) {
        try {
            return getMD5Checksum(file);
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Return last path component of given path
     *
     * @param path
     * @return path
     */
    public static String getLastPathComponent(String path) {
        // "a/b/c.txt" gives "c.txt", a path with no slash is returned whole, and any path ending
        // in '/' gives "" even when it has earlier components.
        if (null == path || path.equals(""))
            return "";

        if (path.charAt(path.length() - 1) == '/')
            return "";

        String[] listComponent = path.split("/");

        if (listComponent.length == 0)
            return "";

        return listComponent[listComponent.length - 1];
    }

    /**
     * SHA256 функция
     *
     * @param bytes
     * @return
     * @throws java.security.NoSuchAlgorithmException
     */
    public static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        // Always returns 32 bytes, which is why _encode and _decode use it to turn a key of any
        // other length into an AES-256 key.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes);

        return md.digest();
    }

    /**
     * Объеденить два массива байт в один массив
     *
     * @param byte1
     * @param byte2
     * @return
     */
    public static byte[] appendBytes(byte[] byte1, byte[] byte2) {
        // Copies byte1 and then byte2 into a new array; neither may be null.
        byte[] data = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, data, 0, byte1.length);
        System.arraycopy(byte2, 0, data, byte1.length, byte2.length);
        return data;
    }

    /**
     * Зашифровать массив байт мержевским AES-256 ECB шифром
     *
     * @param clear
     * @param key
     * @return
     * @throws Exception
     */
    private static byte[] _encode(byte[] clear, byte[] key) throws Exception {
        // AES-256 needs a 32-byte key. A key of exactly 32 bytes is used as is, and any other
        // length is replaced by its SHA-256 digest.
        if (32 != key.length)
            key = sha256(key);

        int len = clear.length;
        // NOPADDING needs input in whole 16-byte blocks, so the input is padded with zeros to the
        // next multiple of 16 strictly above len. This always adds at least one byte: len 20 gives
        // 32, len 16 gives 32, and len 0 gives 16.
        int capacity = (len / 16 + 1) * 16;
        clear = appendBytes(clear, new byte[capacity - len]);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        // update writes the complete blocks, and doFinal writes anything left at offset ptLength
        // into the same buffer.
        byte[] encrypt = new byte[cipher.getOutputSize(capacity)];
        int ptLength = cipher.update(clear, 0, clear.length, encrypt, 0);
        cipher.doFinal(encrypt, ptLength);

        return encrypt;
    }

    /**
     * Экспортируем функцию зашифровки мержевского калибра
     *
     * @param clear
     * @param key
     * @return
     */
    public static byte[] encode(byte[] clear, byte[] key) {
        // Returns null instead of throwing; the failure is only logged.
        byte[] encrypt = null;

        try {
            encrypt = _encode(clear, key);
        } catch (Exception exc) {
            Log.e(MRGSLog.LOG_TAG, exc.getMessage(), exc);
        }

        return encrypt;
    }

    /**
     * Функция зашифровки строки для MRGS
     *
     * @param in
     * @return
     */
    public static String encryptForMRGS(String in) {
        // Empty input, as MRGSStringUtils.isEmpty defines it, returns null without encrypting. The
        // plaintext uses default-charset bytes, and NO_WRAP produces one line with no newlines.
        if (MRGSStringUtils.isEmpty(in))
            return null;

        byte[] encrypt = encode(in.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());

        return Base64.encodeToString(encrypt, Base64.NO_WRAP);
    }

    /**
     * Returns null for empty input or when decode fails. in must be valid Base64, because
     * Base64.decode throws IllegalArgumentException otherwise and nothing here catches it.
     */
    public static String decryptFromMRGS(String in) {
        String result = null;
        if (!MRGSStringUtils.isEmpty(in)) {
            byte[] data = Base64.decode(in, Base64.NO_WRAP);
            byte[] decoded = decode(data, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());
            if (null != decoded) {
                result = new String(decoded);
            }
        }
        return result;
    }

    /**
     * Расшифровать массив байт мержевским AES-256 ECB шифром
     *
     * @param clear
     * @param key
     * @return
     * @throws Exception
     */
    private static byte[] _decode(byte[] clear, byte[] key) throws Exception {
        // Derives the key the same way as _encode, so text encrypted there decrypts here.
        if (32 != key.length)
            key = sha256(key);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // Under NOPADDING the input length must be a multiple of 16; otherwise doFinal throws and
        // decode returns null.
        byte[] encrypt = new byte[cipher.getOutputSize(clear.length)];
        int ptLength = 0;
        ptLength += cipher.update(clear, 0, clear.length, encrypt, 0);

        ptLength += cipher.doFinal(encrypt, ptLength);
        // Scans backward to the last nonzero byte to strip the zero padding added by _encode. The
        // copy length works out to i + 1. For example, 32 bytes holding "abc" then 29 zeros stop
        // at i = 2 and keep 3 bytes. Plaintext that itself ends in zero bytes loses them as well,
        // and all-zero output keeps one zero byte.
        int i = ptLength;
        while (i > 0) {
            i--;
            if (encrypt[i] != 0) {
                break;
            }
        }

        //отсекаем лишние нулевые байты в конце
        encrypt = copyOfRange(encrypt, 0, encrypt.length - (encrypt.length - i) + 1);

        return encrypt;
    }
    
    /**
     * end is clamped to from.length, so unlike Arrays.copyOfRange the result is never padded;
     * start must be within the array.
     */
    private static byte[] copyOfRange(byte[] from, int start, int end) {
        int length = end - start;
        if (start + length > from.length) {
          length = from.length - start;
        }
        byte[] result = new byte[length];
        System.arraycopy(from, start, result, 0, length);
        return result;
      }

    /**
     * Экспортируем функцию расшифровки мержевского калибра
     *
     * @param clear
     * @param key
     * @return
     */
    public static byte[] decode(byte[] clear, byte[] key) {
        // Returns null on any failure after logging it, so callers must check for null.
        byte[] decrypt = null;

        try {
            decrypt = _decode(clear, key);
        } catch (Exception exc) {
            Log.e(MRGSLog.LOG_TAG, exc.getMessage(), exc);
        }

        return decrypt;
    }

    /**
     * Приобразовывает массив параметров в URL строку.<br/>
     * <p> Ключ массива и значение ключа развернут стандартной сишной функцией вот такой: urlencode
     * </p>
     *
     * @param prefix Internal use only! используется для вложенных хэшей, для обычного использования всегда <code>null</code>
     * @return Строка вида key=val&key2=val2&key3[1]=val3
     */
    static public String formatForHTTP(MRGSMap map, String prefix) {
        // Entries are sorted by key, ignoring case, so the output order does not depend on map
        // order; {b:1, A:2} gives "A=2&b=1". Nested maps become prefix[key], so {user:{id:5}}
        // gives "user[id]=5". Each pair ends with '&'. Only the top-level call, where prefix is
        // null, drops the final character, so nested results stay separated when the parent
        // concatenates them.
        if (map == null) return "";
        StringBuilder sb = new StringBuilder();
        List<Map.Entry<Object, Object>> list = new LinkedList<>();

        for (Map.Entry<Object, Object> o : map.entrySet()) {
            list.add(o);
        }

        Collections.sort(list, new Comparator<Map.Entry<Object, Object>>() {
            @Override
            public int compare(Map.Entry<Object, Object> a, Map.Entry<Object, Object> b) {
                return a.getKey().toString().compareToIgnoreCase(b.getKey().toString());
            }
        });

        final String format = "%s[%s]";

        for (Map.Entry<Object, Object> entry : list) {
            Object key = entry.getKey();
            Object keyObject = entry.getValue();
            // Entries whose escaped key is empty are skipped. Values of other types, including
            // null, are only logged and left out.
            String escapedKey = MRGSURLEncoder.encodeUTF8(key.toString()); //!важно заэскейпить тут, чтобы и скобки заэскейпились
            if (escapedKey.equals("")) continue;

            if (keyObject instanceof MRGSMap) {
                String tempPrefix;
                if (prefix != null) {
                    tempPrefix = String.format(format, prefix, escapedKey);
                } else {
                    tempPrefix = escapedKey;
                }
                sb.append(MRGS.formatForHTTP((MRGSMap) keyObject, tempPrefix));
            } else if (keyObject instanceof List) {
                // List items get numeric indexes, so {ids:[7,8]} adds "ids[0]=7&ids[1]=8&".
                sb.append(appendListParams(prefix != null ? String.format(format, prefix, escapedKey) : escapedKey, (List) keyObject));
            } else if (keyObject instanceof String || keyObject instanceof Integer || keyObject instanceof Long || keyObject instanceof Double || keyObject instanceof Float || keyObject instanceof Boolean) {
                String escapedObject = MRGSURLEncoder.encodeUTF8(keyObject.toString());

                try {
                    if (prefix != null) {
                        sb.append(String.format("%s[%s]=%s", prefix, escapedKey, escapedObject));
                        sb.append('&');
                    } else {
                        sb.append(String.format("%s=%s", escapedKey, escapedObject));
                        sb.append('&');
                    }
                } catch (Throwable e) {
                    MRGSLog.error("Error in formatting string " + e.getMessage(), e);
                }

            } else {
                MRGSLog.v("keyObject unknown instanceof");
            }
        }
        //Если мы не внутри рекурсии, то наглооо наплеваем и удалим последний символ
        if (sb.length() > 0 && prefix == null) {
            return sb.substring(0, sb.length() - 1);
        } else return sb.toString();
    }

    public static MRGSMap fromHTTP(String url) {
        String[] parts = url.split("(\\?)|(&)");
        Pattern urlPattern = Pattern.compile("https?://.*");
        MRGSMap result = new MRGSMap();
        for (String part : parts) {
            Matcher matcher = urlPattern.matcher(part);
            if (matcher.matches()) {
                result.put("url", part);
                continue;
            }
            String[] param = part.split("=", 2);
            if (param.length == 2) {
                result.put(param[0], Uri.decode(param[1]));
            }

        }
        return result;
    }

    /**
     * escapedKey arrives already escaped from formatForHTTP. A map item is flattened one level in
     * case-insensitive key order, and its values are turned into strings with toString rather than
     * recursed into; [{b:2, a:1}] under "x" gives "x[0][a]=1&x[0][b]=2&". Items of other types are
     * skipped but still use up their index.
     */
    private static String appendListParams(String escapedKey, List params) {
        //Переданное значение - массив.
        StringBuilder sb = new StringBuilder();
        final String format = "%s[%d]";

        for (int i = 0; i < params.size(); i++) {
            String arrayPrefix = String.format(format, escapedKey, i);
            Object param = params.get(i);
            if (param instanceof MRGSMap) {

                List<Map.Entry<Object, Object>> list = new LinkedList<>();

                final Map map = (MRGSMap) param;
                for (Object o : map.entrySet()) {
                    list.add((Map.Entry<Object, Object>) o);
                }

                Collections.sort(list, new Comparator<Map.Entry<Object, Object>>() {
                    @Override
                    public int compare(Map.Entry<Object, Object> a, Map.Entry<Object, Object> b) {
                        return a.getKey().toString().compareToIgnoreCase(b.getKey().toString());
                    }
                });

                for (Map.Entry<Object, Object> object : list) {
                    sb.append(arrayPrefix);
                    final String key = MRGSURLEncoder.encodeUTF8(object.getKey().toString());
                    final String value = MRGSURLEncoder.encodeUTF8(object.getValue().toString());
                    sb.append(String.format("[%s]=%s", key, value));
                    sb.append("&");
                }

            } else if (param instanceof String || param instanceof Number || param instanceof Boolean) {
                sb.append(String.format("%s=%s", arrayPrefix, MRGSURLEncoder.encodeUTF8(param.toString())));
                sb.append("&");
            }
        }
        return sb.toString();
    }

    public static boolean setUserDefaults(String key, int value) {
        // commit writes synchronously and returns whether the write succeeded. Unlike the getters,
        // the setters do not catch exceptions from MRGService.getSharedPreferences.
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(UserDefKey).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * The single preferences name used by every setter and getter here; changing it leaves earlier
     * values unreadable through these methods.
     */
    private static final String UserDefKey = "UserDefaultsKey";

    public static boolean setUserDefaults(String key, long value) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(UserDefKey).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean setUserDefaults(String key, boolean value) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(UserDefKey).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean setUserDefaults(String key, float value) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(UserDefKey).edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public static boolean setUserDefaults(String key, String value) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(UserDefKey).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Any Throwable yields defValue. That includes the ClassCastException SharedPreferences throws
     * when the key holds another type, for example a value stored with the long setter and read
     * here as an int.
     */
    public static int getUserDefaults(String key, int defValue) {
        try {
            return MRGService.getSharedPreferences(UserDefKey).getInt(key, defValue);
        } catch (Throwable e) {
            MRGSLog.error("Exception ", e);
            return defValue;
        }
    }

    public static long getUserDefaults(String key, long defValue) {
        try {
            return MRGService.getSharedPreferences(UserDefKey).getLong(key, defValue);
        } catch (Throwable e) {
            MRGSLog.error("Exception ", e);
            return defValue;
        }
    }

    public static boolean getUserDefaults(String key, boolean defValue) {
        try {
            return MRGService.getSharedPreferences(UserDefKey).getBoolean(key, defValue);
        } catch (Throwable e) {
            MRGSLog.error("Exception ", e);
            return defValue;
        }
    }

    public static float getUserDefaults(String key, float defValue) {
        try {
            return MRGService.getSharedPreferences(UserDefKey).getFloat(key, defValue);
        } catch (Throwable e) {
            MRGSLog.error("Exception ", e);
            return defValue;
        }
    }

    public static String getUserDefaults(String key, String defValue) {
        try {
            return MRGService.getSharedPreferences(UserDefKey).getString(key, defValue);
        } catch (Throwable e) {
            MRGSLog.error("Exception ", e);
            return defValue;
        }
    }

    /**
     * Delegates entirely to PermissionUtils.checkSelfPermission.
     */
    public static boolean checkPermission(Context context, String permission) {
        return PermissionUtils.checkSelfPermission(context, permission);
    }
}

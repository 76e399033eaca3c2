/*
 * Static helpers that describe the device and its connection: model name, SIM and network country
 * codes, connection type, DNS servers, and a salted SHA-1 of an identifier. recordNetworkInfo
 * combines several of them. It reads the connection type and name, refreshes VelnoRiaService's
 * static coordinates from the last network location, inserts a row into network_info, and advances
 * the static lastRowId. Other helpers classify browser package names, look for an interface
 * holding the VPN address, check for a running service, turn string maps into a JSON array, and
 * set blocking mode on a file descriptor through reflection.
 */
package com.velnoria.util;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnoria.VelnoRiaService;
import com.velnoria.database.DatabaseManager;
import com.velnoria.database.VelnoRiaDbHelper;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonMethods {
    /**
     * Id of the latest network_info row inserted by recordNetworkInfo. Zero means it is not known
     * yet, so the first call reads MAX(_id); later calls just add one.
     */
    public static int lastRowId = 0;

    /**
     * Null or empty input gives ""; "acme" becomes "Acme", and a string that already starts
     * upper-case is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The prefix test is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
     * while model "X1" gives "Acme X1" through the concatenation.
     */
    public static  String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Locale.ENGLISH keeps the upper-casing independent of the device locale, so "us" becomes
     * "US"; a null ISO code gives "".
     */
    public static String getSimCountry(Context context) {
        TelephonyManager tmanager = ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tmanager.getSimCountryIso();
        if (iso == null) {
            return "";
        }
        return iso.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Same handling as getSimCountry, applied to the ISO code of the registered network, which can
     * differ from the SIM's while roaming.
     */
    public static String getNetworkCountry(Context context) {
        TelephonyManager tmanager = ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tmanager.getNetworkCountryIso();
        if (iso == null) {
            return "";
        }
        return iso.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns "WIFI", a mobile subtype name, or "UNKNOWN" when there is no active network, an
     * unlisted subtype, or any other connection type; recordNetworkInfo branches on "WIFI".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "UNKNOWN";
        }
        int netType = activeNetwork.getType();
        int netSubType = activeNetwork.getSubtype();

        if (netType == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            switch (netSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "EHRPD";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "EVDO_B";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "IDEN";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                default:
                    return "UNKNOWN";
            }
        }
        return "UNKNOWN";
    }

    /**
     * Appends a fixed salt to the id and takes SHA-1 over its UTF-8 bytes, giving 40 upper-case
     * hex characters. If anything throws, the id itself is returned unhashed.
     */
    public static String hashWithSalt(String deviceId) {
        try {
            String salt = "SALT_PLACEHOLDER";
            String source = String.format("%s%s", deviceId, salt);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] rawBytes = sha.digest(source.getBytes("UTF-8"));
            StringBuilder hashBuilder = new StringBuilder();
            for (byte b: rawBytes) {
                // For a Byte, %02X prints the unsigned value, so -1 becomes "FF" and every byte
                // yields two digits.
                hashBuilder.append(String.format("%02X", b));
            }
            return hashBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return deviceId;
        }
    }

    /**
     * Reads only the cached network-provider fix and requests no update; with no fix, the static
     * coordinates keep their previous values.
     */
    public static void updateLastLocation(Context owner) {
        LocationManager locManager = (LocationManager) owner
                .getSystemService(Context.LOCATION_SERVICE);
        Location netLoc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (netLoc != null) {
            VelnoRiaService.longitude = netLoc.getLongitude();
            VelnoRiaService.latitude = netLoc.getLatitude();
            Log.i("VelnoRiaCommonMethods", String.format("Update the location: %f, %f", VelnoRiaService.longitude, VelnoRiaService.latitude));
        } else {
            Log.w("VelnoRiaCommonMethods", "There is no last known network location.");
        }
    }

    /**
     * On Wi-Fi it records the SSID and link speed. Otherwise it records the operator name and
     * leaves link_speed as "".
     */
    public static void recordNetworkInfo(Context owner) {
        String netType = CommonMethods.getNetworkType(owner);
        String netName = "";
        String linkSpeed = "";

        if (netType.equals("WIFI")) {
            WifiManager wfm = (WifiManager) owner.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wfm.getConnectionInfo();
            // getSSID wraps the name in double quotes, which are stripped here.
            netName = info.getSSID().replace("\"", "");
            linkSpeed = String.valueOf(info.getLinkSpeed());
        } else {
            TelephonyManager tm = (TelephonyManager) owner.getSystemService(Context.TELEPHONY_SERVICE);
            netName = tm.getNetworkOperatorName();
        }

        // This runs before the insert so that the row picks up the refreshed static coordinates.
        updateLastLocation(owner);
        // Update location(network)

        DatabaseManager.initialize(new VelnoRiaDbHelper(owner));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put("network_type", netType);
        values.put("longitude", VelnoRiaService.longitude);
        values.put("latitude", VelnoRiaService.latitude);
        values.put("network_name", netName);
        values.put("link_speed", linkSpeed);
        values.put("network_time", System.currentTimeMillis());

        db.insert("network_info", null, values);

        //If this is the first time
        if (lastRowId == 0) {
            // Runs only on the first call, to learn the id that the insert just produced.
            Cursor cursor = db.query("network_info", new String[] {"MAX(_id)"}, null, null, null, null, null);
            cursor.moveToFirst();
            lastRowId = cursor.getInt(0);
            cursor.close();
        } else {
            // This assumes each insert gets exactly the next _id.
            lastRowId++;//Update the lastrowID
        }

        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * A null name counts as a browser, as does any name containing "browser" in any case. The
     * exact matches cover packages without that word, and some of them are already caught by the
     * substring test.
     */
    public static boolean isBrowser(String pkgName) {
        if (pkgName == null ||
                pkgName.toLowerCase().contains("browser") ||
                pkgName.equals("org.mozilla.firefox") ||
                pkgName.equals("com.android.chrome") ||
                pkgName.equals("com.android.browser") ||
                pkgName.equals("com.UCMobile.intl") ||
                pkgName.equals("com.ksmobile.cb") ||
                pkgName.equals("com.opera.mini.native") ||
                pkgName.equals("com.cloudmosa.puffinFree") ||
                pkgName.equals("org.mozilla.firefox_beta") ||
                pkgName.equals("com.ilegendsoft.mercury") ||
                pkgName.equals("com.tencent.ibibo.mtt") ||
                pkgName.equals("com.chrome.beta") ||
                pkgName.equals("com.UCMobile") ||
                pkgName.equals("com.tencent.mtt")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when some network interface currently holds PacketConstants.vpnAddress.
     * Lookup exceptions are logged and give false.
     */
    public static boolean hasLocalInterface() {
        NetworkInterface vpnInterface;
        try {
            vpnInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(PacketConstants.vpnAddress));
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        if (vpnInterface != null) {
            return true;
        }
        return false;
    }

    /**
     * Matches running services by class name. Since API 26, getRunningServices returns only the
     * caller's own services.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context owner) {
        ActivityManager manager = (ActivityManager) owner.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads net.dns1 through net.dns4 through the hidden SystemProperties.get method. It skips
     * empty and repeated values and keeps the property order. Any reflection failure returns what
     * was collected so far, which may be an empty list.
     */
    public static ArrayList<String> getDnsServers() {
        String dns = "";
        ArrayList<String> addrlist = new ArrayList<String>();
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class<?>[] {String.class});
            final String dnsProperties[] = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
            for (String property : dnsProperties) {
                dns = (String)method.invoke(null, new Object[] { property });
                if (dns != null && dns.equals("") == false) {
                    if (addrlist.contains(dns) == false) {
                        addrlist.add(dns);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return addrlist;
    }

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each map becomes one JSON object in list order, without its "_id" key.
     */
    public static String toJsonArray(ArrayList<Map<String, String>> arrayList) {

        JSONArray jsonArray = new JSONArray();
        for (Map<String, String> aMap : arrayList) {
            JSONObject obj = new JSONObject();
            Iterator<Map.Entry<String, String>> iter = aMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String entryKey = entry.getKey();
                Object entryValue = entry.getValue();
                if (entryKey != null && entryKey.equals("_id")) {
                    continue;
                }
                // A null value is written as an empty string, so the key is still present.
                if (entryValue != null) {
                    try {
                        obj.put(entryKey, entryValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        obj.put(entryKey, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            jsonArray.put(obj);
        }
        return jsonArray.toString();
    }


    /**
     * Calls the hidden libcore.io.IoUtils.setBlocking. Each kind of failure is only logged as a
     * warning, so the caller cannot tell whether the mode changed.
     */
    public static void setBlocking(FileDescriptor fd, boolean block) {
        try {
            Class<?> libcore_io_IoUtils = Class.forName("libcore.io.IoUtils");
            Log.i("VelnoRiaCommonMethods", "libcore.io.IoUtils class found");
            Method setBlocking = libcore_io_IoUtils.getDeclaredMethod("setBlocking", FileDescriptor.class, boolean.class );
            Log.i("VelnoRiaCommonMethods","libcore.io.IoUtils setBlocking method found");
            setBlocking.invoke(null, fd, block);
            Log.i("VelnoRiaCommonMethods","libcore.io.IoUtils setBlocking invoke succeed");
        } catch (ClassNotFoundException ex) {
            Log.w("VelnoRiaCommonMethods","libcore.io.IoUtils class not found");
        } catch (NoSuchMethodException ex) {
            Log.w("VelnoRiaCommonMethods","libcore.io.IoUtils setBlocking method not found");
        } catch (Exception ex) {
            Log.w("VelnoRiaCommonMethods","libcore.io.IoUtils setBlocking invoke failed");
        }
    }
}

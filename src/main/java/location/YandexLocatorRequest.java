/*
 * Builds the JSON body for the locator request: a common block with version and API key, cell
 * towers when a SIM is present, scanned Wi-Fi access points, and an ip block. Cell collection
 * throws when coarse location is denied, when the operator code is empty, or when any cell lacks
 * an id or area code, and that exception leaves buildRequestBody. A missing fine location
 * permission on Android 10 and later only leaves the cells out. Empty cell or Wi-Fi arrays are
 * left out of the body.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class YandexLocatorRequest {

    /**
     * Read from resources once, when the class loads, so the application instance has to exist
     * before first use.
     */
    public static final String apiKey = TaxophoneApplication
            .instance()
            .getString(R.string.yandex_locator_key);

    public static JsonObject buildRequestBody(Context context) throws Exception {
        JsonObject root = new JsonObject();
        JsonObject common = new JsonObject();
        common.addProperty("version", "1.0");
        common.addProperty("api_key", apiKey);
        root.add("common", common);

        // Cells are collected only with a SIM present; see hasSimCard.
        if (hasSimCard()) {
            JsonArray cells = collectCellTowers(context);
            if (cells.size() > 0) {
                root.add("gsm_cells", cells);
            }
        }

        JsonArray wifis = collectWifiNetworks();
        if (wifis.size() > 0) {
            root.add("wifi_networks", wifis);
        }

        JsonObject ip = new JsonObject();
        ip.addProperty("address_v4", "127.0.0.1");
        root.add("ip", ip);

        return root;
    }

    private static JsonArray collectCellTowers(Context ctx) throws Exception {
        JsonArray arr = new JsonArray();
        TelephonyManager tm = (TelephonyManager) TaxophoneApplication
                .instance()
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return arr;
        }

        // Unlike the checks above and below, a missing coarse permission throws, which aborts the
        // whole body.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("Permission not granted");
        }

        String networkOperator = tm.getNetworkOperator();
        if (networkOperator == null || networkOperator.isEmpty()) {
            throw new Exception("NetworkOperator empty error");
        }

        // Reading all cell info needs fine location on newer platforms; without it cells are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return arr;
        }

        List<CellInfo> cellInfos = tm.getAllCellInfo();
        if (cellInfos == null) {
            return arr;
        }

        for (CellInfo ci : cellInfos) {
            JsonObject cellJson = new JsonObject();
            // -1 marks a value not read; any CellInfo that is not GSM, LTE or WCDMA keeps it and
            // so hits the exception below.
            int cellId = -1, lac = -1, dbm = 0;

            if (ci instanceof CellInfoGsm) {
                CellSignalStrengthGsm ss = ((CellInfoGsm) ci).getCellSignalStrength();
                CellIdentityGsm id = ((CellInfoGsm) ci).getCellIdentity();
                cellId = id.getCid(); lac = id.getLac(); dbm = ss.getDbm();
            } else if (ci instanceof CellInfoLte) {
                CellSignalStrengthLte ss = ((CellInfoLte) ci).getCellSignalStrength();
                CellIdentityLte id = ((CellInfoLte) ci).getCellIdentity();
                // For LTE the cell identity and tracking area code fill the same cellid and lac
                // fields as GSM.
                cellId = id.getCi(); lac = id.getTac(); dbm = ss.getDbm();
            } else if (ci instanceof CellInfoWcdma) {
                CellSignalStrengthWcdma ss = ((CellInfoWcdma) ci).getCellSignalStrength();
                CellIdentityWcdma id = ((CellInfoWcdma) ci).getCellIdentity();
                cellId = id.getCid(); lac = id.getLac(); dbm = ss.getDbm();
            }

            if (cellId == -1) {
                throw new Exception("Empty cell error");
            }
            if (lac == -1) {
                throw new Exception("Empty location error");
            }

            // The operator string is the 3-digit country code followed by the network code, e.g.
            // "12345" gives "123" and "45"; a string shorter than 3 characters would throw here.
            cellJson.addProperty("countrycode", networkOperator.substring(0, 3));
            cellJson.addProperty("operatorid", networkOperator.substring(3));
            cellJson.addProperty("cellid", cellId);
            cellJson.addProperty("lac", lac);
            cellJson.addProperty("signal_strength", dbm);
            arr.add(cellJson);
        }

        return arr;
    }

    private static JsonArray collectWifiNetworks() {
        JsonArray arr = new JsonArray();
        WifiManager wm = (WifiManager) TaxophoneApplication
                .instance()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Disabled Wi-Fi gives an empty array; getScanResults returns the last scan, and no new
        // scan is started here.
        if (wm == null || !wm.isWifiEnabled()) {
            return arr;
        }

        List<ScanResult> results = wm.getScanResults();
        if (results == null || results.isEmpty()) {
            return arr;
        }

        for (ScanResult r : results) {
            if (r == null) {
                continue;
            }
            JsonObject networkJson = new JsonObject();
            // BSSID is upper-cased, and level is the signal strength in dBm.
            networkJson.addProperty("mac", r.BSSID.toUpperCase());
            networkJson.addProperty("signal_strength", r.level);
            arr.add(networkJson);
        }

        return arr;
    }

    private static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) TaxophoneApplication
                .instance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only absent and unknown states count as no SIM; any other state, such as a locked card,
        // counts as present.
        return tm != null && tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && tm.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
    }
}

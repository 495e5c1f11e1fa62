package com.valtavia.app.aquastar.data;

import android.content.Context;

import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;

import java.nio.charset.StandardCharsets;

/**
 * A sprinkler's advertisement. The 31-byte record:
 * 0-2 flags, 3 length, 4 0xFF (manufacturer data), 5-6 company id, 7-8 model id,
 * 9 status bits (bit0 new device, bit1 battery reset), 10 battery, 11-14 password (4 ASCII
 * chars, "0000" = none), 15-18 update time (big-endian seconds on the device clock),
 * 19-30 sensor block: per valve i, battery at 19+3i, humidity at 20+3i, signal at 21+3i.
 */
public class MyScanResult {
    private static final int RECORD_LENGTH = 31;
    private static final String NO_PASSWORD = "0000";

    // Model id as uppercase hex, e.g. "0A02"
    public String modelId;

    private final Context context;
    private final ScanResult scanResult;
    private final byte[] record;

    public MyScanResult(Context context, ScanResult scanResult) {
        this.context = context;
        this.scanResult = scanResult;
        byte[] bytes = null;
        if (scanResult.getScanRecord() != null) {
            bytes = scanResult.getScanRecord().getBytes();
        }
        this.record = (bytes == null) ? new byte[0] : bytes.clone();
        this.modelId = DataUtils.getHexString(ByteUtils.subbytes(record, 7, 9));
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public RxBleDevice getBleDevice() {
        return scanResult.getBleDevice();
    }

    public int getValvesCounts() {
        return ModelHelper.Companion.getInstance(context).getNumberOfValve(modelId);
    }

    public boolean hasSensor() {
        return ModelHelper.Companion.getInstance(context).hasSensor(modelId);
    }

    public boolean isValid() {
        return record.length >= RECORD_LENGTH && record[4] == (byte) 0xFF;
    }

    public String getPw() {
        if (record.length < 15) {
            return NO_PASSWORD;
        }
        return new String(record, 11, 4, StandardCharsets.US_ASCII);
    }

    public boolean isNewDevice() {
        return record.length > 9 && (record[9] & 0x01) != 0;
    }

    public boolean isBatteryReset() {
        return record.length > 9 && (record[9] & 0x02) != 0;
    }

    public long getUpdateTimeInSec() {
        if (record.length < 19) {
            return 0;
        }
        return DateUtils.convertSeconds(ByteUtils.subbytes(record, 15, 19));
    }

    public int sensorBatt(int valve) {
        return sensorByte(19 + 3 * valve);
    }

    public int sensorHumidity(int valve) {
        return sensorByte(20 + 3 * valve);
    }

    public int sensorRssi(int valve) {
        return sensorByte(21 + 3 * valve);
    }

    // Unsigned sensor byte, 0 when the record is too short
    private int sensorByte(int offset) {
        if (offset < 0 || offset >= record.length) {
            return 0;
        }
        return record[offset] & 0xFF;
    }

    /**
     * The advertised battery as text, e.g. "55%"; an unusable reading shows "0%".
     */
    public String getBleBattValue() {
        int value = DataUtils.getScanBattValue(record);
        if (value == DataUtils.INVALID_BATTERY) {
            value = 0;
        }
        return value + "%";
    }

    public int getBleBattResId() {
        return DataUtils.battery2pic(DataUtils.getScanBattValue(record));
    }

    public int getBleSignalResId() {
        return DataUtils.rssi2pic(scanResult.getRssi());
    }
}

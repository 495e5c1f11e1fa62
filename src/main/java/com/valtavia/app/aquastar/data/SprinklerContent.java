/*
 * Models a Bluetooth irrigation controller with up to four valves as raw settings byte blocks,
 * plus the readings taken from its advertisement. One constructor rebuilds a controller from saved
 * JSON, with parseJson turning hex strings back into the blocks and the valve cycles; toJson
 * writes the same keys back, so the two must stay key-for-key in step. The other constructor
 * builds one from a scan and creates its valves. Accessors index into each block with a fixed
 * stride per channel: 5 bytes for manual, 3 for energy and sensors, 2 for rainy and humidity, 8
 * per valve block. The setBle* and setGw setters replace an all-zero incoming block with default
 * values.
 */
package com.valtavia.app.aquastar.data;

import android.util.Log;

import com.valtavia.app.aquastar.R;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SprinklerContent {
    private final static String TAG = SprinklerContent.class.getSimpleName();

    public static class Sprinkler {
        public String name;
        public String macAddress;
        /**
         * Signal strength in dBm. The stored-data constructor sets -100, which getBleRssiPic
         * treats as "no reading" and answers from the scan result instead.
         */
        public int bleSignal;
        /**
         * Battery level in percent. A value of 0 makes getBleBattResId and getBleBattValue fall
         * back to the scan result when it is valid.
         */
        public int btLife;
        private String pic;

        public byte[] onOff;  //turn on/off
        private byte[] manual; //manual mode
        public byte[] rainySetting; //rainy setting
        public byte[] energy; //energy saving control
        public byte[] humidity; //soil humidity setting


        public byte[] bleName;
        private byte[] blePw;
        private byte[] updateTime; //ble update time
        public byte[] s1;
        private byte[] fw;
        private byte[] hw;
        private byte[] model;
        private byte[] manufacture;

        private byte[] gwA;
        private byte[] gwB;
        private byte[] gwC;
        private byte[] gwD;

        /**
         * Valves are matched to the four setting slots by their id field (0 to 3) in parseJson,
         * but by list position in toJson.
         */
        private List<ValveContent.ValveItem> valves;  //1~4 valves


        private byte[] manualInfo;
        private byte[] rainDelayInfo;

        /**
         * One slot per sensor channel, filled by setSensor. The getters return 0 for any index of
         * 4 or more.
         */
        private int[] sBatt = new int[4];
        private int[] sHumidity = new int[4];
        private int[] sRssi = new int[4];

        private MyScanResult scanResult;
        /**
         * Four-character code compared with the advertised one in isLock. getPwInByte reads
         * exactly four characters from it.
         */
        private String pw = "0000";

        private static final String ONOFF = "onOff";
        private static final String UPDATETIME = "updateTime";
        private static final String MANUAL = "manual";
        private static final String RAINYSETTING = "rainySetting";
        private static final String ENERGY = "energy";
        private static final String HUMIDITY = "humidity";


        /**
         * valves must be non-null before parseJson runs, because parseJson calls size() on it.
         * That is why it is assigned before the call. bleSignal -100 and btLife 0 mark "no
         * reading" until a scan result is attached.
         */
        public Sprinkler(String name, String pic, String mac, String data, String pw, List<ValveContent.ValveItem> valves) {
            this.valves = new ArrayList<ValveContent.ValveItem>();

            this.name = name;
            this.pw = pw;
            this.pic = pic;
            this.bleSignal = -100;
            this.btLife = 0;


            this.macAddress = mac;
            this.valves = valves;

            parseJson(data);
        }


        /**
         * Signal and battery come straight from the advertisement. The settings blocks stay null
         * until the setBle* setters fill them. Valve ids run 0..n-1, which matches the id lookup
         * in parseJson. Valve names are firstvalve followed by the number i+1: with firstvalve
         * "Zone " and three valves they are "Zone 1", "Zone 2" and "Zone 3".
         */
        public Sprinkler(String name, String firstvalve, MyScanResult result) {
            this.valves = new ArrayList<ValveContent.ValveItem>();

            this.scanResult = result;
            this.name = name;
            this.pic = "";
            this.bleSignal = result.getScanResult().getRssi();
            this.btLife = DataUtils.getScanBattValue(result.getScanResult().getScanRecord().getBytes());

            this.macAddress = this.scanResult.getBleDevice().getMacAddress();

            //create valves
            for (int i=0; i<this.scanResult.getValvesCounts(); i++)
                this.valves.add(new ValveContent.ValveItem(i,firstvalve+(i+1), "", macAddress));

        }

        public List<ValveContent.ValveItem> getValves() {
            return this.valves;
        }

        public MyScanResult getScanResult() {
            return this.scanResult;
        }

        /**
         * A null result, or one without a scan record, still replaces scanResult but leaves btLife
         * at its previous value.
         */
        public void setScanResult(MyScanResult result) {
            this.scanResult = result;

            if (result != null && result.getScanResult() != null && result.getScanResult().getScanRecord() != null) {
                this.btLife = DataUtils.getScanBattValue(result.getScanResult().getScanRecord().getBytes());
            }
        }


        /**
         * A missing update time is written as the hex string "00000000". Cycle arrays are written
         * only for as many positions as the valve list has, so a two-valve controller gets only
         * the A and B cycle keys. Any exception is printed and the object built so far is still
         * returned.
         */
        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                if (this.updateTime != null) {
                    Log.d("lai_test","toJson: update time="+DataUtils.bytesToHex(this.updateTime));
                    obj.put(UPDATETIME, DataUtils.bytesToHex(this.updateTime));
                }
                else
                    obj.put(UPDATETIME, "00000000");

                obj.put(ONOFF, DataUtils.bytesToHex(this.onOff));
                obj.put(MANUAL, DataUtils.bytesToHex(this.manual));
                obj.put(RAINYSETTING, DataUtils.bytesToHex(this.rainySetting));
                obj.put(ENERGY, DataUtils.bytesToHex(this.energy));
                obj.put(HUMIDITY, DataUtils.bytesToHex(this.humidity));

                obj.put(Constants.BleUUID.Property.GW_A_MODE.toString(), DataUtils.bytesToHex(this.gwA));
                obj.put(Constants.BleUUID.Property.GW_B_MODE.toString(), DataUtils.bytesToHex(this.gwB));
                obj.put(Constants.BleUUID.Property.GW_C_MODE.toString(), DataUtils.bytesToHex(this.gwC));
                obj.put(Constants.BleUUID.Property.GW_D_MODE.toString(), DataUtils.bytesToHex(this.gwD));

                // Each cycle is saved as the hex of its raw bytes, in list order, so parseJson can
                // rebuild it with new MyCycle(bytes).
                JSONArray cycleOfValveA = new JSONArray();
                if (this.valves.size() >= 1) {
                    for (MyCycle cycle : this.valves.get(0).getCycles()) {
                        cycleOfValveA.put(DataUtils.bytesToHex(cycle.getByte()));
                    }
                    obj.put(Constants.BleUUID.Property.GW_A_CYCLES.toString(), cycleOfValveA);
                }

                JSONArray cycleOfValveB = new JSONArray();
                if (this.valves.size() >= 2) {
                    for (MyCycle cycle : this.valves.get(1).getCycles()) {
                        cycleOfValveB.put(DataUtils.bytesToHex(cycle.getByte()));
                    }
                    obj.put(Constants.BleUUID.Property.GW_B_CYCLES.toString(), cycleOfValveB);
                }

                JSONArray cycleOfValveC = new JSONArray();
                if (this.valves.size() >= 3) {
                    for (MyCycle cycle : this.valves.get(2).getCycles()) {
                        cycleOfValveC.put(DataUtils.bytesToHex(cycle.getByte()));
                    }
                    obj.put(Constants.BleUUID.Property.GW_C_CYCLES.toString(), cycleOfValveC);
                }

                JSONArray cycleOfValveD = new JSONArray();
                if (this.valves.size() >= 4) {
                    for (MyCycle cycle : this.valves.get(3).getCycles()) {
                        cycleOfValveD.put(DataUtils.bytesToHex(cycle.getByte()));
                    }
                    obj.put(Constants.BleUUID.Property.GW_D_CYCLES.toString(), cycleOfValveD);
                }



                Log.d(TAG, "toJson:" + obj.toString());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            return obj.toString();
        }

        /**
         * getString and getJSONArray throw when a key is absent. The catch then stops parsing, so
         * fields already assigned keep their new values and later ones keep their old values.
         */
        public void parseJson(String data) {
            try {
                JSONObject obj = new JSONObject(data);

                this.updateTime = DataUtils.hexStringToByteArray(obj.getString(UPDATETIME));
                this.onOff = DataUtils.hexStringToByteArray(obj.getString(ONOFF));
                this.manual = DataUtils.hexStringToByteArray(obj.getString(MANUAL));
                this.rainySetting = DataUtils.hexStringToByteArray(obj.getString(RAINYSETTING));
                this.energy = DataUtils.hexStringToByteArray(obj.getString(ENERGY));
                this.humidity = DataUtils.hexStringToByteArray(obj.getString(HUMIDITY));

                this.gwA = DataUtils.hexStringToByteArray(obj.getString(Constants.BleUUID.Property.GW_A_MODE.toString()));
                this.gwB = DataUtils.hexStringToByteArray(obj.getString(Constants.BleUUID.Property.GW_B_MODE.toString()));
                this.gwC = DataUtils.hexStringToByteArray(obj.getString(Constants.BleUUID.Property.GW_C_MODE.toString()));
                this.gwD = DataUtils.hexStringToByteArray(obj.getString(Constants.BleUUID.Property.GW_D_MODE.toString()));

                //clear all cycles first
                for (int i=0; i<this.valves.size(); i++) {
                    this.valves.get(i).clearCycle();
                }

                if (this.valves.size() > 0) {
                    // The count check uses list size, but the valve is found by id. With two
                    // valves whose ids are 0 and 3, the B lookup for id 1 finds nothing and its
                    // cycles are skipped.
                    ValveContent.ValveItem valveA = this.valves.stream().filter(predicate -> predicate.id == 0).findFirst().orElse(null);
                    if (valveA != null) {
                        JSONArray arr = obj.getJSONArray(Constants.BleUUID.Property.GW_A_CYCLES.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            valveA.appendCycle(new MyCycle(DataUtils.hexStringToByteArray((String) arr.get(i))));
                        }
                    }
                }

                if (this.valves.size() > 1) {
                    ValveContent.ValveItem valveB = this.valves.stream().filter(predicate -> predicate.id == 1).findFirst().orElse(null);
                    if (valveB != null) {
                        JSONArray arr = obj.getJSONArray(Constants.BleUUID.Property.GW_B_CYCLES.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            valveB.appendCycle(new MyCycle(DataUtils.hexStringToByteArray((String) arr.get(i))));
                        }
                    }
                }

                if (this.valves.size() > 2) {
                    ValveContent.ValveItem valveC = this.valves.stream().filter(predicate -> predicate.id == 2).findFirst().orElse(null);
                    if (valveC != null) {
                        JSONArray arr = obj.getJSONArray(Constants.BleUUID.Property.GW_C_CYCLES.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            valveC.appendCycle(new MyCycle(DataUtils.hexStringToByteArray((String) arr.get(i))));
                        }
                    }
                }

                if (this.valves.size() > 3) {
                    ValveContent.ValveItem valveD = this.valves.stream().filter(predicate -> predicate.id == 3).findFirst().orElse(null);
                    if (valveD != null) {
                        JSONArray arr = obj.getJSONArray(Constants.BleUUID.Property.GW_D_CYCLES.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            valveD.appendCycle(new MyCycle(DataUtils.hexStringToByteArray((String) arr.get(i))));
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }




        /**
         * The four scan-based getters below answer with placeholder values ("empty" icons, "--%",
         * false) until a scan result is attached.
         */
        public int getBleScanBattResId() {

            if (scanResult == null)
                return R.drawable.bt_0;

            return scanResult.getBleBattResId();
        }

        public String getBleScanBattValue() {
            if (scanResult == null)
                return "--%";

            return scanResult.getBleBattValue();
        }

        public boolean isScanResultValid() {
            if (scanResult == null)
                return false;

            return scanResult.isValid();
        }

        public int getBleScanRssiResId() {
            if (scanResult == null)
                return R.drawable.ble_signal_0;

            return scanResult.getBleSignalResId();
        }

        //locked when the beacon advertises a password that differs from the stored one
        public boolean isLock() {
            if (scanResult != null) {
                String pwFromAdv = scanResult.getPw();
                if (!pwFromAdv.equals("0000")) {
                    return !(pwFromAdv.equals(this.pw));
                }
            }

            return false;
        }


        /**
         * Reads straight from scanResult, so it needs a scan result to be attached first.
         */
        public String getPasswordFromBeacon() {
            return this.scanResult.getPw();
        }

        /**
         * Any code that is not exactly four characters long is ignored silently.
         */
        public void setPw(String pw) {
            if (pw.length() == 4)
                this.pw = pw;
        }

        public String getPwInString() {
            return this.pw;
        }

        /**
         * Each character is cast to its low 8 bits, so the digit '7' becomes 0x37. pw must hold at
         * least four characters.
         */
        public byte[] getPwInByte() {
            byte[] buf = new byte[4];
            buf[0] = (byte)this.pw.charAt(0);
            buf[1] = (byte)this.pw.charAt(1);
            buf[2] = (byte)this.pw.charAt(2);
            buf[3] = (byte)this.pw.charAt(3);
            return buf;
        }

        /**
         * rssi2pic maps the dBm value to a drawable resource id. The scan result is used only
         * while bleSignal still holds the -100 placeholder.
         */
        public int getBleRssiPic() {
            int rssi = bleSignal;
            if (bleSignal == -100 && scanResult != null) {
                //try with scanResult
                return scanResult.getBleSignalResId();

            } else {
                return DataUtils.rssi2pic(rssi);
            }

        }

        public String getPic() {
            return this.pic;
        }

        public void setPic(String newPic) {
            this.pic = newPic;
        }

        @Override
        public String toString() {
            return "mac: " + this.macAddress + ", name:" + this.name + ", valves count:" + this.valves.size() + ", pic:" + this.pic;
        }


        public byte[] getUpdateTimeInByte() {
            return this.updateTime;
        }

        /**
         * Returns -1 when no update time has been set or parsed.
         */
        public long getUpdateTimeInSec() {
            if (this.updateTime != null) {
                return DateUtils.convertSeconds(this.updateTime);
            }

            return -1;
        }

        public String getUpdateTime() {
            if (this.updateTime != null) {
                return DateUtils.getTime(this.updateTime);
            }

            return "";
        }

        public void setFw(byte[] value) {
            this.fw = value;
        }

        /**
         * fw, hw and model are decoded with the platform default charset, and an unset value reads
         * as "".
         */
        public String getFw() {
            if (this.fw != null)
                return new String(this.fw);
            else
                return "";
        }

        public void setHw(byte[] value) {
            this.hw = value;
        }

        public String getHw() {
            if (this.hw != null) {
                return new String(this.hw);
            }
            else
                return "";
        }

        public void setModel(byte[] value) {
            this.model = value;
        }

        public String getModel() {
            if (this.model != null)
                return new String(this.model);
            else
                return "";
        }

        public void setManufacture(byte[] value) {
            this.manufacture = value;
        }

        /**
         * Only the first five characters are returned, so the stored bytes must decode to at least
         * five characters.
         */
        public String getManufacture() {
            if (this.manufacture != null) {
                return new String(this.manufacture).substring(0,5);
            }
            else
                return "";
        }


        public void setBleName(byte[] value) {
            this.bleName = value;
        }

        public String getBleName() {
            return DataUtils.getName(this.bleName);
        }

        public void setBlePw(byte[] value) {
            this.blePw = value;
        }

        public String getBlePw() {
            return new String(this.blePw);
        }


        /**
         * value is tested against btLife, which is the same number. The scan icon is used only
         * when btLife is 0 and the scan result is valid.
         */
        public int getBleBattResId() {
            int value = this.btLife;

            if (this.btLife == 0 && scanResult != null && scanResult.isValid()) {
                //try with scanResult
                return scanResult.getBleBattResId();

            } else {
                //try with scanner
                return DataUtils.battery2pic(value);
            }
        }

        /**
         * A stored INVALID_BATTERY marker is reset to 0 in btLife itself, so later calls show
         * "0%". A stored 42 gives "42%".
         */
        public String getBleBattValue() {

            int value = this.btLife;

            if (this.btLife == 0 && scanResult != null && scanResult.isValid()) {
                //try with scanResult
                return scanResult.getBleBattValue();

            } else {
                //try with scanner
                if (value == DataUtils.INVALID_BATTERY) {
                    value = 0;
                    this.btLife = 0;
                }

                return String.valueOf(value) + "%";
            }

        }

        public void setBleUpdateTime(byte[] value) {
            this.updateTime = value;
        }

        /**
         * The scanned seconds are narrowed to int before DateUtils turns them into bytes.
         * scanResult must be attached.
         */
        public void syncScannedUpdateTime() {
            Log.d("lai_test", "syncScannedUpdateTime:"+this.scanResult.getUpdateTimeInSec());
            Log.d("lai_test", "syncScannedUpdateTime(hex):"+DataUtils.bytesToHex(DateUtils.getTimeInBytes((int)this.scanResult.getUpdateTimeInSec())));
            this.updateTime = DateUtils.getTimeInBytes((int)this.scanResult.getUpdateTimeInSec());
        }

        public void setBleGwOnOff(byte[] value) {
            this.onOff = value;
        }

        /**
         * One byte per channel, read unsigned, so 0xFF comes back as 255.
         */
        public int getGwOnOff(int ch) {
            return (this.onOff[ch] & 0xFF);
        }
        public void setGwOnOff(int ch, int value) {
            this.onOff[ch] = (byte)(value & 0xFF) ;
        }

        /**
         * Each channel has 5 bytes: a flag, a big-endian duration, and a mirrored copy of the
         * duration. Four channels need at least 20 bytes. The loop copies the input so the
         * caller's array is not modified.
         */
        public void setBleManual(byte[] value) {
            Log.d(TAG, "setBleManual 1:" + DataUtils.getHexString(value));
            byte[] temp = new byte[value.length];
            for (int i=0; i<value.length; i++) {
                temp[i] = value[i];
            }

            // If either the duration pair or its mirror is zero, only the first pair is rewritten,
            // to 0 and 20 (a duration of 20). The mirror pair keeps its incoming bytes.
            if ((value[1] == 0 && value[2] == 0) || (value[3] == 0 && value[4] == 0)) {
                //invalid value, use default duration
                temp[1] = 0;
                temp[2] = 20;
            }

            if ((value[6] == 0 && value[7] == 0) || (value[8] == 0 && value[9] == 0)) {
                //invalid value, use default duration
                temp[6] = 0;
                temp[7] = 20;
            }

            if ((value[11] == 0 && value[12] == 0) || (value[13] == 0 && value[14] == 0)) {
                //invalid value, use default duration
                temp[11] = 0;
                temp[12] = 20;
            }


            if ((value[16] == 0 && value[17] == 0) || (value[18] == 0 && value[19] == 0)) {
                //invalid value, use default duration
                temp[16] = 0;
                temp[17] = 20;
            }

            Log.d(TAG, "setBleManual 2:" + DataUtils.getHexString(temp));

            this.manual = temp;

        }

        /**
         * The flag byte sits at gw*5. Only the value 1 counts as manual, so a flag of 2 reads as
         * false.
         */
        public boolean getGatewayManual(int gw) {
            if (this.manual == null)
                return false;

            int value = (this.manual[(gw*5)] & 0xFF);
            return (value == 1);
        }

        public void setGatewayManual(int gw, boolean manual) {
            if (this.manual != null) {
                this.manual[(gw * 5)] = (byte) (manual ? 1 : 0);
            }
            else {
                Log.d(TAG, "setGatewayManual, position:" + gw + ", manual is null");
            }
        }

        /**
         * ByteBuffer reads big-endian and signed. For gw 2 it reads bytes 11 and 12. Returns 1
         * when no manual block is set.
         */
        public int getGatewayManualDuration(int gw) {
            if (this.manual != null) {
                ByteBuffer bb = ByteBuffer.wrap(this.manual);
                return bb.getShort(1 + gw * 5);
            }
            else {
                return 1;
            }
        }

        /**
         * Setting gw 1 to 300 (0x012C) writes bytes 6 and 7 as 0x01 and 0x2C, then copies them
         * into bytes 8 and 9. The manual block must already be set.
         */
        public void setGatewayManualDuration(int gw, int duration) {
            this.manual[(gw*5)+2] = (byte) (duration & 0xFF);
            this.manual[(gw*5)+1] = (byte) ((duration >> 8) & 0xFF);

            //mirror the duration into bytes 3 and 4
            this.manual[(gw*5)+4] = this.manual[(gw*5)+2];
            this.manual[(gw*5)+3] = this.manual[(gw*5)+1];
        }

        public byte[] getGatewayManual() {
            return this.manual;
        }

        /**
         * Layout per channel is a flag byte then a delay byte, for 4 channels. An all-zero block
         * is replaced in place by flag 0 and delay 24 for each channel, so value
         * needs at least 8 bytes.
         */
        public void setBleRainy(byte[] value) {
            int sum = 0;
            for (byte v : value)
                sum |= v;

            if (sum == 0) {
                value[0] = 0;
                value[1] = 24;
                value[2] = 0;
                value[3] = 24;
                value[4] = 0;
                value[5] = 24;
                value[6] = 0;
                value[7] = 24;
            }
            this.rainySetting = value;
        }

        /**
         * The flag sits at ch*2 and the delay at ch*2+1. Only a flag of exactly 1 counts as on.
         */
        public boolean getRainy(int ch) {
            int value = this.rainySetting[(ch * 2)];
            return (value == 1) ? true : false;
        }

        public void setRainy(int ch, boolean rainy) {
            this.rainySetting[(ch * 2)] = (byte)(rainy ? 1 : 0);
        }

        /**
         * The delay is read unsigned (0 to 255). setRainyDelay keeps only the low 8 bits of v, so
         * 300 is stored as 44.
         */
        public int getRainyDelay(int ch) {
            return this.rainySetting[ch * 2 + 1] & 0xFF;
        }

        public void setRainyDelay(int ch, int v) {
            this.rainySetting[ch*2+1] = (byte)(v & 0xFF);
        }

        /**
         * Each channel has 3 bytes: an eco flag (1 means on), an eco duration and a pause
         * duration. Channel 2 therefore uses bytes 6, 7 and 8.
         */
        public boolean getEco(int ch) {
            return (this.energy[(ch * 3)] == 1) ? true : false;
        }

        public void setEco(int ch, boolean eco) {
            this.energy[(ch * 3)] = (byte)(eco ? 1 : 0);
        }

        public int getEcoDuration(int ch) {
            return (this.energy[(ch * 3) + 1] & 0xFF);
        }
        public int getPauseDuration(int ch) {
            return (this.energy[(ch * 3) + 2] & 0xFF);
        }

        public void setEcoDuration(int ch, int duration) {
            this.energy[(ch * 3) + 1] = (byte)(duration & 0xFF);
        }

        public void setPauseDuration(int ch, int duration) {
            this.energy[(ch * 3) + 2] = (byte)(duration & 0xFF);
        }

        /**
         * Like setBleRainy, this writes into the caller's array and keeps that array. For an
         * all-zero block it needs at least 12 bytes: flag 0, eco 3, pause 1 for each of four
         * channels.
         */
        public void setBleEnergy(byte[] value) {
            int sum = 0;
            for (byte v : value)
                sum |= v;

            if (sum == 0) {

                value[0] = 0;
                value[1] = 3;
                value[2] = 1;
                value[3] = 0;
                value[4] = 3;
                value[5] = 1;
                value[6] = 0;
                value[7] = 3;
                value[8] = 1;
                value[9] = 0;
                value[10] = 3;
                value[11] = 1;
            }
            Log.d(TAG, DataUtils.bytesToHex(value));
            this.energy = value;
        }

        /**
         * An all-zero block gets flag 0 and level 60 for each of four channels, written into the
         * caller's array, so it needs at least 8 bytes.
         */
        public void setBleMoisture(byte[] value) {
            int sum = 0;
            for (byte v : value)
                sum |= v;

            if (sum == 0) {
                value[0] = 0;
                value[1] = 60;
                value[2] = 0;
                value[3] = 60;
                value[4] = 0;
                value[5] = 60;
                value[6] = 0;
                value[7] = 60;
            }
            this.humidity = value;
        }

        /**
         * The flag sits at ch*2 and the level at ch*2+1. Only a flag of exactly 1 counts as
         * enabled.
         */
        public boolean getMoisture(int ch) {
            return this.humidity[(ch * 2)] == 1;
        }

        public void setMoisture(int ch, boolean moisture) {
            this.humidity[(ch * 2)] = (byte)(moisture ? 1 : 0);
        }

        public int getMoistureValue(int ch) {
            return this.humidity[(ch * 2) + 1] & 0x00FF;
        }

        public void setMoistureValue(int ch, int value) {
            this.humidity[(ch * 2) + 1] = (byte)(value & 0xFF);
        }

        /**
         * Each valve block has 8 bytes: a mode byte, a big-endian start time in bytes 1 to 4, a
         * big-endian duration in bytes 5 and 6, and a frequency in byte 7. Valves 1 to 3 get a
         * default block the first time they are read while null. Valve 0 can return null, and any
         * other number always does.
         */
        public byte[] getGw(int valve) {
            switch (valve) {
                case 0:
                    return this.gwA;
                case 1:
                    if (this.gwB == null) {
                        byte[] interval = ByteBuffer.allocate(4).putInt((int) DateUtils.getDefaultIntervalTime()).array();
                        this.gwB = new byte[]{0, interval[0], interval[1], interval[2], interval[3], 0, 10, 1};
                    }
                    return this.gwB;
                case 2:
                    if (this.gwC == null) {
                        byte[] interval = ByteBuffer.allocate(4).putInt((int) DateUtils.getDefaultIntervalTime()).array();
                        this.gwC = new byte[]{0, interval[0], interval[1], interval[2], interval[3], 0, 10, 1};
                    }
                    return gwC;
                case 3:
                    if (this.gwD == null) {
                        byte[] interval = ByteBuffer.allocate(4).putInt((int) DateUtils.getDefaultIntervalTime()).array();
                        this.gwD = new byte[]{0, interval[0], interval[1], interval[2], interval[3], 0, 10, 1};
                    }
                    return gwD;

            }

            return null;
        }
        public void setGw(int valve, byte[] value) {

            Log.d(TAG, "setGw " + valve + " " + DataUtils.bytesToHex(value));

            int sum = 0;
            for (byte v : value)
                sum |= v;

            // Only an all-zero block gets the defaults. They are written into the caller's array,
            // which is then kept as this valve's block, so value needs at least 8 bytes.
            if (sum == 0) {
                Log.d(TAG, "gw " + valve + " is empty, use default");

                byte[] interval = ByteBuffer.allocate(4).putInt((int)DateUtils.getDefaultIntervalTime()).array();

                value[0] = 0;
                value[1] = interval[0];
                value[2] = interval[1];
                value[3] = interval[2];
                value[4] = interval[3];
                value[5] = 0;  //duration, high byte
                value[6] = 10; //duration, low byte
                value[7] = 1;  //frequency
            }

            // Valve numbers outside 0 to 3 match no case, so the block is not kept.
            switch (valve) {
                case 0:
                    this.gwA = value;
                    break;
                case 1:
                    this.gwB = value;
                    break;
                case 2:
                    this.gwC = value;
                    break;
                case 3:
                    this.gwD = value;
                    break;
            }


            Log.d(TAG, "gw " + valve + " : " + DataUtils.bytesToHex(this.getGw(valve)));
        }

        /**
         * Reads the signed big-endian int at byte 1 and subtracts DateUtils.timeShift(). getGw
         * must return a block for this valve.
         */
        public long getGwStartTime(int valve) {
            ByteBuffer bb = ByteBuffer.wrap(this.getGw(valve));
            return bb.getInt(1) - DateUtils.timeShift();
        }
        /**
         * Stores startTime as given, narrowed to int, in bytes 1 to 4. Unlike getGwStartTime it
         * applies no timeShift.
         */
        public void setGwStartTime(int gw, long startTime) {
            byte[] interval = ByteBuffer.allocate(4).putInt((int) startTime).array();
            this.getGw(gw)[1] = interval[0];
            this.getGw(gw)[2] = interval[1];
            this.getGw(gw)[3] = interval[2];
            this.getGw(gw)[4] = interval[3];
        }

        /**
         * Returns 0 when the valve has no block. The short is signed, so a duration above 32767
         * reads back negative.
         */
        public int getGwDuration(int valve) {
            byte[] gw = getGw(valve);
            if (gw != null) {
                ByteBuffer bb = ByteBuffer.wrap(gw);
                return bb.getShort(5);
            }

            return 0;
        }
        /**
         * A duration of 90 writes 0x00 to byte 5 and 0x5A to byte 6. Each getGw call returns the
         * same array, so the writes land in one block.
         */
        public void setGwDuration(int gw, int duration) {
            this.getGw(gw)[6] = (byte)(duration & 0xFF);
            this.getGw(gw)[5] = (byte)((duration >> 8) & 0xFF);
        }

        public int getGwFreq(int valve) {
            return (this.getGw(valve)[7] & 0xFF);
        }
        public void setGwFreq(int gw, int freq) {
            this.getGw(gw)[7] = (byte)(freq & 0xFF);
        }

        public void setS1(byte[] value) {
            this.s1 = value;
        }

        /**
         * Modes 1 and 2 both count as manual, but an all-zero start timestamp turns the mode back
         * off. The result is written as flag 1 or 0 into the manual block, which setGatewayManual
         * skips when that block is null. manualInfo needs 5 bytes per valve in the list.
         */
        public void setManualInfo(byte[] value) {
            manualInfo = value;

            for (int m=0; m<this.valves.size(); m++) {
                boolean mode = (manualInfo[m*5] & 0xFF) == 1 || (manualInfo[m*5] & 0xFF) == 2;

                if (mode) {
                    String startTimestamp = DataUtils.bytesToHex(ByteUtils.subbytes(manualInfo, m*5+1, m*5+5)); // 4 bytes

                    if (startTimestamp.equals("00000000")) {
                        mode = false;
                    }
                }
                setGatewayManual(m, mode);
            }
        }

        public byte[] getManualInfo() {
            return manualInfo;
        }

        public void setRainDelayInfo(byte[] value) {
            rainDelayInfo = value;
        }

        public byte[] getRainDelayInfo() {
            return rainDelayInfo;
        }

        /**
         * Each sensor uses 3 bytes (battery, humidity, signal), read unsigned, so value needs 12
         * bytes. When Constants.FAKE_DATA is set, value is not read and each reading is a random
         * number from 40 to 80.
         */
        public void setSensor(byte[] value) {

            for (int index = 0; index < 4; index++) {
                if (Constants.FAKE_DATA) {
                    Random r = new Random();
                    sBatt[index] = r.nextInt(41) + 40;
                    sHumidity[index] = r.nextInt(41) + 40;
                    sRssi[index] = r.nextInt(41) + 40;

                } else {
                    sBatt[index] = (value[index * 3] & 0xFF);
                    sHumidity[index] = (value[index * 3 + 1] & 0xFF);
                    sRssi[index] = (value[index * 3 + 2] & 0xFF);
                }
            }
        }

        public int getSensorBatt(int valve) {
            if (valve < this.sBatt.length)
                return this.sBatt[valve];

            return 0;
        }

        public int getSensorHumidity(int valve) {
            if (valve < this.sHumidity.length)
                return this.sHumidity[valve];

            return 0;
        }
        public int getSensorRssi(int valve) {
            if (valve < this.sRssi.length)
                return this.sRssi[valve];

            return 0;
        }
    }



    /**
     * Builds a header line followed by one extra line per unit of position. Position 2 gives the
     * header and two detail lines, and 0 or a negative number gives the header alone.
     */
    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }
}

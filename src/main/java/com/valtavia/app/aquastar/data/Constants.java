package com.valtavia.app.aquastar.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Constants {
    /**
     * When true, sensor readings are replaced by random values instead of the device's.
     */
    public static final boolean FAKE_DATA = false;

    /**
     * Position in R.array.frequency -> watering period in hours, in the same order as the array.
     */
    public static final Map<Integer, Integer> freqMap = new HashMap<>();

    static {
        freqMap.put(0, 1);
        freqMap.put(1, 2);
        freqMap.put(2, 4);
        freqMap.put(3, 6);
        freqMap.put(4, 8);
        freqMap.put(5, 12);
        freqMap.put(6, 24);
        freqMap.put(7, 48);
        freqMap.put(8, 72);
    }

    /**
     * The sprinkler's GATT characteristics, one UUID per characteristic.
     */
    public static class BleUUID {
        public enum Property {
            GW_A_MODE, GW_B_MODE, GW_C_MODE, GW_D_MODE,
            GW_A_CYCLES, GW_B_CYCLES, GW_C_CYCLES, GW_D_CYCLES,
            FW, HW, MODEL, MANUFACTURE, NAME, PW, UPDATE_TIME,
            ON_OFF, MANUAL, RAINY, ENERGY, HUMIDITY, SENSOR, BATTERY
        }

        public static final UUID DEVICE_UPDATE_TIME_UUID = uuid("EC00");
        public static final UUID GATEWAY_A_MODE_UUID = uuid("EC01");
        public static final UUID GATEWAY_B_MODE_UUID = uuid("EC02");
        public static final UUID GATEWAY_C_MODE_UUID = uuid("EC03");
        public static final UUID GATEWAY_D_MODE_UUID = uuid("EC04");
        // 5 bytes per valve: mode, then the manual run's end time
        public static final UUID MANUAL_INFO_UUID = uuid("EC06");
        // 4 bytes per valve: the rain delay's end time
        public static final UUID RAIN_DELAY_INFO_UUID = uuid("EC07");
        public static final UUID DEVICE_USER_NAME_UUID = uuid("EC22");

        /**
         * Every property -> its characteristic.
         */
        public static final Map<Property, UUID> propToUUID = new HashMap<>();

        /**
         * The characteristics a full read goes through, in reading order. Cycles are read apart,
         * one cycle per read, and the battery is polled while connected.
         */
        public static final Map<Property, UUID> uuidMap = new LinkedHashMap<>();

        /**
         * Valve index 0..3 -> its mode property.
         */
        public static final Map<Integer, Property> gatewayModeMap = new HashMap<>();

        /**
         * GW_x_CYCLES -> its characteristic.
         */
        public static final Map<Property, UUID> cyclesUuidMap = new HashMap<>();

        /**
         * Valve index 0..3 -> its cycles property.
         */
        public static final Map<Integer, Property> gatewayCyclesMap = new HashMap<>();

        static {
            propToUUID.put(Property.UPDATE_TIME, DEVICE_UPDATE_TIME_UUID);
            propToUUID.put(Property.GW_A_MODE, GATEWAY_A_MODE_UUID);
            propToUUID.put(Property.GW_B_MODE, GATEWAY_B_MODE_UUID);
            propToUUID.put(Property.GW_C_MODE, GATEWAY_C_MODE_UUID);
            propToUUID.put(Property.GW_D_MODE, GATEWAY_D_MODE_UUID);
            propToUUID.put(Property.ON_OFF, uuid("EC05"));
            propToUUID.put(Property.MANUAL, uuid("EC08"));
            propToUUID.put(Property.RAINY, uuid("EC09"));
            propToUUID.put(Property.ENERGY, uuid("EC0A"));
            propToUUID.put(Property.HUMIDITY, uuid("EC0B"));
            propToUUID.put(Property.SENSOR, uuid("EC0C"));
            propToUUID.put(Property.BATTERY, uuid("EC0D"));
            propToUUID.put(Property.GW_A_CYCLES, uuid("EC11"));
            propToUUID.put(Property.GW_B_CYCLES, uuid("EC12"));
            propToUUID.put(Property.GW_C_CYCLES, uuid("EC13"));
            propToUUID.put(Property.GW_D_CYCLES, uuid("EC14"));
            propToUUID.put(Property.NAME, uuid("EC20"));
            propToUUID.put(Property.PW, uuid("EC21"));
            propToUUID.put(Property.FW, uuid("EC30"));
            propToUUID.put(Property.HW, uuid("EC31"));
            propToUUID.put(Property.MODEL, uuid("EC32"));
            propToUUID.put(Property.MANUFACTURE, uuid("EC33"));

            for (Property p : Property.values()) {
                switch (p) {
                    case GW_A_CYCLES:
                    case GW_B_CYCLES:
                    case GW_C_CYCLES:
                    case GW_D_CYCLES:
                    case BATTERY:
                        break;
                    default:
                        uuidMap.put(p, propToUUID.get(p));
                }
            }

            gatewayModeMap.put(0, Property.GW_A_MODE);
            gatewayModeMap.put(1, Property.GW_B_MODE);
            gatewayModeMap.put(2, Property.GW_C_MODE);
            gatewayModeMap.put(3, Property.GW_D_MODE);

            gatewayCyclesMap.put(0, Property.GW_A_CYCLES);
            gatewayCyclesMap.put(1, Property.GW_B_CYCLES);
            gatewayCyclesMap.put(2, Property.GW_C_CYCLES);
            gatewayCyclesMap.put(3, Property.GW_D_CYCLES);

            for (Property p : gatewayCyclesMap.values()) {
                cyclesUuidMap.put(p, propToUUID.get(p));
            }
        }

        // A 16-bit id in the Bluetooth base UUID, e.g. "EC00" -> 0000ec00-0000-1000-8000-00805f9b34fb
        private static UUID uuid(String shortId) {
            return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
        }
    }
}

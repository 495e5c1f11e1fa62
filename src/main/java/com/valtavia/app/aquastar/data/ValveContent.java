/*
 * Models one sprinkler's valves in memory; ValveContent only groups ValveItem, which pairs a
 * valve's channel id, name, picture and owning sprinkler address with an ordered, growable list of
 * its watering cycles.
 */
package com.valtavia.app.aquastar.data;

import java.util.ArrayList;
import java.util.List;

public class ValveContent {

    /**
     * One valve of a sprinkler: id 0..3 is its channel (A..D) on the device.
     */
    public static class ValveItem {
        public int id;
        public String pic;
        public String sprinklerMacAddress;
        private String name;
        private final List<MyCycle> cycles = new ArrayList<>();

        public ValveItem(int id, String name, String pic, String sprinklerMacAddress) {
            this.id = id;
            this.name = name;
            this.pic = pic;
            this.sprinklerMacAddress = sprinklerMacAddress;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the live list, not a copy, so edits made by the caller change this valve's
         * cycles.
         */
        public List<MyCycle> getCycles() {
            return cycles;
        }

        public void clearCycle() {
            cycles.clear();
        }

        public void appendCycle(MyCycle cycle) {
            cycles.add(cycle);
        }

        @Override
        public String toString() {
            // Shows only the number of cycles, not their contents.
            return "id:" + id + ", name:" + name + ", pic:" + pic + ", mac:" + sprinklerMacAddress
                    + ", cycles:" + cycles.size();
        }
    }
}

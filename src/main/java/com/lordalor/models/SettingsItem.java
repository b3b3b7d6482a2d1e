/*
 * Describes one row of a settings list: id, icon, title, subtitle and whether it is simple or a
 * checkbox.
 */
package com.lordalor.models;

public class SettingsItem {

    public int id;
    public int icon;
    public String title;
    public String subTitle;
    public ItemType type;

    public enum ItemType {
        /**
         * Each type carries a fixed int, 0 for SIMPLE and 1 for CHECKBOX, read through getValue.
         */
        SIMPLE(0), CHECKBOX(1);

        private int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

}

/*
 * Holds the fields of one piece of equipment with default values and plain getters and setters,
 * and nothing validates or links them. It implements Serializable without declaring
 * serialVersionUID, so the JVM computes one from the class shape, and adding, removing or retyping
 * a field makes earlier serialized copies unreadable.
 */
package com.milenor.runmaster.equipment;

import java.io.Serializable;

public class EquipmentObject implements Serializable{

    private long equipment_id;
    private String equipment_icon = "";
    private String equipment_name = "";
    private String equipment_date = "";
    private int equipment_isactive = 0;
    private int equipment_activities = 0;
    private int equipment_distance_current = 0;
    /**
     * The maximum distance starts at 500, while the current distance, the activity count and the
     * flags start at 0.
     */
    private int equipment_distance_max = 500;
    private int equipment_picture_id = 0;

    /**
     * Getters return autoboxed wrappers, so comparing two results with == compares references
     * outside the small cached range; use equals or unbox them first.
     */
    public Integer get_equipment_activities() {
        return equipment_activities;
    }

    public String get_equipment_date() {
        return equipment_date;
    }

    public Integer get_equipment_distance_current() {
        return equipment_distance_current;
    }

    public Integer get_equipment_distance_max() {
        return equipment_distance_max;
    }

    public String get_equipment_icon() {
        return equipment_icon;
    }

    public Long get_equipment_id() {
        return equipment_id;
    }

    public Integer get_equipment_isactive() {
        return equipment_isactive;
    }

    public String get_equipment_name() {
        return equipment_name;
    }

    public Integer get_equipment_picture_id(){ return equipment_picture_id; }

    public void set_equipment_activities(int equipment_activities) {
        this.equipment_activities = equipment_activities;
    }

    public void set_equipment_date(String equipment_date) {
        this.equipment_date = equipment_date;
    }

    public void set_equipment_distance_current(int equipment_distance_current) {
        this.equipment_distance_current = equipment_distance_current;
    }

    public void set_equipment_distance_max(int equipment_distance_max) {
        this.equipment_distance_max = equipment_distance_max;
    }

    public void set_equipment_icon(String equipment_icon) {
        this.equipment_icon = equipment_icon;
    }

    public void set_equipment_id(long equipment_id) { this.equipment_id = equipment_id; }

    public void set_equipment_isactive(int equipment_isactive) {
        this.equipment_isactive = equipment_isactive;
    }

    public void set_equipment_name(String equipment_name) {
        this.equipment_name = equipment_name;
    }

    public void set_equipment_picture_id(int equipment_picture_id){ this.equipment_picture_id = equipment_picture_id; }


}

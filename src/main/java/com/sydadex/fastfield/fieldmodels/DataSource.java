package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An option of a list field: shown name, stored value, the value a parent field filters it by,
 * and an optional number used by scores and calculations. Two options are equal when name, value
 * and filter value are equal.
 */
public class DataSource {

    private String name;
    private String value;
    private String filterValue;
    private Double numberValue;

    public DataSource() {
    }

    /**
     * A missing or non-numeric numberValue stays null.
     */
    public DataSource(JSONObject json) {
        name = json.optString("name", null);
        value = json.optString("value", null);
        filterValue = json.optString("filterValue", null);
        if (json.has("numberValue") && !json.isNull("numberValue")) {
            double number = json.optDouble("numberValue");
            if (!Double.isNaN(number) || "NaN".equals(json.optString("numberValue"))) {
                numberValue = number;
            }
        }
    }

    public static ArrayList<String> getValuesAsList(ArrayList<DataSource> list) {
        ArrayList<String> values = new ArrayList<>();
        if (list != null) {
            for (DataSource ds : list) {
                values.add(ds.getValue());
            }
        }
        return values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(double numberValue) {
        this.numberValue = numberValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource other = (DataSource) o;
        return same(name, other.name) && same(value, other.value) && same(filterValue, other.filterValue);
    }

    @Override
    public int hashCode() {
        return (name + "|" + value + "|" + filterValue).hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

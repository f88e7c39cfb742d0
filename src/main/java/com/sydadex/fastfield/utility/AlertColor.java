package com.sydadex.fastfield.utility;

/**
 * Alert colours that rules apply to fields and sections, as "#RRGGBB" background and font colours.
 * NONE gives "" for both, so the views fall back to their default colours.
 */
public enum AlertColor {
    NONE("", ""),
    INFO("#D9EDF7", "#31708F"),
    SUCCESS("#DFF0D8", "#3C763D"),
    ERROR("#F2DEDE", "#A94442"),
    WARNING("#FCF8E3", "#8A6D3B");

    private final String bgColor;
    private final String fontColor;

    AlertColor(String bgColor, String fontColor) {
        this.bgColor = bgColor;
        this.fontColor = fontColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    /**
     * Matches the constant name ignoring case and surrounding spaces, e.g. "warning" gives WARNING.
     * Null or unknown names give null.
     */
    public static AlertColor getColor(String name) {
        if (name != null) {
            for (AlertColor color : values()) {
                if (color.name().equalsIgnoreCase(name.trim())) {
                    return color;
                }
            }
        }
        return null;
    }
}

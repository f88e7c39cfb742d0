package com.sydadex.fastfield.model;

import java.util.List;

/**
 * A list adapter that can give the map entries of its rows.
 */
public interface MapDetailContainer {
    List<MapDetail> getMapDetailList();
}

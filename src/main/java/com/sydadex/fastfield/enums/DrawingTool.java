package com.sydadex.fastfield.enums;

/**
 * The tools of the drawing screen.
 */
public enum DrawingTool {
    PEN,
    HIGHLIGHTER,
    LINE,
    ARROW,
    CIRCLE,
    RECTANGLE,
    ERASER,
    PANZOOM
}

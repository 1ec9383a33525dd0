package com.foamtrace.photopicker;

/**
 * Stand-in for the foamtrace photo picker's SelectModel: one picture or several.
 */
public enum SelectModel {
    SINGLE, MULTI
}

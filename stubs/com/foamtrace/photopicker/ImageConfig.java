package com.foamtrace.photopicker;

import java.io.Serializable;

/**
 * Stand-in for the foamtrace photo picker's ImageConfig: which pictures the picker lists. The
 * stand-in picker filters by mimeType (matched on the file extension) and minSize (bytes).
 */
public class ImageConfig implements Serializable {
    public int minWidth;
    public int minHeight;
    public long minSize;
    public String[] mimeType;
}

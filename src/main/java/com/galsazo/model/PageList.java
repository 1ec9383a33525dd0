package com.galsazo.model;

import java.io.Serializable;

/**
 * One startup (advert) page of the version reply: picture, skip button and countdown.
 */
public class PageList implements Serializable {
    /**
     * There are no setters, so these private fields can only be filled reflectively, for example
     * by a JSON parser.
     */
    private String picPath;
    private int isButton;
    private int jumpTime;
    private String jumpButton;
    private String linkPath;

    public String getPicPath() {
        return picPath;
    }

    public int getIsButton() {
        return isButton;
    }

    public int getJumpTime() {
        return jumpTime;
    }

    public String getJumpButton() {
        return jumpButton;
    }

    public String getLinkPath() {
        return linkPath;
    }
}

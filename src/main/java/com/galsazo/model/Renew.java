/*
 * Serializable holder for one renewal package with two title strings, an integer money amount and
 * a boolean flag, each with a plain getter and setter that does no checking.
 */
package com.galsazo.model;

import java.io.Serializable;

/**
 * One renewal package on the renew screen; type is the "selected" flag.
 */
public class Renew implements Serializable {
    private String titleName;
    private String titleName2;
    private int money;
    /**
     * Defaults to false, so a newly built package is unselected until setType(true) is called.
     */
    private boolean type;

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getTitleName2() {
        return titleName2;
    }

    public void setTitleName2(String titleName2) {
        this.titleName2 = titleName2;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public boolean isType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }
}

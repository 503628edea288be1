package com.garlerel.zjjk.bean;

import java.io.Serializable;

/**
 * One ledger entry, kept in NoteTable. time is the start of the entry's day; moneyType is 0 for
 * an expense and 1 for an income. id is the table's key: 0 for a note not saved yet.
 */
public class Note implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public long time;
    public String moneyDetialType;
    public double money;
    public int moneyType;
    public String details;

    public int getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getMoneyDetialType() {
        return moneyDetialType;
    }

    public double getMoney() {
        return money;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public String getDetails() {
        return details;
    }
}

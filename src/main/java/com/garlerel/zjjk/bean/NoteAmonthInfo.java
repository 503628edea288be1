/*
 * Holds one month's income and expense totals for the year view. The balance is computed on each
 * call rather than stored: income 500 and expense 320 give 180.
 */
package com.garlerel.zjjk.bean;

/**
 * The totals of one month that has notes; month is 1 for January.
 */
public class NoteAmonthInfo {

    private int year;
    private int month;
    private double income;
    private double expend;

    public NoteAmonthInfo(int year, int month, double income, double expend) {
        this.year = year;
        this.month = month;
        this.income = income;
        this.expend = expend;
    }

    public int getMonth() {
        return month;
    }

    public double getIncome() {
        return income;
    }

    public double getExpend() {
        return expend;
    }

    public double getBalance() {
        return income - expend;
    }
}

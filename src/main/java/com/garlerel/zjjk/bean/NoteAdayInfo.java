package com.garlerel.zjjk.bean;

/**
 * The totals of one day that has notes: time is the start of that day.
 */
public class NoteAdayInfo {

    private long time;
    private double income;
    private double expend;

    public NoteAdayInfo(long time, double income, double expend) {
        this.time = time;
        this.income = income;
        this.expend = expend;
    }

    public long getTime() {
        return time;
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

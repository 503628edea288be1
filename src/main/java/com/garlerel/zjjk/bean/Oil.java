package com.garlerel.zjjk.bean;

/**
 * One refuelling of the held truck, kept in OilTable and sent with addOil: the station, the
 * mileage (distance, km) when refuelling, the oil type, the litres and the unit price. addDate is
 * when it was entered (ms); id is the table's key, 0 for a record not saved yet.
 */
public class Oil {

    public long id;
    public String truckId;
    public long addDate;
    public String gasStation;
    public double distance;
    public String gasType;
    public double gasLitre;
    public double price;
    public String driverId;
    public String driverName;
}

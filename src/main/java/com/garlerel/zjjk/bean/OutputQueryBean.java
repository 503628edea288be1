package com.garlerel.zjjk.bean;

/**
 * One day of a driver's output (function 38's list): date, plate, route, output, amount paid and
 * amount still to be paid. The field names are the JSON keys.
 */
public class OutputQueryBean {

	public String date;
	public String car_num;
	public String line;
	public double output;
	public double payment;
	public double pending_payment;

	public OutputQueryBean() {
	}

	public OutputQueryBean(String date, String car_num, String line, double output, double payment,
			double pending_payment) {
		this.date = date;
		this.car_num = car_num;
		this.line = line;
		this.output = output;
		this.payment = payment;
		this.pending_payment = pending_payment;
	}
}

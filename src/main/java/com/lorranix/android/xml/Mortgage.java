/*
 * Holds the backend's figures as raw strings, unparsed. toString lays them out as five labelled
 * lines, adding dollar and percent signs around the values.
 */
package com.lorranix.android.xml;

/**
 * The backend's mortgage figures for a price: down payment, loan, rate (percent), years and the
 * monthly payment.
 */
public class Mortgage {
	private String _price;
	private String _downPayment;
	private String _loanAmount;
	private String _rate;
	private String _years;
	private String _monthlyPayment;

	@Override
	public String toString() {
		return "Price: $" + _price + "\nDown payment: $" + _downPayment + "\nLoan: $" + _loanAmount
				+ "\nRate: " + _rate + "% for " + _years + " years\nMonthly payment: $" + _monthlyPayment;
	}
}

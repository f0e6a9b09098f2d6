/*
 * Holds the errorMessage value of the response's error element.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * The error a response carries instead of its data.
 */
public class Error implements Serializable {
	private String _errorMessage;

	public String getErrorMessage() {
		return _errorMessage;
	}
}

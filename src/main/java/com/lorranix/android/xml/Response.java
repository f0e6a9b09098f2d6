/*
 * Root of a parsed backend answer. read binds the document's root element through XmlBinder, which
 * fills each field from the element or attribute of the same name. Absent parts stay null, while
 * the two lists start empty and are never null.
 */
package com.lorranix.android.xml;

import com.lorranix.android.data.RefineSettings;

import org.w3c.dom.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A backend answer. Which parts are present depends on the request; an error answer holds only
 * its error.
 */
public class Response {
	private MainMenu _mainMenu;
	private Authenticate _authenticate;
	private Error _error;
	private String _message;
	private Email _email;
	private Share _share;
	private SavedData _savedData;
	private RefineSettings _refineSettings;
	private String _towns;
	private Mortgage _mortgage;
	private List<OfficeAgent> _officeAgentList = new ArrayList<OfficeAgent>();
	private List<Address> _addressList = new ArrayList<Address>();

	public static Response read(Document doc) {
		// A null document gives a null Response instead of throwing.
		return doc != null ? XmlBinder.bind(Response.class, doc.getDocumentElement()) : null;
	}

	public MainMenu getMainMenu() {
		return _mainMenu;
	}

	public Authenticate getAuthenticate() {
		return _authenticate;
	}

	public Error getError() {
		return _error;
	}

	public String getMessage() {
		return _message;
	}

	public Email getEmail() {
		return _email;
	}

	public Share getShare() {
		return _share;
	}

	public SavedData getSaveddata() {
		return _savedData;
	}

	public RefineSettings getRefineSettings() {
		return _refineSettings;
	}

	public String[] getTowns() {
		// Towns come as one string split by pipes: "A|B" gives {"A", "B"}, and none gives an empty
		// array.
		return _towns != null ? _towns.split("\\|") : new String[0];
	}

	public Mortgage getMortgage() {
		return _mortgage;
	}

	public List<OfficeAgent> getOfficeAgentList() {
		return _officeAgentList;
	}

	public List<Address> getAddressList() {
		return _addressList;
	}
}

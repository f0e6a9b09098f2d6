/*
 * Turns the starting intent into an email send intent. A ready Email extra goes straight to send.
 * Otherwise a SearchRunnable asks the backend in doSearch, and doneLoading either sends the
 * returned Email or shows the last DataProvider error. send builds the ACTION_SEND intent and
 * hands it to ProjectUtil's chooser.
 */
package com.lorranix.android.util;

import android.content.Intent;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

/**
 * Opens the email chooser with the "email" extra, or with the agent's email for the "propid"
 * listing (the broker's without one) from the backend, and closes. A "to" extra replaces the
 * recipients.
 */
public class SendEmail extends ActivityCommon {
	@Override
	protected void doOnCreate() {
		// Stops before any extra is read when ProjectUtil reports the app was killed.
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		Email email = (Email) getIntent().getSerializableExtra("email");
		if (email != null) {
			send(email);
			return;
		}
		final String propId = getIntent().getStringExtra("propid");
		String type = getIntent().getStringExtra("requestType");
		// The requestType extra is appended as more query text; without it the query is just
		// "form=false&".
		final String query = "form=false&" + (type != null ? type : "");
		new SearchRunnable(this, 1, "Preparing email...") {
			// Filled by doSearch and read by doneLoading.
			Response res;

			@Override
			protected void doSearch() {
				// With a propid the listing's email is requested, otherwise the broker's.
				res = propId != null ? _server.getBrokerEmailListing(propId, query) : _server.getBrokerListing(query);
			}

			@Override
			protected void doneLoading() {
				if (res != null && res.getEmail() != null) {
					send(res.getEmail());
				} else {
					String error = DataProvider.getLastError();
					// An empty last error falls back to the generic error string.
					doAlertDialog(error.length() > 0 ? error : getString(R.string.general_exception_error), true);
				}
			}
		}.go();
	}

	private void send(Email email) {
		String to = getIntent().getStringExtra("to");
		Intent msg = new Intent(Intent.ACTION_SEND);
		// message/rfc822 limits the chooser to apps that handle email.
		msg.setType("message/rfc822");
		// A "to" extra becomes the only recipient; otherwise the Email's comma-separated list is
		// used.
		msg.putExtra(Intent.EXTRA_EMAIL, to != null ? new String[] {to} : email.getTo());
		msg.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
		msg.putExtra(Intent.EXTRA_TEXT, email.getBody());
		ProjectUtil.showEmailClientOptions(this, msg, true);
	}
}

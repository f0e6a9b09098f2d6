/*
 * Turns a spoken address into a chosen Address object that is returned to the calling activity.
 * onCreate starts the speech recognizer at once. onActivityResult takes the top recognized phrase
 * and has a SearchRunnable send it to a geocoding web service. getAddressesFromJSon parses the
 * JSON reply into at most five valid Address objects. buildList shows them in a dialog, and a tap
 * finishes with RESULT_OK and the Address under ADDRESS_RET_PARAM, while Cancel finishes with
 * RESULT_CANCELED. A network or parse failure, or an empty result, shows an error dialog that
 * closes the activity.
 */
package com.lorranix.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Address;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecognitionActivity extends AppActivity {
	protected ListView wordsList = null;
	protected AlertDialog dialog = null;
	public static final String ADDRESS_RET_PARAM= "RETPARAM";

	private static final int VOICE_RECO_REQUEST_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No layout is set; the activity only hosts the recognizer and dialogs.
		listenVoice();
	}

	public void listenVoice() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your address");
		startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// If recognition was cancelled or failed, or the request code differs, the activity
		// finishes at once.
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			SearchRunnable sr = new SearchRunnable(this, 1, "Analyzing..") {
				// Set by doSearch on failure so that doneLoading skips building the list while the
				// error dialog is shown instead.
				boolean error = false;
				List<Address> address = null;

				@Override
				protected void doneLoading() {
					if (!error)
						buildList(address);
				}

				@Override
				protected void doSearch() {
					try {
						address = processVoiceTags(data);
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
						// The error dialog is posted to the UI thread. Its message ends with
						// whether a Geocoder is present.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								doAlertDialog("Network Error: " + Geocoder.isPresent(), true);
							}
						});
					}
				}
			};
			sr.go();
		} else {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private List<Address> processVoiceTags(Intent data) throws IOException {
		ArrayList<String> matches = data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		try {
			// Only the first, highest-ranked match is used; an empty result list sends an empty
			// address string. A JSONException is rethrown as IOException so that the caller shows
			// the network error dialog.
			return getAddressesFromJSon(
					matches.size() > 0 ? matches.get(0) : "", 5);
		} catch (JSONException e) {
			throw new IOException("Service Unavailable");
		}
	}

	private List<Address> getAddressesFromJSon(String address, int maxAddress)
			throws JSONException {
		List<Address> returnList = null;
		StringBuilder stringBuilder = new StringBuilder();
		int byteValue;
		// The query text is URL-encoded into the request. The reply is read character by character
		// into stringBuilder.
		HttpGet httpGet = new HttpGet(
				"http://maps.google.com/maps/api/geocode/json?address="
						+ URLEncoder.encode(address)
						+ "&ka&sensor=false");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
		while ((byteValue = stream.read()) != -1) {
				stringBuilder.append((char) byteValue);
			}
		} catch (Exception e1) {
			// Any request or read failure is rethrown as JSONException, and the connection manager
			// is shut down in every case.
			throw new JSONException(e1.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}

		JSONObject jsonObject = new JSONObject(stringBuilder.toString());

		JSONArray resArray = jsonObject.getJSONArray("results");
		int length = resArray != null ? resArray.length() : 0;
		Address parsedAddress;

		if (length > 0) {
			returnList = new ArrayList<Address>();
			// An invalid address raises maxAddress by one, so the loop looks one result further.
			// For example, with 8 results and the second invalid, maxAddress becomes 6: indices 0
			// to 5 are read, which gives up to 5 valid addresses. No results gives null.
			for (int i = 0; i < resArray.length() && i < maxAddress; i++) {
				JSONObject item = resArray.getJSONObject(i);
				parsedAddress = new Address();
				JSONArray addressJson = item.getJSONArray("address_components");
				for (int j = 0; j < addressJson.length(); j++) {
					JSONObject addressline = addressJson.getJSONObject(j);
					// Only the first type of each component is checked. The route name goes into
					// setCounty, and components with other types are ignored.
					String type = addressline.getJSONArray("types").getString(
							0);
					if ("street_number".equals(type)) {
						parsedAddress.setStreet(addressline
								.getString("short_name"));
					} else if ("route".equals(type)) {
						parsedAddress
								.setCounty(addressline.getString("short_name"));
					} else if ("locality".equals(type)) {
						parsedAddress
								.setCity(addressline.getString("short_name"));
					} else if ("administrative_area_level_1".equals(type)) {
						parsedAddress
								.setState(addressline.getString("short_name"));
					} else if ("postal_code".equals(type)) {
						parsedAddress
								.setZip(addressline.getString("short_name"));
					}

				}
				parsedAddress.setDisplayAddress(parsedAddress.toString());
				if (parsedAddress.isValid()) {
					returnList.add(parsedAddress);

				} else {
					maxAddress++;
				}

			}

		}
		return returnList;
	}

	private void buildList(final List<Address> address) {
		ArrayList<String> addresMatches = new ArrayList<String>();
		if (address != null) {
			for (Address addres : address) {
				// Addresses whose text is empty are left out of the list.
				if (addres.toString().length() > 0) {
					addresMatches.add(addres.toString());
				}
			}
		}
		wordsList = new ListView(this);
		wordsList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, addresMatches));
		// On clicking a suggested address, return it to the caller
		wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes the original address list, and the Address itself is
				// put in the result Intent.
				Address addres = address.get(position);
				Intent data = new Intent();

				VoiceRecognitionActivity.this.setResult(RESULT_OK, data);
				data.putExtra(ADDRESS_RET_PARAM, addres);
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				finish();
				

			}

		});
		// An empty list shows the error dialog instead, and OK on it finishes the activity.
		if (wordsList.getAdapter().getCount() > 0) {
			AlertDialog.Builder winAlert = new AlertDialog.Builder(this)
					.setCancelable(false);
			winAlert.setIcon(R.drawable.icon);
			winAlert.setTitle("Select your address");
			winAlert.setView(wordsList);
			// This later call overrides the earlier setCancelable(false), so the dialog can be
			// dismissed with Back.
			winAlert.setCancelable(true);
			winAlert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Intent data = new Intent();
							VoiceRecognitionActivity.this.setResult(RESULT_CANCELED, data);
						
							finish();
						}
					});
			dialog = winAlert.create();
			dialog.show();
		} else {
			doAlertDialog("Address not recognized, Please try again!", true);
		}
	}

	/**
	 * The dialog can only be closed with OK. When goBack is true, OK also finishes the activity
	 * without setting a result.
	 */
	protected void doAlertDialog(String msg, final boolean goBack) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				if (goBack) {
					finish();
				}
			}
		};
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this)
				.setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK", okListener);
		winAlert.create().show();
	}
}

/*
 * Drives an advanced property-search form whose controls are built at run time from refine
 * settings fetched through the shared SearchProvider. onCreate hides the form and starts a load of
 * up to three attempts; once settings arrive, setupControlls builds the data-type radios, address
 * field, seek bars, property-type boxes and filter toggles, each prefilled from the provider's
 * current advanced parameters. onSearch validates the input, clears and rewrites those same
 * parameters, then opens results with a search code chosen from the address text. Seek bars encode
 * option index times SEEK_SMOOTH_FACTOR, and GPS fixes arrive through the GPSCallback only while
 * the screen is resumed.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

public class AdvanceFilterSearch extends AppActivity implements GPSCallback{

    protected static final String TAG                = "AdvanceFilterSearch";

    /**
     * Page size handed to every ProjectUtil.callSearchResults call in onSearch.
     */
    private static final int RESULTS_PER_PAGE        = 25;
    /**
     * Matched in onActivityResult to recognise the voice-recognition result.
     */
    private static final int VOICE_RECO_REQUEST_CODE = 0;

    /**
     * Marker texts placed in the address field instead of a real address; onSearch compares them
     * case-insensitively to choose search codes 10, 14 and 13 rather than an address search.
     */
    private static final String CURRENT_LOC_STR = "Current Location";
    private static final String MAP_DRAW_STR    = "Map Draw";
    private static final String MAP_POINT_STR   = "Map Point";

    /**
     * Seek progress is option index times this factor, so index 3 is progress 3000 and integer
     * division by 1000 recovers the index; the extra units give the bar a smooth drag between
     * options.
     */
    private static final int SEEK_SMOOTH_FACTOR = 1000;

    /**
     * Starts from GPSManager's static location, is replaced by onGPSUpdate, and listenGPS falls
     * back to the best last known location when it is still null.
     */
    private Location curentLocation = GPSManager.getCurrentLocation();
    private GPSManager gpsManager = null;
    /**
     * Settings that describe every control; null until loadSearchParams succeeds, and the setup
     * and clear methods read it.
     */
    private RefineSettings refineValues = null;

    /**
     * Shared SearchProvider singleton; this screen reads its advanced parameters to prefill the
     * form and writes them back in onSearch.
     */
    protected SearchProvider server = null;

    /**
     * Taken from the intent, -1 when absent; setupAddressEntry uses the codes 0, 10, 13 and 14 to
     * preset a marker address.
     */
    private int searchType = -1;
    /**
     * Preference value, overridden by the intent extra when present, then passed on to the results
     * screen.
     */
    private int defaultView;

    /**
     * Text size for the controls, one sixth of the property icon size, so an icon size of 60 gives
     * 10.
     */
    private int fontHeight;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // Keeps an analytics session alive across a pause of up to 30 minutes (1,800,000 ms).
        FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates and detaches this activity while paused; onResume reattaches both, so
        // callbacks only arrive while the screen is in front.
        gpsManager.stopListening();
        gpsManager.setGPSCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        gpsManager.startListening(getApplicationContext());
        gpsManager.setGPSCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gpsManager = null;
        this.finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Order matters: index 0 must be the All box, since onCheck unchecks propTypes[0], and
     * setupPropertyTypes maps box i to property-type option i.
     */
    CheckBox[]  propTypes = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced_search_new);

        propTypes = new CheckBox[]{
                (CheckBox) findViewById(R.id.checkBoxAll),
                (CheckBox) findViewById(R.id.checkBoxSingle),
                (CheckBox) findViewById(R.id.checkBoxtownHouse),
                (CheckBox) findViewById(R.id.checkBoxMulti),
                (CheckBox) findViewById(R.id.checkBoxcoop),
                (CheckBox) findViewById(R.id.checkBoxComm),
                (CheckBox) findViewById(R.id.checkBoxlot),
                (CheckBox) findViewById(R.id.checkBoxFarmsRanch)
        };

        defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");

        // An intent extra overrides the stored preference; the stored value is the fallback.
        defaultView = getIntent().getIntExtra("defaultView", defaultView);
        searchType = getIntent().getIntExtra("searchType", -1);

        gpsManager = new GPSManager();

        server = SearchProvider.getInstance();

        int defFontHeight = ProjectUtil.getPropertyIconSize();
        fontHeight = (defFontHeight / 6);

        // Button wiring does not need settings, so it runs before loadSearchParams hides the form
        // and fetches them.
        initButtons();

        loadSearchParams();
    }

    /**
     * Resets every control to its empty state; clearSeekControlls reads refineValues, so it relies
     * on settings having loaded.
     */
    public void onClear(View v) {
        clearAddressField();
        clearSeekControlls();
        clearPropertyTypes();
        clearAdditionalFilters();

    }

    /**
     * Unchecks all three toggles, including hidden ones, so a hidden box cannot carry an old check
     * into onSearch.
     */
    private void clearAdditionalFilters() {
        CheckBox openHouseCheckBox       = (CheckBox) findViewById(R.id.openHouseToggle);
        CheckBox priceReductionCheckBox  = (CheckBox) findViewById(R.id.priceReductionToggle);
        CheckBox newinMarketCheckBox     = (CheckBox) findViewById(R.id.newinMarketToggle);

        openHouseCheckBox.setChecked(false);
        priceReductionCheckBox.setChecked(false);
        newinMarketCheckBox.setChecked(false);

    }

    private void clearPropertyTypes() {
        for(CheckBox box : propTypes) {
            box.setChecked(false);
        }

        TextView prop_type  = (TextView) findViewById(R.id.propertyType);
        // The summary text is cleared directly here; onCheck, which normally rebuilds it, is not
        // run by setChecked.
        prop_type.setText("");
    }

    private void clearAddressField() {
        EditText addressField = (EditText) findViewById(R.id.AddrField);
        addressField.setText("");
    }

    protected void clearSeekControlls() {
        ViewGroup minLayout         = (ViewGroup) findViewById(R.id.minSeekLayout);
        ViewGroup maxLayout         = (ViewGroup) findViewById(R.id.maxSeekLayout);
        ViewGroup bedsLayout        = (ViewGroup) findViewById(R.id.bedSeekLayout);
        ViewGroup bathLayout        = (ViewGroup) findViewById(R.id.bathSeekLayout);
        ViewGroup homesizeLayout    = (ViewGroup) findViewById(R.id.homeSeekLayout);
        ViewGroup lotLayout         = (ViewGroup) findViewById(R.id.lotSeekLayout);
        ViewGroup radiusLayout      = (ViewGroup) findViewById(R.id.radiusSeekLayout);

        // Option names must match those in setupSeekControlls so each bar is reset against the
        // option it was built from.
        RefineOption minRO          = refineValues.getRefineOption("MIN_PRICE");
        RefineOption maxRO          = refineValues.getRefineOption("MAX_PRICE");
        RefineOption bedsRO         = refineValues.getRefineOption("BEDS");
        RefineOption bathRO         = refineValues.getRefineOption("BATHS");
        RefineOption homeRO         = refineValues.getRefineOption("HOME_SIZE");
        RefineOption lotRO          = refineValues.getRefineOption("LOT_SIZE");
        RefineOption radiusRO       = refineValues.getRefineOption("SEARCH_DISTANCE");

        clearSeekControll(minLayout, minRO);
        clearSeekControll(maxLayout, maxRO);
        clearSeekControll(bedsLayout, bedsRO);
        clearSeekControll(bathLayout, bathRO);
        clearSeekControll(homesizeLayout, homeRO);
        clearSeekControll(lotLayout, lotRO);
        clearSeekControll(radiusLayout, radiusRO);

    }

    /**
     * Skips a bar whose layout or option is missing; otherwise moves it to index 0 and shows that
     * option's label and first value.
     */
    protected void clearSeekControll(ViewGroup layout, RefineOption refineData) {

        if(layout != null && refineData != null) {
            TextView label      = (TextView) layout.findViewById(R.id.label);
            TextView status     = (TextView) layout.findViewById(R.id.status);
            SeekBar seek        = (SeekBar) layout.findViewById(R.id.seek);
            seek.setProgress(0);

            label.setText(refineData.getLabel());
            // Progress was just set to 0, so this is index 0; the null check still falls back to
            // the first key.
            String key = refineData.getKey(seek.getProgress()/SEEK_SMOOTH_FACTOR);
            if(key == null) {
                key = refineData.getKey(0);
            }
            status.setText(refineData.getValue(key));
        }
    }


    /**
     * Runs the checks in order (data type, address, price range) and stops at the first failure
     * with an alert; only a full pass rewrites the provider's parameters and opens results.
     */
    public void onSearch(View v) {
        RadioGroup radioDataType    = (RadioGroup) findViewById(R.id.radioDataType);

        String dataType             = null;
        int selectedRadioId         = radioDataType.getCheckedRadioButtonId();

        RadioButton rb              = null;
        // getCheckedRadioButtonId returns -1 when nothing is checked; ids start at 0, so 0 is a
        // valid first button.
        if(selectedRadioId >= 0) {
            rb                      = (RadioButton) radioDataType.findViewById(selectedRadioId);
        }

        Properties p                = null;
        if(rb != null) {
            p                       = (Properties) rb.getTag();
        }

        if(p != null) {
            // The tag maps the button's label to its data-type key, as built in
            // setupDataTypeControll; no tag or no checked button leaves dataType null.
            dataType                = p.getProperty((String)rb.getText());
        }

        // MLS is the listing-number entry, which has its own screen, so it does not count as a
        // search type here.
        if(dataType == null || "MLS".equalsIgnoreCase(dataType) ) {
            ProjectUtil.doAlertDialog("Please select the type of search you want to perform.", this, false);
        } else {
            EditText addressField = (EditText) this.findViewById(R.id.AddrField);
            String address = ProjectUtil.textFromEntry(addressField);
            // Fewer than five characters is rejected: "NY" fails, while "10001" passes.
            if (address.length() < 5) {
                ProjectUtil.doAlertDialog("Please enter the Address or city, state or zip, you want to search.", this, false);
            } else {
                ViewGroup minLayout         = (ViewGroup) findViewById(R.id.minSeekLayout);
                ViewGroup maxLayout         = (ViewGroup) findViewById(R.id.maxSeekLayout);
                ViewGroup bedsLayout        = (ViewGroup) findViewById(R.id.bedSeekLayout);
                ViewGroup bathLayout        = (ViewGroup) findViewById(R.id.bathSeekLayout);
                ViewGroup homesizeLayout    = (ViewGroup) findViewById(R.id.homeSeekLayout);
                ViewGroup lotLayout         = (ViewGroup) findViewById(R.id.lotSeekLayout);
                ViewGroup radiusLayout      = (ViewGroup) findViewById(R.id.radiusSeekLayout);

                // Cleared first so choices from an earlier search do not survive;
                // getSelectedSeekValue then writes each bar's choice back.
                server.clearAdvancedSearchParams();

                int minprice                = 0;
                // Reading the bar also stores its value as a parameter; an absent or hidden bar
                // returns null, which counts as 0.
                String minPrice             = getSelectedSeekValue(minLayout);
                if(minPrice != null) {
                    minprice                = Integer.parseInt(minPrice);
                }

                int maxprice                = 0;
                String maxPrice             = getSelectedSeekValue(maxLayout);
                if(maxPrice != null) {
                    maxprice                = Integer.parseInt(maxPrice);
                }


                // Compares the returned keys even when they were not stored, so a "99999999" max
                // still compares as 99999999; if this alert shows, the parameters have already
                // been cleared and the price bars written.
                if(minprice > maxprice) {
                    ProjectUtil.doAlertDialog("Max price should be greater than Min price.", this, false);
                } else {

                    // Each call stores its selection in the search parameters
                    getSelectedSeekValue(bedsLayout);
                    getSelectedSeekValue(bathLayout);
                    getSelectedSeekValue(homesizeLayout);
                    getSelectedSeekValue(lotLayout);
                    getSelectedSeekValue(radiusLayout);

                    // Sets the data type on the provider before the results call that reads it.
                    server.setApplication(dataType);
                    FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type", dataType);

                    CheckBox openHouseCheckBox       = (CheckBox) findViewById(R.id.openHouseToggle);
                    CheckBox priceReductionCheckBox  = (CheckBox) findViewById(R.id.priceReductionToggle);
                    CheckBox newinMarketCheckBox     = (CheckBox) findViewById(R.id.newinMarketToggle);

                    // A toggle counts only if visible; setupFilterControlls hides toggles turned
                    // off by string resources, and they may still be checked from earlier
                    // parameters.
                    if(openHouseCheckBox.getVisibility() == View.VISIBLE && openHouseCheckBox.isChecked()) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "OpenHouse");
                        server.setAdvancedSearchParams("openHouses", "A");
                    }

                    if(priceReductionCheckBox.getVisibility() == View.VISIBLE && priceReductionCheckBox.isChecked()) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Price Reduction");
                        server.setAdvancedSearchParams("priceChanges", "D");
                    }

                    if(newinMarketCheckBox.getVisibility() == View.VISIBLE && newinMarketCheckBox.isChecked()) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "New to Market");
                        server.setAdvancedSearchParams("newListings", "true");
                    }

                    // Builds a comma-joined list of checked keys, each followed by a comma, for
                    // example "A,B,".
                    StringBuilder sb = new StringBuilder();
                    for(CheckBox checkBox : propTypes) {
                        if(checkBox.isChecked()) {
                            // Boxes beyond the option count have a null tag, so they add nothing
                            // even if checked.
                            Properties tag           = (Properties) checkBox.getTag();
                            String value             = null;
                            if(tag != null) {
                               value                 = tag.getProperty((String) checkBox.getText());
                            }

                            sb.append(value != null ? value+"," : "");
                            FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+checkBox.getText());

                            // All sits at index 0 and is seen first, so when checked the list
                            // holds only its key and the loop stops.
                            if(checkBox.getId() == R.id.checkBoxAll) {    // All
                                sb = new StringBuilder();
                                sb.append(value != null ? value+"," : "");
                                FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+checkBox.getText());
                                break;
                            }
                        }
                    }

                    // Requires at least one key plus its trailing comma; the substring drops that
                    // final comma, so "A,B," is sent as "A,B".
                    if(sb.length() > 1) {
                        server.setAdvancedSearchParams("propertyType", sb.substring(0, sb.length()-1));
                    }

                    // Marker texts choose codes 10 (current location), 14 (drawn area) and 13 (map
                    // point) and store no address; any other text is saved as the address
                    // parameter and searched with code 2.
                    if(CURRENT_LOC_STR.equalsIgnoreCase(address) ) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
                        ProjectUtil.callSearchResults(this, 10, defaultView, RESULTS_PER_PAGE);
                    } else if(MAP_DRAW_STR.equalsIgnoreCase(address)) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Draw Refine");
                        ProjectUtil.callSearchResults(this, 14, defaultView, RESULTS_PER_PAGE);
                    } else if( MAP_POINT_STR.equalsIgnoreCase(address)) {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Point Refine");
                        ProjectUtil.callSearchResults(this, 13, defaultView, RESULTS_PER_PAGE);
                    }else {
                        FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
                        FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Advance Search");
                        server.setAdvancedSearchParams("address", address);
                        ProjectUtil.callSearchResults(this, 2, defaultView, RESULTS_PER_PAGE);
                    }
                }
            }
        }
    }

    /**
     * Returns the key for the bar's current index and stores it as a parameter unless it is one of
     * the no-limit keys; a bar with no option tag returns null.
     */
    private String getSelectedSeekValue(ViewGroup layout) {
        String value                = null;
        RefineOption ro             = (RefineOption) layout.getTag();
        if(ro != null) {
            SeekBar seek            = (SeekBar) layout.findViewById(R.id.seek);
            // Integer division truncates, so progress 2999 is index 2; onStopTrackingTouch
            // normally snaps progress to an exact multiple.
            int selection           = seek.getProgress()/SEEK_SMOOTH_FACTOR;
            // Guards only the case of an index past the option count; getKey(selection) answers
            // every other case.
            if(selection > ro.getSize()) {
                return value;
            }
            value                   = ro.getKey(selection);

            // "0", "Any" and "99999999" mean no restriction, so they are not stored or logged, but
            // are still returned to the caller.
            if(!"0".equals(value) && !"Any".equals(value) && !"99999999".equals(value)) {
                FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", ro.getName());
                FlurryLogger.logFlurryEvent("01-Advanced Search", ro.getName(), value);
                server.setAdvancedSearchParams(ro.getName(), value);
            }
        }
        return value;
    }

    /**
     * Builds a loader whose doSearch fills refineValues and whose doneLoading builds the form from
     * it; it runs again whenever another data type is picked.
     */
    private void loadSearchParams() {
        SearchRunnable sr = new SearchRunnable(this, 1, "Loading please wait...") {
            @Override
            protected void doneLoading() {
                // Without settings there is no form to fill: the error closes the screen.
                if(refineValues != null) {
                    setupControlls();
                } else {
                    ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), AdvanceFilterSearch.this, true);
                }
            }
            // A field of this anonymous loader, so each loadSearchParams call starts again from
            // attempt 0.
            int attempt = 0;
            @Override
            protected void doSearch() {
                // Allows three fetches at most (attempts 0, 1 and 2), with the old session cleared
                // between them. A fetch that throws leaves no settings, so it is retried too.
                if(attempt <= 2) {
                    try {
                        refineValues = server.getAdvancedSettingsWithoutParams();
                    } catch (Exception e) {
                        refineValues = null;
                    }

                    if(refineValues == null) {
                        // The old session is cleared before the retry, so the next fetch does not
                        // reuse it.
                        DBhelper db = DBhelper.getDefaultInstace();
                        db.clearOldSession();
                        attempt ++;
                        // Recurses until a fetch succeeds or attempt passes 2, leaving
                        // refineValues null for doneLoading's error path.
                        doSearch();
                    }
                }
            }
        };

        // Keeps the form hidden until setupControlls shows it once the controls match the loaded
        // settings.
        findViewById(R.id.screenArea).setVisibility(View.GONE);
        sr.go();
    }

    /**
     * Builds every control from refineValues, then reveals the form; it is only reached from
     * doneLoading with non-null settings.
     */
    protected void setupControlls() {
        setupDataTypeControll();
        setupAddressEntry();
        setupSeekControlls();
        setupPropertyTypes();
        setupFilterControlls();

        findViewById(R.id.screenArea).setVisibility(View.VISIBLE);

        Button search   = (Button) this.findViewById(R.id.search);
        Button clear    = (Button) this.findViewById(R.id.clear);

        search.setTextSize(fontHeight);
        clear.setTextSize(fontHeight);
    }

    /**
     * Fills the address field, either with a marker matching the incoming search code or with the
     * address from the stored parameters.
     */
    private void setupAddressEntry() {
        EditText addressField = (EditText) this.findViewById(R.id.AddrField);

        // These codes match those onSearch sends, so coming back from such results shows the same
        // marker text.
        if(searchType == 10 || searchType == 0 ) {
            addressField.setText(CURRENT_LOC_STR);
        } else if (searchType == 14){
            addressField.setText(MAP_DRAW_STR);
        } else if (searchType == 13) {
            addressField.setText(MAP_POINT_STR);
        } else {
            String address = server.getAdvancedSearchParams("address");
            if(address != null && address.length() > 0) {
                addressField.setText(address);
            } else {
                // With no single address stored, joins the stored parts with spaces, so "12",
                // "Main St" and "10001" become "12 Main St 10001" after the trailing space is
                // dropped.
                String number = server.getAdvancedSearchParams("number");
                String street = server.getAdvancedSearchParams("street");
                String city = server.getAdvancedSearchParams("city");
                String state = server.getAdvancedSearchParams("state");
                String zip = server.getAdvancedSearchParams("zip");

                StringBuilder addressBuffer = new StringBuilder();
                if (number != null) {
                    addressBuffer.append(number).append(" ");
                }

                if (street != null) {
                    addressBuffer.append(street).append(" ");
                }

                if (city != null) {
                    addressBuffer.append(city).append(" ");
                }

                if (state != null) {
                    addressBuffer.append(state).append(" ");
                }

                if (zip != null) {
                    addressBuffer.append(zip).append(" ");
                }

                if (addressBuffer.length() > 0) {
                    addressField.setText(addressBuffer.substring(0, addressBuffer.length() - 1));
                }
            }
        }
    }

    /**
     * Shows the property-type section only when the settings define a PROPERTY_TYPE option, and
     * sets up the fixed boxes from its entries.
     */
    private void setupPropertyTypes() {

        RefineOption propTypeRO         = refineValues.getRefineOption("PROPERTY_TYPE");
        View propertyTypesLayout        = this.findViewById(R.id.propertyTypesLayout_ref);
        propertyTypesLayout.setVisibility(propTypeRO != null ? View.VISIBLE : View.GONE);

        // Comma-joined keys from the last search, in the form onSearch writes, used to recheck
        // boxes.
        String types                    = server.getAdvancedSearchParams("propertyType");

        TextView propertyTypeLabel      = (TextView) propertyTypesLayout.findViewById(R.id.propertyTypeLabel);
        TextView propertyType           = (TextView) propertyTypesLayout.findViewById(R.id.propertyType);

        propertyTypeLabel.setTextSize(fontHeight);
        propertyType.setTextSize(fontHeight);

        if(propTypeRO != null) {
            for(int i = 0; i < propTypes.length; i++) {
                propTypes[i].setTextSize(fontHeight);
                if(i < propTypeRO.getSize()) {
                    String label    = propTypeRO.getValue(i);
                    String value    = propTypeRO.getKey(i);

                    // A box is rechecked when its key occurs anywhere in the stored string;
                    // onCheck then updates the summary text.
                    if(types != null && types.contains(value)) {
                        propTypes[i].setChecked(true);
                        onCheck(propTypes[i]);
                    }

                    propTypes[i].setText(label);
                    // Maps the shown label to its key; onSearch reads it back through the box
                    // text.
                    Properties p    = new Properties();
                    p.put(label, value);
                    propTypes[i].setTag(p);
                    propTypes[i].setVisibility(View.VISIBLE);
                } else {
                    // Boxes beyond the option count are hidden and their tag cleared, so onSearch
                    // finds no value for them.
                    propTypes[i].setVisibility(View.GONE);
                    propTypes[i].setTag(null);
                }
            }
        }
    }

    /**
     * Each toggle is shown only when its string resource reads "true"; checked state comes from
     * the stored parameters.
     */
    private void setupFilterControlls() {
        boolean newToMarket = "true".equalsIgnoreCase(getString(R.string.new_listing));
        boolean openHouse   = "true".equalsIgnoreCase(getString(R.string.open_house));
        boolean priceReductions = "true".equalsIgnoreCase(getString(R.string.price_reductions));

        CheckBox openHouseToggle       = (CheckBox) findViewById(R.id.openHouseToggle);
        CheckBox priceReductionToggle  = (CheckBox) findViewById(R.id.priceReductionToggle);
        CheckBox newinMarketToggle     = (CheckBox) findViewById(R.id.newinMarketToggle);

        openHouseToggle.setTextSize(fontHeight);
        priceReductionToggle.setTextSize(fontHeight);
        newinMarketToggle.setTextSize(fontHeight);

        final String openhouse = server.getAdvancedSearchParams("openHouses");
        final String priceChange = server.getAdvancedSearchParams("priceChanges");
        final String newListing = server.getAdvancedSearchParams("newListings");

        // "A", "D" and "true" are the same values onSearch writes for these toggles, so the last
        // search is restored.
        if("A".equalsIgnoreCase(openhouse)) {
            openHouseToggle.setChecked(true);
        }

        if("D".equalsIgnoreCase(priceChange)) {
            priceReductionToggle.setChecked(true);
        }

        if("true".equalsIgnoreCase(newListing)) {
            newinMarketToggle.setChecked(true);
        }

        openHouseToggle.setVisibility(openHouse ? View.VISIBLE : View.GONE);
        priceReductionToggle.setVisibility(priceReductions ? View.VISIBLE : View.GONE);
        newinMarketToggle.setVisibility(newToMarket ? View.VISIBLE : View.GONE);
    }

    private void setupSeekControlls() {
        ViewGroup minLayout         = (ViewGroup) findViewById(R.id.minSeekLayout);
        ViewGroup maxLayout         = (ViewGroup) findViewById(R.id.maxSeekLayout);
        ViewGroup bedsLayout        = (ViewGroup) findViewById(R.id.bedSeekLayout);
        ViewGroup bathLayout        = (ViewGroup) findViewById(R.id.bathSeekLayout);
        ViewGroup homesizeLayout    = (ViewGroup) findViewById(R.id.homeSeekLayout);
        ViewGroup lotLayout         = (ViewGroup) findViewById(R.id.lotSeekLayout);
        ViewGroup radiusLayout      = (ViewGroup) findViewById(R.id.radiusSeekLayout);

        // Each named option that is missing becomes null, and setupSeekControll hides that bar.
        RefineOption minRO = refineValues.getRefineOption("MIN_PRICE");
        RefineOption maxRO = refineValues.getRefineOption("MAX_PRICE");
        RefineOption bedsRO = refineValues.getRefineOption("BEDS");
        RefineOption bathRO = refineValues.getRefineOption("BATHS");
        RefineOption homeRO = refineValues.getRefineOption("HOME_SIZE");
        RefineOption lotRO = refineValues.getRefineOption("LOT_SIZE");
        RefineOption radiusRO = refineValues.getRefineOption("SEARCH_DISTANCE");

        setupSeekControll(minLayout, minRO);
        setupSeekControll(maxLayout, maxRO);
        setupSeekControll(bedsLayout, bedsRO);
        setupSeekControll(bathLayout, bathRO);
        setupSeekControll(homesizeLayout, homeRO);
        setupSeekControll(lotLayout, lotRO);
        setupSeekControll(radiusLayout, radiusRO);
    }

    /**
     * Rebuilds the data-type radios from the DATA_TYPE option plus an added MLS entry, each tagged
     * with its label-to-key map.
     */
    private void setupDataTypeControll() {
        if(refineValues != null) {
            RefineOption ro = refineValues.getRefineOption("DATA_TYPE");
            RadioGroup radioDataType = (RadioGroup) findViewById(R.id.radioDataType);
            radioDataType.removeAllViews();

            // Adds the listing-number entry to the options, which the listener below sends to its
            // own screen.
            ro.addKeyVal("MLS", "MLS #");

            String selectedKey = ro.getSelectedItemKey();

            int intid = 0;
            List<String> keys = ro.getKeys();
            for(String key : keys) {

                String value = ro.getValue(key);

                RadioButton rb = new RadioButton(this);
                // Ids are assigned from 0 in key order, so they are unique only within this group.
                rb.setId(intid++);
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setPadding(2, 5 , 2, 5);
                rb.setCompoundDrawablePadding(2);
                rb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sa_radiobox, 0, 0, 0);
                rb.setText(value);
                rb.setTextSize(fontHeight);
                // Marks the button whose key matches the settings' selected key, ignoring case.
                if(selectedKey.equalsIgnoreCase(key)) {
                    rb.setChecked(true);
                }
                rb.setTypeface(Typeface.DEFAULT_BOLD);
                rb.setTextColor(Color.BLACK);
                Properties p = new Properties();
                p.setProperty(value, key);
                rb.setTag(p);
                radioDataType.addView(rb);

            }

            // Choosing MLS unchecks it and opens the listing-number search; any other type is set
            // on the provider and the settings reload, which rebuilds the whole form, this group
            // included.
            radioDataType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    if (rb != null) {
                        Properties p = (Properties) rb.getTag();
                        if (p != null) {
                            String dataType = p.getProperty((String) rb.getText());
                            if ("MLS".equalsIgnoreCase(dataType)) {
                                rb.setChecked(false);
                                ProjectUtil.sendIntentWithFilters(AdvanceFilterSearch.this, "ListingNumberSearch", null, false);
                            } else {
                                server.setApplication(dataType);
                                FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Search Type Value");
                                loadSearchParams();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the bar and clears its tag when the option is missing; otherwise sets the range,
     * restores the stored choice and keeps the status text in step with the thumb.
     */
    protected void setupSeekControll(ViewGroup layout, final RefineOption refineData) {

        if(layout != null) {

            if(refineData == null) {
                layout.setVisibility(View.GONE);
                layout.setTag(null);
            } else {
                layout.setTag(refineData);
                layout.setVisibility(View.VISIBLE);
                TextView label = (TextView) layout.findViewById(R.id.label);
                final TextView status = (TextView) layout.findViewById(R.id.status);
                final SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);

                // Lets add smoothness to the CHENGE
                int size = refineData.getKeys().size();
                // With 5 keys the bar runs from 0 to 4000, one option per 1000 units.
                seek.setMax((size - 1) * SEEK_SMOOTH_FACTOR);
                String paramName = refineData.getName();
                String value = server.getAdvancedSearchParams(paramName);

                if (value != null) {
                    // A stored value not found in the option gives a negative index, and the bar
                    // starts at 0 instead.
                    int x = refineData.getValueIndex(value);
                    seek.setProgress(x >= 0 ? x * SEEK_SMOOTH_FACTOR : 0);
                } else {
                    seek.setProgress(0);
                }

                label.setText(refineData.getLabel());
                label.setTextSize(fontHeight);
                // The null check falls back to the first key when the computed index has none.
                String key = refineData.getKey(seek.getProgress()/ SEEK_SMOOTH_FACTOR);
                if(key == null) {
                    key = refineData.getKey(0);
                }
                status.setText(refineData.getValue(key));
                status.setTextSize(fontHeight);

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Snaps to the nearest option: 2499 becomes 2999, divided to 2, and ends
                        // as 2000; 2500 becomes 3000. Integer division has already removed the
                        // fraction, so Math.round gets a whole number.
                        seekBar.setProgress(Math.round((seekBar.getProgress() + (500)) / SEEK_SMOOTH_FACTOR) * SEEK_SMOOTH_FACTOR);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Truncates during the drag, so 2999 still shows option 2 until the
                        // release snaps it.
                        int round = Math.round(progress / SEEK_SMOOTH_FACTOR);
                        String key = refineData.getKey(round);
                        status.setText(refineData.getValue(key));
                    }
                });
            }
        }
    }

    private void initButtons() {

        // Hides the voice button when dictation is not available; listenVoice is otherwise reached
        // through it.
        if (!ProjectUtil.isVoiceDectationAvailable(this)) {
            findViewById(R.id.voiceReco).setVisibility(View.GONE);
        }

        findViewById(R.id.GPSLocator).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listenGPS(v);
            }
        });

        // Tapping the heading shows or hides the property-type list and swaps the arrow image to
        // match.
        findViewById(R.id.layoutHeadding).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                View view = findViewById(R.id.propertyTypesLayout);
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                ImageView img = (ImageView) findViewById(R.id.indicationImage);
                img.setImageResource(view.getVisibility() == View.VISIBLE ? R.drawable.point_down : R.drawable.point_right);
            }
        });
    }

    @Override
    public void onGPSUpdate(Location location) {
        // Keeps the newest fix for listenGPS; updates arrive only between onResume and onPause.
        curentLocation = location;
    }

    /**
     * Checking All copies its state to every visible box, while any other box unchecks All; the
     * summary is then rebuilt.
     */
    public void onCheck(View v) {
        CheckBox cb = (CheckBox) v;

        if(v.getId() == R.id.checkBoxAll) {
            for(CheckBox checkBox : propTypes) {
                if (checkBox.getVisibility() == View.VISIBLE) {
                    checkBox.setChecked(cb.isChecked());
                }
            }
        } else {
            propTypes [0].setChecked(false);
        }

        String text = getUpdatedText(propTypes);

        TextView tv = (TextView) findViewById(R.id.propertyType);
        tv.setText(text);
    }

    /**
     * Returns "All" when the All box is checked and visible; otherwise joins the visible checked
     * labels with ", " and drops the final two characters, so two boxes give "Condo, Lot", and
     * none gives "".
     */
    private String getUpdatedText(CheckBox[] group) {
        StringBuffer sb = new StringBuffer();
        for(CheckBox checkBox : group) {
            if(checkBox.isChecked() && checkBox.getVisibility() == View.VISIBLE) {
                if(checkBox.getId() == R.id.checkBoxAll) {
                    return "All";
                } else {
                    sb.append(checkBox.getText()).append(", ");
                }
            }
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "";
    }

    /**
     * Puts the current-location marker in the address field only when GPS is on and a fix exists,
     * so onSearch runs a current-location search with code 10.
     */
    public void listenGPS(View v) {
        EditText addressField = (EditText) this.findViewById(R.id.AddrField);

        if (curentLocation == null) {
            curentLocation = gpsManager.getBestLastKnownLocation(this);
        }

        if (!GPSManager.isGPSEnabled(getApplicationContext())) {
            GPSManager.buildAlertMessageNoGps(this);
        } else if (curentLocation == null) {
            ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), this, false);
        } else {
            addressField.setText(CURRENT_LOC_STR);
        }
    }

    /**
     * Starts the voice activity by class name; its answer comes back through onActivityResult
     * under VOICE_RECO_REQUEST_CODE.
     */
    public void listenVoice(View v) {
        Intent intent = new Intent();
        FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");
        intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed recognition leaves the address field unchanged.
        if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
            EditText addrField = (EditText) this.findViewById(R.id.AddrField);
            // The recognised text comes back as a Serializable extra; a missing one clears the
            // field.
            Serializable addr = data.getSerializableExtra("RETPARAM");
            addrField.setText(addr != null ? addr.toString() : "");
        }
    }
}

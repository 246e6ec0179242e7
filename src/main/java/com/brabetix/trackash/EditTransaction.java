/*
 * Shows an existing transaction for editing and then either writes the changes back through
 * Timeline_DataSource or deletes the record. onCreate fills the form from the record passed in the
 * intent, sets up the buttons for frequency, date, time, income/expense, location and delete, and
 * loads autocomplete suggestions from the data source. When the record has coordinates, a
 * background thread queries a places search service and fills resultList; back on the UI thread,
 * done() shows the location button if more than one place came back. Picking a place replaces the
 * location and coordinates and appends that place's hashtag categories to the description. Saving
 * takes the amount from the description text and refuses a date and time later than now.
 */
package com.brabetix.trackash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.brabetix.trackash.pager.MainPagerAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements DialogInterface.OnClickListener, but that method is empty; each dialog here
 * uses its own anonymous listener.
 */
public class EditTransaction extends Activity implements DialogInterface.OnClickListener {

	/**
	 * The data source is opened just before each use and closed right after: in onCreate, on
	 * delete and on save.
	 */
	private Timeline_DataSource dataSource;
	/**
	 * The record being edited. Its fields fill the form, and its id and objId pick the row to
	 * update or delete.
	 */
	Timeline trans;
	MultiAutoCompleteTextView desc;
	MultiAutoCompleteTextView location;
	/**
	 * The coordinates are saved with the record as "lat,lng" and are replaced when the user picks
	 * a nearby place.
	 */
	Double lat;
	Double lng;
	Button addTransaction;
	ImageButton deleteTransaction;
	/**
	 * Dialog id for the time picker. onCreateDialog maps 0 to the time picker and 1 to the date
	 * picker.
	 */
	int TIME_DIALOG_ID = 0;
	TextView dateDisplay;
	TextView timeDisplay;
	/**
	 * Holds a date as "yyyy/MM/dd", and selectedTime holds "HH:mm". onCreateDialog splits them on
	 * "/" and ":" again, and addTransaction compares them as text, so both must keep this
	 * zero-padded layout.
	 */
	String selectedDate;
	String selectedTime;
	/**
	 * Holds either "expense" or "income". It starts from the record and is changed only by the two
	 * type buttons.
	 */
	String type = "expense";
	Button selectIncome;
	Button selectExpense;
	Long id;
	ImageButton getLocations;
	private static final String LOG_TAG = "Trackash";
	// a setting: the system property "trackash.places" points it elsewhere
	private static final String PLACES_API_BASE = System.getProperty("trackash.places", "https://maps.googleapis.com/maps/api/place/search/json");
	private static final String API_KEY = "YOUR_PLACES_API_KEY";
	
	ImageButton recurring_button;
	/**
	 * The frequency in days, as text: "1", "7", "30", "360" or "0". It is static, so every
	 * instance shares it. onCreate and the frequency dialog write it, and save passes it to
	 * editTransaction.
	 */
	public static String recurring = "0";
	TextView recurring_text;
	
	/**
	 * Written by the lookup thread and read on the UI thread by done and selectGeoLocations. It
	 * stays null until the JSON parses.
	 */
	public ArrayList<Places> resultList;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_transaction);
		
		dataSource = new Timeline_DataSource(this);
		
		// The intent must carry a "TimeLine" extra, because trans is used right away.
		trans = getIntent().getParcelableExtra("TimeLine");
		
		// trans.recurring must parse as an integer or onCreate throws. Zero gives an empty label,
		// and a value not listed gets the fallback label.
		int option = Integer.parseInt(trans.recurring);
		recurring = trans.recurring;
		String writeText;
		switch(option){
		case 360:
			writeText = "每年";
			break;
		case 30:
			writeText = "每月";
			break;
		case 7:
			writeText = "每周";
			break;
		case 1:
			writeText = "每日";
			break;
		case 0:
			writeText = "";
			break;
		default:
			writeText = "无";
		}
		recurring_button = (ImageButton) findViewById(R.id.recurring_button);
		recurring_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditTransaction.this);
				builder.setTitle("Choose Frequency");
				// The two arrays run in parallel: the picked index selects both the label and the
				// stored day count. For example, "Weekly" at index 1 stores "7".
				final String choose_string[] = {"Daily","Weekly", "Monthly", "Yearly","None"};
				final String values[] = {"1","7", "30", "360","0"};
				builder.setItems(choose_string, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						recurring_text.setText(choose_string[which]);
						recurring = values[which];
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		recurring_text = (TextView) findViewById(R.id.recurring_text);
		recurring_text.setText(writeText);
		lat = trans.lat;
		lng = trans.lng;
		type = trans.getType();
		id = trans.getId();
		// The record time must hold a date and a time separated by one space, in the "yyyy/MM/dd
		// HH:mm" layout. Otherwise index 1 does not exist.
		selectedDate = trans.getTime().split(" ")[0];
		selectedTime = trans.getTime().split(" ")[1];
		
		timeDisplay = (TextView) findViewById(R.id.timeDisplay);
		timeDisplay.setText(selectedTime);
		timeDisplay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(TIME_DIALOG_ID);
					}
				});

		dateDisplay = (TextView) findViewById(R.id.dateDisplay);		
		dateDisplay.setText(selectedDate);
		dateDisplay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(1);
					}
				});
		selectIncome = (Button) findViewById(R.id.selectIncome);
		
		selectExpense = (Button) findViewById(R.id.selectExpense);
		
		// Only the button that matches the stored type is highlighted; the other keeps its layout
		// default.
		if(type.equals("expense")){
			selectExpense.setTextColor(Color.parseColor("#8a1606"));
			selectExpense.setSelected(true);
		}
		
		if(type.equals("income")){
			selectIncome.setTextColor(Color.parseColor("#456606"));
			selectIncome.setSelected(true);
		}
		
		selectIncome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each type button sets type and swaps the highlight, so only one button shows as
				// selected after a tap.
				selectIncome();
				selectIncome.setTextColor(Color.parseColor("#456606"));
				selectIncome.setSelected(true);

				selectExpense.setTextColor(Color.parseColor("#969696"));
				selectExpense.setSelected(false);
				}
			});
		
		selectExpense.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectExpense();
				selectExpense.setTextColor(Color.parseColor("#8a1606"));
				selectExpense.setSelected(true);
				
				selectIncome.setTextColor(Color.parseColor("#969696"));
				selectIncome.setSelected(false);
				}
			});
		
		getLocations = (ImageButton) findViewById(R.id.getLocations);
		// The location button stays hidden until done() finds more than one nearby place.
		getLocations.setVisibility(ImageButton.GONE);
		getLocations.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectGeoLocations();
				}
			});
		

		deleteTransaction = (ImageButton) findViewById(R.id.deleteTransaction);
		deleteTransaction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteTransaction();
				}
			});
		
		addTransaction = (Button) findViewById(R.id.addTransaction);
		addTransaction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addTransaction();
				}
			});
		
		
		dataSource.open();
		// getAllCategories returns two lists: index 0 holds description suggestions and index 1
		// holds location suggestions.
		ArrayList<ArrayList<String>> suggestions = dataSource.getAllCategories();
		ArrayList<String> cate = suggestions.get(0);
		String[] categories = cate.toArray(new String[cate.size()]);
		
		ArrayList<String> locs = suggestions.get(1);
		String[] locations = locs.toArray(new String[locs.size()]);

		dataSource.close();
		desc = (MultiAutoCompleteTextView) findViewById(R.id.desc);

		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, categories);
		desc.setAdapter(categoryAdapter);
		desc.setText(trans.getDescription());
		// SpaceTokenizer makes suggestions complete each space-separated word rather than the
		// whole field.
		desc.setTokenizer(new SpaceTokenizer());
		location = (MultiAutoCompleteTextView) findViewById(R.id.location);
		ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, locations);
		location.setAdapter(locationAdapter);
		location.setText(trans.getLocation());
		location.setTokenizer(new SpaceTokenizer());
		Log.e("default time",selectedDate +" "+selectedTime);
		
		// Place types in this list are dropped when a place's hashtag categories are built in
		// getPlaces.
		excludeTypes.add("establishment");
		excludeTypes.add("neighborhood");
		excludeTypes.add("sublocality");
		excludeTypes.add("political");
		excludeTypes.add("finance");
		excludeTypes.add("general_contractor");
		excludeTypes.add("meal_takeaway");
		excludeTypes.add("meal_delivery");
		// The lookup starts once excludeTypes is filled, since its thread reads that list.
		// The pair (90, 0) means there is no location, and no places lookup is made. lat and lng
		// are unboxed for this comparison, so a null value throws.
		if(lat != 90 || lng != 0){
			getPlaces();
		}
	}
	

	
	/**
	 * Appends an objectId to a comma-separated list stored under "objectIds" in the
	 * "DeletedTransactions" preferences, with "empty" marking that no list exists yet. For
	 * example, adding "a" stores "a", then adding "b" stores "a,b". commit writes the change
	 * before returning.
	 */
	public void makePref(String addObjectId){
		SharedPreferences myPrefs = this.getSharedPreferences("DeletedTransactions", Context.MODE_PRIVATE);
		
		
		String currentList = myPrefs.getString("objectIds", "empty");
		if(currentList.equals("empty"))
			currentList = addObjectId;
		else
			currentList = currentList + "," + addObjectId;
		
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("objectIds", currentList);
		prefsEditor.commit();
	}
	
	/**
	 * Asks for confirmation first. On yes, it deletes by local id and objId and passes the current
	 * network flag; only when deleteTransaction returns true is the objId recorded with makePref.
	 * The activity finishes whether or not the delete succeeded.
	 */
	protected void deleteTransaction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你确定要删除?")
		       .setPositiveButton("是", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
					dataSource.open();
						if(dataSource.deleteTransaction(trans.getId() + "", trans.objId, UserLogin.isNetworkAvailable))
						{
								makePref(trans.objId);
								Log.d("making", " delete preference " + UserLogin.isNetworkAvailable);
						}
					dataSource.close();
					finish();
		           }
		       })
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		               dialog.cancel();
		           }
		       });
		AlertDialog dialog = builder.create();
    	dialog.show();		
	}

	/**
	 * The record is saved only when findAmount finds a number; otherwise findAmount has already
	 * shown a toast and nothing is written.
	 */
	protected void addTransaction() {
		
		String description = desc.getText().toString();
		if(findAmount(description)!= "")
		{	
			String future = "no";
			final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date date = new Date();
			String formattedDate = timeFormatter.format(date);
			String insertDate = selectedDate + " " + selectedTime;
			Log.d("insertDate", insertDate);
			Log.d("FormattedDate", formattedDate);
			// Comparing strings works as a time check because both sides use the same zero-padded
			// "yyyy/MM/dd HH:mm" layout, so text order matches time order. For example, "…/05
			// 09:00" sorts before "…/05 18:30" because '0' < '1'.
			if(insertDate.compareTo(formattedDate)>0){
				Toast.makeText(getApplicationContext(), "不能使用未来时间.",
	                    1000).show();
			} else {
				// The description is normalized by MainPagerAdapter first, so the hashtags and
				// amount below come from the stored text.
				description = MainPagerAdapter.replaceHashTagsWithLowerCase(description);
				dataSource.open();
				// The location is stored as its text plus "lat,lng". The call also uses the
				// current account and whether a network is available at the moment of saving.
				dataSource.editTransaction(description,
						MainPagerAdapter.findHashTags(description), findAmount(description),
						location.getText().toString(), lat + "," + lng, "2", recurring, 
						MainActivity.currentAccount, insertDate, type, future, id, 
						isNetworkAvailable(), false, "");
				dataSource.close();
				finish();
			}
		}
	}
	

	protected void selectIncome() {
		type = "income";
	}

	protected void selectExpense() {
		type = "expense";
	}

	protected void selectHashTag() {
		
		// The cursor is moved to the end so that typing continues after the added "#".
		desc.setText(desc.getText() + "#");
		desc.setSelection(desc.getText().length());		
	}
	
	/**
	 * Lists resultList by place name. On a pick, it copies the place's name and coordinates and
	 * swaps the description's tag line for that place's categories.
	 */
	protected void selectGeoLocations() {
		String[] placesHolder = new String[resultList.size()];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择地点");
		for (int i = 0; i < resultList.size(); i++)
			placesHolder[i] = resultList.get(i).location;

		builder.setItems(placesHolder,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Places place = resultList.get(which);
						location.setText(place.location);
						lat = place.lat;
						lng = place.lng;
						try{
							// Removes the tag line that the previously picked place added, so that
							// switching places does not stack tag lines. The text must match
							// exactly, such as "\n[#cafe, #food]". On the first pick prevItem is
							// -1, get(-1) throws, and the catch skips the removal.
							desc.setText(desc.getText().toString().replace("\n"+ resultList.get(prevItem).categories.toString(),""));
						}catch(Exception e){
							Log.d("item","does not exist");
						}
						if (place.categories.size()>0)
							desc.setText(desc.getText() + "\n" + place.categories.toString());
						prevItem = which;
						Log.e("tis","actually runs");
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			// The month arrives zero-based, so 1 is added, and both parts are padded to two
			// digits. For example, month index 2 and day 5 give ".../03/05".
			selectedDate = year + "/" + (new DecimalFormat("00").format(monthOfYear+1)) + "/" + (new DecimalFormat("00").format(dayOfMonth));
			dateDisplay.setText(selectedDate);
		}
		

	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// For example, hour 9 and minute 5 give "09:05", the layout that addTransaction
			// compares against.
			selectedTime = new DecimalFormat("00").format(hourOfDay) +":" + new DecimalFormat("00").format(minute);
			timeDisplay.setText(selectedTime);
		}
	}; 

	/**
	 * Each picker starts from the current text values. The month is reduced by one because the
	 * date picker counts months from zero.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			final Calendar c = Calendar.getInstance();
			
			dialog = new DatePickerDialog(this, mDateSetListener, 
					Integer.parseInt(selectedDate.split("/")[0]), 
					Integer.parseInt(selectedDate.split("/")[1])-1, 
					Integer.parseInt(selectedDate.split("/")[2]));
			break;
		case 0:
			dialog = new TimePickerDialog(this, mTimeSetListener,
					Integer.parseInt(selectedTime.split(":")[0]), 
					Integer.parseInt(selectedTime.split(":")[1]), false);
			break;
		}
		return dialog;
	}
	/**
	 * Finds the first run of digits, which may include commas and a decimal part, then removes the
	 * commas. For example, "lunch 1,250.50 #food" matches "1,250.50" and returns "1250.50". If
	 * there is no digit, it shows a toast and returns "".
	 */
	public String findAmount(String description){
		Pattern pat = Pattern.compile("\\d+(,*\\d+)*(\\.\\d+)?");
		Matcher match = pat.matcher(description);
		String amount = "";
		if(match.find())
		{
			int start = match.start();
			int end = match.end();
			Log.e("number",description.subSequence(start, end).toString());
			amount = description.subSequence(start, end).toString();
			amount = amount.replaceAll(",*","") ;
		}
		else
		{
			Toast.makeText(getApplicationContext(), "请输入数值.",
                    1000).show();
		}
		return amount;
	}
	/**
	 * One nearby result: its name, its coordinates and the hashtags built from its types.
	 */
	public class Places {
		public String location;
		public Double lat;
		public Double lng;
		public ArrayList<String> categories;
	}
	
	
	
	/**
	 * The catch covers the case where resultList is still null because the response did not parse.
	 */
	public void done(){
		try{
		if (resultList.size() > 1){
			getLocations.setVisibility(ImageButton.VISIBLE);
		}
		}catch(Exception e){}
	}
	
	
	
	/**
	 * Runs the HTTP request off the UI thread and reads the whole response into a string before
	 * parsing its "results" array. Network and JSON errors are only logged, and done() is posted
	 * to the UI thread in every case.
	 */
	public void getPlaces(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection conn = null;

				StringBuilder jsonResults = new StringBuilder();
				try {
					StringBuilder sb = new StringBuilder(PLACES_API_BASE);
					sb.append("?sensor=false&key=" + API_KEY);
					// The query uses the current lat and lng with a radius of 200.
					sb.append("&location=" + lat + "," + lng);
					sb.append("&radius=200");

					URL url = new URL(sb.toString());
					conn = (HttpURLConnection) url.openConnection();
					InputStreamReader in = new InputStreamReader(conn.getInputStream());

					int read;
					char[] buff = new char[1024];
					while ((read = in.read(buff)) != -1) {
						jsonResults.append(buff, 0, read);
					}
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "Error processing Places API URL", e);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error connecting to Places API", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				try {
					// Create a JSON object hierarchy from the results
					JSONObject jsonObj = new JSONObject(jsonResults.toString());
					JSONArray predsJsonArray = jsonObj.getJSONArray("results");

					// Extract the Place descriptions from the results
					resultList = new ArrayList<Places>(predsJsonArray.length());
					for (int i = 0; i < predsJsonArray.length(); i++) {
						Places place = new Places();
						place.location = predsJsonArray.getJSONObject(i).getString("name");
						// The geometry is read as a string and parsed again to reach "location".
						JSONObject geometry = new JSONObject(predsJsonArray.getJSONObject(i).getString("geometry"));
						JSONObject location = geometry.getJSONObject("location");
						// The coordinates pass through float, so they keep only float precision.
						place.lat = (double)Float.parseFloat(location.getString("lat"));
						place.lng = (double)Float.parseFloat(location.getString("lng"));
						JSONArray types = predsJsonArray.getJSONObject(i).getJSONArray("types");
						
						place.categories = new ArrayList<String>();
						// Types other than "store" types become hashtags in order. Among the types
						// containing "store", only the longest is kept, and it is added last. For
						// example, [cafe, store, clothing_store] gives [#cafe, #clothing_store].
						int maxLengthStore = -1;
						int maxLength = 0;
						boolean containsStore = false;
						for (int j = 0; j < types.length(); j++){
							if (!excludeTypes.contains(types.getString(j))){
								if (types.getString(j).contains("store")){
									containsStore = true;
									Log.i("with stores", types.getString(j));
									if(types.getString(j).length() > maxLength){
										maxLengthStore = j;
										maxLength = types.getString(j).length();
									}
								}
								else{
									place.categories.add("#"+types.getString(j));
								}
							}
						}
						if (containsStore){
							place.categories.add("#"+types.getString(maxLengthStore));
							Log.e("Adding stores", types.getString(maxLengthStore) + " for " +place.location);
						}
						resultList.add(place);
					}

				} catch (JSONException e) {
					Log.e(LOG_TAG, "Cannot process JSON results", e);
				}
				// done() changes view visibility, so it has to run on the UI thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						done();
					}
				});
				
			}
		}).start();
	}
	/**
	 * Returns true when the system reports any active network; it does not check whether that
	 * network is connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	float downXValue;
    /**
     * The index in resultList of the last picked place, or -1 before any pick.
     */
    int prevItem = -1;
    /**
     * This list is filled in onCreate before getPlaces starts the thread that reads it.
     */
    ArrayList<String> excludeTypes = new ArrayList<String>();
	
	/**
	 * Moves the window to the top edge by updating the decor view's layout params once the view is
	 * attached.
	 */
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    View v = getWindow().getDecorView();
	    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
	    lp.gravity = Gravity.TOP;
	    lp.y = 0;
	    getWindowManager().updateViewLayout(v, lp);
	}

	/**
	 * Required by the interface; it does nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}

/*
 * Wraps the app's default SharedPreferences in static typed getters and setters whose fallback
 * default is the string resource named exactly like the key, and keeps a small text log in the
 * app's files directory. The constructor loads every preference XML's defaults, seeds extra keys,
 * then forces "outfield" off. List settings live as numbered keys key_1 to key_10; getKeyType and
 * setUnknownType let a caller update a setting from its key and a text value, converted to
 * whatever type is already stored. The log methods need an instance, because the service supplies
 * the files directory and the timestamps; getLog is static.
 */
package com.sylario.phs;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SettingManager {

	private TwiceTouchService service = null;
	/**
	 * With readAgain set to true, each XML is parsed on every construction, but setDefaultValues
	 * only fills keys that have no stored value, so user changes survive.
	 */
	public SettingManager(TwiceTouchService service){
		this.service=service;
		PreferenceManager.setDefaultValues(service, R.xml.listen_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.outfield_preferences,true );
		PreferenceManager.setDefaultValues(service, R.xml.general_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.alive_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.tracking_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.search_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.alarm_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.phs_preferences, true );
		PreferenceManager.setDefaultValues(service, R.xml.absence_preferences, true );
		
		// Keys that no preference XML declares are seeded from their string resources, so that
		// getAll(), getKeyType and the array helpers can see them. A stored value is left
		// untouched: the array slots are read back with their empty ones (size -1), so none shifts.
		Map<String, ?> keys =PreferenceManager.getDefaultSharedPreferences(service).getAll();
		// The key set was read once above, so each check sees the state before this seeding;
		// getBoolean falls back to the resource here because the key is absent.
		if(!keys.keySet().contains("block")) 		setBoolean("block", getBoolean("block",service), service);
		if(!keys.keySet().contains("activated")) 	setBoolean("activated", getBoolean("activated",service), service);
		if(!keys.keySet().contains("agreement")) 	setBoolean("agreement", getBoolean("agreement",service), service);
		if(!keys.keySet().contains("timezone")) 	setString("timezone", getString("timezone",service), service);
		if(!keys.keySet().contains("license")) 		setString("license", getString("license",service), service);
		if(!keys.keySet().contains("password")) 	setString("password", getString("password",service), service);
		if(!keys.keySet().contains("receive_number"))setInt("receive_number", getInt("receive_number",service), service);
		// setStringArray rewrites only numbered slots that are already stored, and stops at the
		// first missing one, so this call never creates new slots.
		if(!keys.keySet().contains("tracking_port"))setStringArray("tracking_port", getStringArray("tracking_port", -1,service), service);
		if(!keys.keySet().contains("send_port")) 	setStringArray("send_port", getStringArray("send_port",-1,service), service);
		if(!keys.keySet().contains("accept_number_sms")) setStringArray("accept_number_sms", getStringArray("accept_number_sms",-1,service), service);
		if(!keys.keySet().contains("company_beacon_code")) setString("company_beacon_code", getString("company_beacon_code",service), service);
		if(!keys.keySet().contains("custom_sms_alarm_standard")) setString("custom_sms_alarm_standard", getString("custom_sms_alarm_standard",service), service);
		if(!keys.keySet().contains("custom_sms_alarm_phs_nomov")) setString("custom_sms_alarm_phs_nomov", getString("custom_sms_alarm_phs_nomov",service), service);
		if(!keys.keySet().contains("custom_sms_alarm_absence")) setString("custom_sms_alarm_absence", getString("custom_sms_alarm_absence",service), service);
		if(!keys.keySet().contains("custom_sms_phs_start")) setString("custom_sms_phs_start", getString("custom_sms_phs_start",service), service);
		if(!keys.keySet().contains("custom_sms_phs_end")) setString("custom_sms_phs_end", getString("custom_sms_phs_end",service), service);
		
		//impedisco funzionamento fuori campo                  
        setBoolean("outfield", false, service);
	}
	
	
	/**
	 * The initial "null" is always overwritten. If no string resource matches the key,
	 * getIdentifier gives 0 and Context.getString throws Resources.NotFoundException, even when a
	 * value is stored.
	 */
	public static String getString(String key,Context context){//accesso agli SharedPreferences
		String s="null";
		s= PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(context.getResources().getIdentifier(key,"string", context.getPackageName())));
		return s;
	}
	public static boolean setString(String key,String value,Context context){//accesso agli SharedPreferences
		boolean b= false;

		b= PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();

		return b;
	}

	/**
	 * Reads an int, defaulting to the resource text parsed as a number. If the stored value is a
	 * String, SharedPreferences.getInt throws ClassCastException and the catch parses the stored
	 * text instead, e.g. stored "30" gives 30. Text that is not a number makes that second parse
	 * throw to the caller.
	 */
	public static int getInt(String key,Context context) {//accesso agli SharedPreferences
		int value=0;
		try {
			value= PreferenceManager.getDefaultSharedPreferences(context).getInt(key, Integer.parseInt(context.getString(context.getResources().getIdentifier(key,"string", context.getPackageName()))));
		}
		catch (Exception e) {//migrazione impostazioni vecchie
			value=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(context.getResources().getIdentifier(key,"string", context.getPackageName()))));
		}
		return value;
	}

	/**
	 * Returns the commit result; the catch stores the value as decimal text instead, the form the
	 * catch in getInt reads back.
	 */
	public static boolean setInt(String key,Integer value,Context context) {//accesso agli SharedPreferences
		boolean b=false;
		try {
			b=PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
		}
		catch (Exception e) {//migrazione impostazioni vecchie
			b=PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, ""+value).commit();
		}
		return b;
	}
	
	public static boolean getBoolean(String key,Context context){//accesso agli SharedPreferences
		boolean b=false;
		// The default is true only when the resource text is "true" in any letter case; any other
		// text gives false.
		b= PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, context.getString(context.getResources().getIdentifier(key,"string", context.getPackageName())).toLowerCase().equals("true"));
		return b;
	}
	public static boolean setBoolean(String key,Boolean value,Context context){//accesso agli SharedPreferences
		boolean b= false;

		b= PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();

		return b;
	}

	/**
	 * Collects slots key_1, key_2 and so on, up to ten, stopping at the first slot that is neither
	 * stored nor backed by a resource. Only values longer than nullsize are kept, so -1 keeps
	 * every slot and 0 drops empty ones. Example: slots "a", "" and then none give ["a",""] with
	 * -1 and ["a"] with 0. Dropped slots shift the later ones down.
	 */
	public static String[] getStringArray(String key,int nullsize,Context context){//accesso agli SharedPreferences
			
		Map<String, ?> keys =PreferenceManager.getDefaultSharedPreferences(context).getAll();
		List<String> values =new ArrayList<String>();
		for (int i=0; i<10;i++){
			String vkey=key+"_"+(i+1);
			if(keys.containsKey(vkey)|| context.getResources().getIdentifier(vkey,"string", context.getPackageName())!=0){
				String svalue= PreferenceManager.getDefaultSharedPreferences(context).getString(vkey, context.getString(context.getResources().getIdentifier(vkey,"string", context.getPackageName())));
				if(svalue.length()>nullsize){
					values.add(svalue);
				}
			}
			else{
				break;
			}
		}
		return values.toArray(new String[values.size()]);	
	}

	/**
	 * Walks the stored slots in order. Slot i gets values[i], or "0" once values runs out; values
	 * beyond the last stored slot are ignored. Example: three stored slots and values ["5"] give
	 * "5", "0", "0". Returns false at the first failed commit, otherwise true, including when no
	 * slot exists.
	 */
	public static boolean setStringArray(String key,String[] values,Context context){//accesso agli SharedPreferences
		boolean b= true;
		Map<String, ?> keys =PreferenceManager.getDefaultSharedPreferences(context).getAll();
		for (int i=0; i<10;i++){
			String vkey=key+"_"+(i+1);
			if(keys.containsKey(vkey)){
				if(i<values.length){
					b= setString(vkey, values[i], context);
				} else {
					b= setString(vkey, "0", context);
				}
				if(!b){return false;}
			}else{
				break;
			}
		}
		
		return b;	
	}

	/**
	 * Every line comes back ending in CRLF. A missing file or any read error gives "".
	 */
	public static String getLog(Context context) {
		String value="";
		try {
		  File file = new File(context.getFilesDir(), LogFilename);
		  BufferedReader br= new BufferedReader(new FileReader(file));
		  String line= "";
		  while ((line = br.readLine()) != null) {
             value=value+line+"\r\n";
           }
		  br.close();
		   } catch (Exception e) {
			  return "";
		  }

		return value;
	}
	/**
	 * Classifies a key by the runtime class of its stored value. A stored bare key takes
	 * precedence, and "array" is reported only when the bare key is absent and key_1 holds a
	 * String. Long, Float or Set values, and unknown keys, give "nothing".
	 */
	public static String getKeyType(String key,Context context) {
		Map<String, ?> keys =PreferenceManager.getDefaultSharedPreferences(context).getAll();
		if(keys.keySet().contains(key)){
			if(keys.get(key).getClass().equals(Boolean.class)){
				return "boolean";
			}
			else if (keys.get(key).getClass().equals(Integer.class)){
				return "integer";
			}
			else if (keys.get(key).getClass().equals(String.class)){
				return "string";
			}
		}
		else{
			if(keys.keySet().contains(key+"_1")){
				if(keys.get(key+"_1").getClass().equals(String.class)){
					return "array";
				}
			}
		}
		return "nothing";
	}
	/**
	 * Converts the text to the stored type and writes only if it differs from the current value.
	 * Returns true when the value is unchanged or the write committed, and false on a failed
	 * write, an unparsable integer or an unknown type. Example: an integer key holding 5 with
	 * value "5" returns true without writing; "abc" makes parseInt throw and returns false.
	 */
	public static boolean setUnknownType(String key,String value,Context context){
		String type=getKeyType(key,context);
		int i=0;
		boolean b=false;
		switch (type) {
		case "boolean" :
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// text is treated as false.
			if(getBoolean(key,context)!=Boolean.parseBoolean(value)){
				try {b= setBoolean(key, Boolean.parseBoolean(value), context);}catch(Exception e){b=false;}
				if(b){return true;}
				break ;
			}
			return true;
		case "integer" :
			int current=getInt(key,context);
			try {
				if(current!=Integer.parseInt(value)){
					b=setInt(key, Integer.parseInt(value), context);
					if(b){return true;}
					break ;
				}
			} catch (Exception e) {
				break ;
			}
			return true;
		case "string" :
			// The comparison ignores case, so "ABC" over a stored "abc" counts as equal and is not
			// written.
			if(!getString(key,context).equalsIgnoreCase(value)){
				b=setString(key, value, context);
				if(b){return true;}
				break ;
			}
			return true;
		case "array" :
			// The text is split on ';' and compared with the non-empty slots, since i is 0.
			// Example: "1;2" against slots "1","2","0" differs, because "0" is kept, so it writes
			// "1","2","0".
			String[] valueA=value.split(";");
			String[] array=getStringArray(key,i,context);
			if(!Arrays.equals(array, valueA)){
				b= setStringArray(key, value.split(";"), context);
				if(b){return true;}
				break ;
			}
			return true;
		default :
			return false;
		}
		return false;
	}
	

	/**
	 * Limit in bytes, since File.length() counts bytes.
	 */
	private static final int LogFileMaxDim = 10000;
	private static String LogFilename = "TwiceTouchLog.txt";
	/**
	 * Prefixes a timestamp and appends the entry. A CRLF goes before the entry only when the file
	 * already exists, so the file never ends in a line break. Errors are swallowed, so logging
	 * never reaches the caller.
	 */
	public void addToLog (String string) {
		File Filename = new File(service.getFilesDir(), LogFilename);
		try {
			String text = service.getTimeStringNow("dd/MM/yy HH:mm:ss") + " - " + string;
			if(!Filename.exists()){
				Filename.createNewFile();
			}else{
				text="\r\n"+text;
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(Filename,true)); 
			bw.write(text);
			bw.close();

			// Each logRotate call drops one line, so the oldest entries go first until the file is
			// at most 10000 bytes.
			while((Filename.length() > LogFileMaxDim)){
				logRotate();
			};
		} catch (Exception e) {
		}
	}
	// drops the first line of the log file
	private void logRotate() {
		try {
			File file = new File(service.getFilesDir(), LogFilename);
			BufferedReader br= new BufferedReader(new FileReader(file));
			String line= "", outline="";
			// This first read discards the oldest line.
			line = br.readLine();
			while ((line = br.readLine()) != null) {
				outline+=(outline.isEmpty() ? "" : "\r\n")+line;
			}
			br.close();
			// Rewrites the whole file instead of appending. Lines are separated by CRLF, and the last
			// one has none, since addToLog puts it before the next entry.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
			bw.write(outline);
			bw.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Returns the last line of the log, or "" when the file is empty, missing or unreadable.
	 */
	public String getLogLastRow() {
		String lastline="";
		try {
			File file = new File(service.getFilesDir(), LogFilename);
			BufferedReader br= new BufferedReader(new FileReader(file));
			String line= "";
			while (line!= null) {
				line=br.readLine();
				if(line!=null)	{lastline= line.toString();}
			}
			br.close();
		} catch (Exception e) {
		}
		return lastline;
	}
}

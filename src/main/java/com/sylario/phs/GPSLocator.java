package com.sylario.phs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class GPSLocator implements LocationListener {
    private static final String DEFAULT_TEMPLATE = " Tgps:_TGPS_ Fix:_LAT_,_LON_ Alt:_ALT_ Sp:_SPEED_ Qly:_QLY_ _GPS_EN_TCP_";
    private static final String VOID_LINK = "http://maps.google.com/?q=_LAT_,_LON_";
    private static int PHS_GPS_SECS = 3;
    private static final int GPS_MAX_SEARCH_SECS = 300;	//above this update interval, updates are paused between fixes
    private static final int NOTIFICATION_ID=1000;
    private static final String GPS_CHECK_TEMPLATE = "GpsEn:_GPS_EN_"; // GPS enabled flag appended to tracking messages

    private String from, messagecode;
    private boolean GPSShot, FirstGPS, inAlarm, notification_for_disabled, GPSPlusAlarm;
    private int timezone;
    private int updateIntervalTracking, updateIntervalShort, updateIntervalLong, updateInterval;
    private final TwiceTouchService tt;
    private Timer timer;
    // The looper serving the running search's updates; quit when they are removed, so its thread
    // ends. A search task made before the last removal (an older generation) starts no looper.
    private Looper searchLooper;
    private int searchGeneration=0;
    private String coordsPHS;
    private Location location=null;
    private LocationManager lm;
    private Chronometer chronometer;

    public GPSLocator(TwiceTouchService main){
        setCoordsPHS("");
        tt=main;
        timer=null;
        chronometer=new Chronometer();
        timezone=0;
        GPSShot=false;
        FirstGPS=true;
        inAlarm=false;
        notification_for_disabled=false;
        GPSPlusAlarm=false;
        updateIntervalTracking=0;
        updateIntervalShort=0;
        updateIntervalLong=0;
        updateInterval=0;
        lm = (LocationManager)tt.getSystemService(Context.LOCATION_SERVICE);
    }

    public String getMessage(){
        return getMessage(DEFAULT_TEMPLATE, null);
    }

    public String getMessage(String template, TimeZone timezone){
        if(template==null)
            template=DEFAULT_TEMPLATE;
        if(timezone==null)
            timezone=TimeZone.getTimeZone("UTC");
        String date, latitude, longitude, altitude, speed, quality;
        if(location!=null){
            DecimalFormat df = new DecimalFormat();
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // A '.' separator is forced so the coordinates read the same whatever the device
            // locale is.
            symbols.setDecimalSeparator('.');
            df.setMaximumFractionDigits(6);
            df.setDecimalFormatSymbols(symbols);
            latitude=df.format(location.getLatitude());
            longitude=df.format(location.getLongitude());
            altitude=Integer.toString((int)(location.getAltitude()));
            // m/s to km/h: 10 m/s gives 36.
            speed=Integer.toString((int)(location.getSpeed()*3.6));
            quality=Integer.toString((int)(location.getAccuracy()));
            if(location.getTime()>0){
                Date c=new Date();
                c.setTime(location.getTime());
                DateFormat ddf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ITALIAN);
                ddf.setTimeZone(timezone);
                date=ddf.format(c);
            }
            else
                date="N/A";
        }
        else{
            latitude="N/A";
            longitude="N/A";
            date="N/A";
            altitude="N/A";
            speed="N/A";
            quality="N/A";
        }
        String link="N/A";
        if(latitude.equals("N/A")||longitude.equals("N/A")) link="N/A";
        else link=VOID_LINK;
        // _LINK_ must be replaced first: the link itself holds _LAT_ and _LON_, which the later
        // replacements fill in.
        return template.replace("_LINK_", link).replace("_TGPS_", date).replace("_LAT_", latitude).replace("_LON_", longitude).replace("_ALT_", altitude).replace("_SPEED_", speed).replace("_QLY_", quality).replace("_QLYSMALL_", quality).replace("_DDCOORDS_", getDDCoords(location)).replace("_GPS_EN_TCP_", addGpsCheckToMessage()).replace("_GPS_EN_SMS_", getGpsCheckTextValue());
    }

    /**
     * Builds NMEA-style ddmm.mmmm,N,dddmm.mmmm,E. The hemisphere letters are always N and E; south
     * and west keep a leading minus instead.
     */
    private String getDDCoords(Location l){
        if(l==null)
            return ",,,,0,00,,,M,0.0,M,,0000";
        try {
            String temp=Location.convert(l.getLatitude(),Location.FORMAT_MINUTES);
            int i1=temp.indexOf(":");
            // Splits at ':' and at ',' in the converted minutes; if either is missing, substring
            // throws and the fallback string is returned.
            int i2=temp.indexOf(",");
            String lat_deg=temp.substring(0, i1);
            String lat_min=temp.substring(i1+1, i2);
            String lat_sec=temp.substring(i2+1, temp.length());
            String lat_m="";
            if(temp.startsWith("-")){
                lat_deg=lat_deg.substring(1, lat_deg.length());
                lat_m="-";
            }
            while(lat_deg.length()<2)
                lat_deg="0"+lat_deg;
            while(lat_min.length()<2)
                lat_min="0"+lat_min;
            // Fraction truncated or zero-padded to 4 digits: "45:30,12345" gives "4530.1234,N,",
            // and longitude "9:5,5" gives "00905.5000,E".
            if(lat_sec.length()>4)
                lat_sec=lat_sec.substring(0, 4);
            else
                while(lat_sec.length()<4)
                    lat_sec=lat_sec+"0";
            lat_min+="."+lat_sec;
            String latitude=lat_m+lat_deg+lat_min+",N,";
            temp=Location.convert(l.getLongitude(),Location.FORMAT_MINUTES);
            int i3=temp.indexOf(":");
            i2=temp.indexOf(",");
            String long_deg=temp.substring(0, i3);
            String long_min=temp.substring(i3+1, i2);
            String long_sec=temp.substring(i2+1, temp.length());
            String long_m="";
            if(temp.startsWith("-")){
                long_deg=long_deg.substring(1, long_deg.length());
                long_m="-";
            }
            while(long_deg.length()<3)
                long_deg="0"+long_deg;
            while(long_min.length()<2)
                long_min="0"+long_min;
            if(long_sec.length()>4)
                long_sec=long_sec.substring(0, 4);
            else
                while(long_sec.length()<4)
                    long_sec=long_sec+"0";
            long_min+="."+long_sec;
            String longitude=long_m+long_deg+long_min+",E";
            return latitude+longitude;
        }
        catch (Exception e) {
            return ",,,,0,00,,,M,0.0,M,,0000";
        }
    }

    public synchronized Location location(){
        return location;
    }

    public synchronized void setCoordsPHS(String c){
        coordsPHS=c;
    }

    private synchronized String getCoordsPHS(){
        return coordsPHS;
    }

    public void startAlarm(){
        if(inAlarm) return;
        inAlarm=true;
        // While in alarm the send interval joins the tracking one and the long interval is
        // ignored; the search always restarts so a fresh fix comes quickly.
        updateIntervalShort=SettingManager.getInt("send_secs", tt.getApplicationContext());
        int newV=getMin(new int[] {updateIntervalShort, updateIntervalTracking});
        stopSearch();
        updateInterval=newV;
        startSearch();
    }

    public void stopAlarm(){
        if(!inAlarm) return;
        inAlarm=false;
        updateIntervalShort=0;
        int newV=getMin(new int[] {updateIntervalTracking, updateIntervalLong});
        // Restart only when the effective interval changes, so a running search is not
        // interrupted.
        if(newV==updateInterval)return;
        stopSearch();
        updateInterval=newV;
        startSearch();
    }

    public void stop(){
        stopSearch();
        inAlarm=false;
        updateIntervalShort=0;
        updateIntervalLong=0;
        updateIntervalTracking=0;
        updateInterval=0;
    }

    public void setTracking(int i){
        if(i<0)i=0;
        updateIntervalTracking=i;
        int newV=getMin(new int[] {updateIntervalShort, updateIntervalLong, updateIntervalTracking});
        if(newV==updateInterval)return;
        stopSearch();
        updateInterval=newV;
        startSearch();
    }

    public void setUpdateIntervalLong(int i, boolean find_coords){
        if(i<0)i=0;
        updateIntervalLong=i;
        int newV=getMin(new int[] {updateIntervalShort, updateIntervalLong, updateIntervalTracking});
        // find_coords forces a restart for a fresh fix even when the interval is unchanged.
        if(newV==updateInterval && !find_coords) return;
        stopSearch();
        updateInterval=newV;
        startSearch();
    }

    /**
     * Smallest positive value; zeros mean "off". {0, 30, 10} gives 10, and all zeros give 0, which
     * stops searching.
     */
    private int getMin(int[] v){
        if(v.length<=0)return 0;
        int r=-1;
        for(int i=0;i<v.length;i++)
            if(v[i]>0)
                if(r==-1 || r>v[i])
                    r=v[i];
        if(r<0) r=0;
        return r;
    }

    public void SendGPS(String code, String tmp_from){
        // Before the first fix the request is kept and answered from setMessageCoords. A one-off
        // 60 s search is started only when no periodic search is running; with interval 0,
        // nextPosition then removes the updates.
        if(FirstGPS){
            messagecode=code;
            from=tmp_from;
            GPSShot=true;
            if(updateInterval==0)
                getLocation(60);
        }
        else
            tt.sendTrackingMessage(code, tmp_from);
    }

    public void SendGPSPlusAlarm(){
        if(!inAlarm) return;
        stopSearch();
        // The flag makes the next fix also send the alarm SMS when SMS mode is on.
        GPSPlusAlarm=true;
        startSearch();
    }

    private void startSearch(){
        if(updateInterval>0){
            try{tt.setTextCoords(tt.getString(R.string.gpssearch));}
            catch (Exception e) {}
            String ts=SettingManager.getString("timezone",tt.getApplicationContext());
            // The setting holds the whole-hour offset such as "+2"; an unparsable value falls back
            // to 0.
            if (ts.startsWith("+")) ts = ts.substring(1);
            try{ timezone=Integer.parseInt(ts); }
            catch (Exception e) { timezone=0; }
            getLocation(updateInterval);
        }
    }

    private void stopSearch(){
        quitSearchLooper();
        try{lm.removeUpdates(this);}
        catch (SecurityException ex) {}
        chronometer.stop();
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        try{
            String cd=tt.getTextCoords();
            // The "searching" text becomes "no coords" only if it is still showing, so displayed
            // coordinates stay.
            if(cd.equals(tt.getString(R.string.gpssearch)))
                tt.setTextCoords(tt.getString(R.string.gpsnocoords));
        }
        catch (Exception e) {}
    }

    // Called before the updates are removed: a task that registered under the old generation has
    // its updates removed next, and a later one sees the new generation and registers none.
    private synchronized void quitSearchLooper(){
        searchGeneration++;
        if(searchLooper!=null)searchLooper.quit();
        searchLooper=null;
    }

    private void getLocation(int sec){
        quitSearchLooper();
        try{lm.removeUpdates(this);}
        catch (SecurityException ex) {}
        chronometer.stop();
        if(timer!=null) timer.cancel();
        timer = new Timer();
        // Starts the search at once on the timer thread; sec is the minimum interval between
        // updates passed to requestLocationUpdates.
        GPSTimerTask gpsTimerTask = new GPSTimerTask(this, LocationManager.GPS_PROVIDER, sec);
        timer.schedule(gpsTimerTask, 0);
    }

    private void nextPosition(int sec){
        chronometer.stop();
        if(timer!=null) timer.cancel();
        timer = null;
        if(updateInterval<=0){
            quitSearchLooper();
            try{lm.removeUpdates(this);}
            catch (SecurityException ex) {}
            chronometer.stop();
            return;
        }
        // In external PHS mode the string is polled every PHS_GPS_SECS, whatever updateInterval
        // is, because each poll schedules the next one.
        if(SettingManager.getBoolean("phs_on", tt.getApplicationContext()) && SettingManager.getString("phs_type", tt.getApplicationContext()).equals("ext")){
            timer = new Timer();
            GPSTimerTask gpsTimerTask = new GPSTimerTask(this, LocationManager.GPS_PROVIDER, updateInterval);
            timer.schedule(gpsTimerTask, PHS_GPS_SECS*1000);
            return;
        }
        // Long intervals stop the receiver between fixes and search again later, taking off the
        // time the last fix took: interval 600 s with a 40 s fix means the next search starts in
        // 560 s. Shorter intervals leave the continuous updates running.
        if(updateInterval>GPS_MAX_SEARCH_SECS && updateInterval-sec>1){
            quitSearchLooper();
            try{lm.removeUpdates(this);}
            catch (SecurityException ex) {}
            timer = new Timer();
            GPSTimerTask gpsTimerTask = new GPSTimerTask(this, LocationManager.GPS_PROVIDER, updateInterval);
            timer.schedule(gpsTimerTask, (updateInterval-sec)*1000);
        }
    }

    private void setMessageCoords(Location loc){
        int s=chronometer.stop();
        // Runs before the null check, so the next search is scheduled even when no fix came.
        nextPosition(s);//timer started to get next position
        if(loc==null){
            TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_no_coords));
            // A pending request is answered even without a fix, so the sender never waits for
            // ever.
            if(GPSShot){
                TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_tracking_response_nocoords));
                tt.sendTrackingMessage(messagecode, from);
                GPSShot=false;
            }
            return;
        }
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(6);
        try{
            int v_tmp1=(int)(loc.getAltitude());
            // Altitude is capped at 9999 m and speed at 99 m/s to keep the display fields short.
            int alt=(v_tmp1>=10000)?9999:v_tmp1;
            v_tmp1=(int)(loc.getSpeed());
            int sp=(v_tmp1>=100)?99:v_tmp1;
            String lat=df.format(loc.getLatitude());
            String lon=df.format(loc.getLongitude());
            // The accuracy is cut to whole metres.
            String qly=(Float.isNaN(loc.getAccuracy()))?" ":String.valueOf((int)(loc.getAccuracy()));
            Date c=new Date();
            long t_tmp1=timezone;
            // Whole-hour offset in ms: timezone 2 adds 7,200,000 ms to the fix time.
            t_tmp1=t_tmp1*1000*3600;
            c.setTime(loc.getTime()+t_tmp1);
            DateFormat ddf=new SimpleDateFormat("dd/MM/yy HH:mm:ss",Locale.ITALIAN);
            // The offset is added above, so the time is shown from UTC.
            ddf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time="";
            if(loc.getTime()>0)
                time=ddf.format(c);
            String coords = tt.getString(R.string.latitude)+": "+lat+"\n"+tt.getString(R.string.longitude)+": "+lon+"\n"+tt.getString(R.string.altitude)+": "+alt+" m"+"\n"+tt.getString(R.string.speed)+": "+sp+" m/s\n"+tt.getString(R.string.accuracy)+": "+qly+" m\n"+tt.getString(R.string.time)+": "+time;
            try{tt.setTextCoords(coords);}
            catch (Exception e) {}
            location=loc;
            TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_new_coords)+" ("+loc.getLatitude()+"; "+loc.getLongitude()+")");
            // After the first fix, SendGPS replies at once instead of waiting for a new fix.
            FirstGPS=false;
            if(GPSPlusAlarm && SettingManager.getBoolean("send_mode_sms", tt.getApplicationContext()))
                tt.sms.sendAlarmSMS(true, false, tt.getEventAlarmTag(), -1);
            GPSPlusAlarm=false;
            //sendTrackingMessage from messagecode and from cmds
            if(GPSShot){
                TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_tracking_response_coords));
                tt.sendTrackingMessage(messagecode, from);
                GPSShot=false;
            }
        }
        catch (Exception e) {}
    }

    public void notificationForDisabled(boolean b){
        notification_for_disabled=b;
    }

    private void notification(){
        int icon = R.drawable.icontwicetouchwhite;
        String soundUri = "android.resource://" + tt.getPackageName() +"/"+R.raw.vibration;
        long[] vibrate = { 0, 500, 200, 500 };
        long when = System.currentTimeMillis();
        CharSequence appname=tt.getText(R.string.app_name);
        CharSequence off=tt.getText(R.string.gpsoff);
        String title=appname+": "+off;
        final NotificationCompat.Builder b=new NotificationCompat.Builder(tt.getApplicationContext(), "twicetouch_channel");
        Notification notification = b
            .setSmallIcon(icon)
            .setVibrate(vibrate)
            .setTicker(title)
            .setContentTitle(appname)
            .setContentText(off)
            .setSound(Uri.parse(soundUri))
            .build();
        NotificationManager notificationManager;
        try{
            notificationManager = (NotificationManager)tt.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        catch (Exception e) {}
    }

    //implementation of LocationListener
    public void onLocationChanged(Location location){
        setMessageCoords(location);
    }

    public void onProviderDisabled(String provider){
        // Answers any pending request without coordinates and schedules the next search.
        setMessageCoords(null);
        try{
            tt.setTextCoords(tt.getString(R.string.gpsoff));
            tt.setTextNotes(tt.getString(R.string.gpsoff));
        }
        catch (Exception e) {}
        if(notification_for_disabled)
            notification();
    }

    public void onProviderEnabled (String provider){
        NotificationManager notificationManager;
        notificationManager = (NotificationManager)tt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the "GPS off" notification posted when the provider was disabled.
        notificationManager.cancel(NOTIFICATION_ID);
        if(updateInterval>0){
            try{
                String cd=tt.getTextCoords();
                if(cd.equals(tt.getString(R.string.gpssearch)))
                    tt.setTextCoords(tt.getString(R.string.gpsnocoords));
            }
            catch (Exception e) {}
        }
    }

    public void onStatusChanged (String provider, int status, Bundle extras){
        switch(status){
            case LocationProvider.OUT_OF_SERVICE:
                try{
                    tt.setTextCoords(tt.getString(R.string.gpsoutofservice));
                    tt.setTextNotes(tt.getString(R.string.gpsoutofservice));
                }
                catch (Exception e) {}
                TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_no_gps));
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                try{
                    String cd=tt.getTextCoords();
                    // "Unavailable" is shown only over an off or out-of-service message, not over
                    // coordinates.
                    if(cd.equals(tt.getString(R.string.gpsoff)) || cd.equals(tt.getString(R.string.gpsoutofservice))) {
                        tt.setTextCoords(tt.getString(R.string.gpsunavailable));
                        TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_no_gps));
                    }
                }
                catch (Exception e) {}
                break;
            default:
        }
    }

    /**
     * Expects exactly 24 chars: lat degrees 0-1, lat minutes 2-8, N/S at 10, lon degrees 12-14,
     * lon minutes 15-21, E/W at 23. Strings with M or X are rejected. Degrees "45" with minutes
     * "30.0000" give 45.5; S and W make the value negative.
     */
    private Location parseCoordsPHS(String c){
        if(c!=null && !c.contains("M") && !c.contains("X")){
            if(c.length()!=24) return null;
            if(!c.substring(10,11).equals("N") && !c.substring(10,11).equals("S")) return null;
            if(!c.substring(23,24).equals("E") && !c.substring(23,24).equals("W")) return null;
            Location loc=new Location("PHS");
            Double lat_deg=Double.parseDouble(c.substring(0,2));
            Double lat_min=Double.parseDouble(c.substring(2,9));
            Double lon_deg=Double.parseDouble(c.substring(12,15));
            Double lon_min=Double.parseDouble(c.substring(15,22));
            loc.setLatitude((lat_deg+lat_min/60)*(c.substring(10,11).equals("S")?-1:1));
            loc.setLongitude((lon_deg+lon_min/60)*(c.substring(23,24).equals("W")?-1:1));
            Date cal=new Date();
            // The fix time is the real time, as a GPS fix's is; setMessageCoords adds the offset
            // when showing it.
            loc.setTime(cal.getTime());
            loc.setAltitude(0);
            loc.setSpeed(0);
            loc.setAccuracy(0);
            return loc;
        }
        return null;
    }

    //Check if GPS is enabled from LocationManager
    public static Boolean isGPSEnabled(Context context) {
        if (context != null){
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return null;
    }

    // GPS enabled flag for the tracking message, empty if unknown
    private String addGpsCheckToMessage(){
        String checkMsg = "";
        Boolean bIsEnabled = isGPSEnabled(tt);
        if ( bIsEnabled != null )
        {
            if ( bIsEnabled != false )
                checkMsg = GPS_CHECK_TEMPLATE.replace("_GPS_EN_", "1");
            else
                checkMsg = GPS_CHECK_TEMPLATE.replace("_GPS_EN_", "0");
        }

        return checkMsg;
    }

    // Readable GPS enabled state for SMS messages, "N/A" if unknown
    private String getGpsCheckTextValue(){
        String sReturnValue = "N/A";
        Boolean bIsEnabled = isGPSEnabled(tt);
        if ( bIsEnabled != null )
        {
            sReturnValue = (bIsEnabled ? tt.getString(R.string.gps_enabled_true) : tt.getString(R.string.gps_enabled_false));
        }

        return sReturnValue;
    }

    private class GPSTimerTask extends TimerTask {
        private String provider = LocationManager.GPS_PROVIDER;
        private GPSLocator listener;
        private int gps_search_seconds = 0;
        private int generation = searchGeneration;
        public GPSTimerTask(GPSLocator _listener, String _provider, int _gps_search_seconds)
        {
            listener = _listener;
            provider = _provider;
            gps_search_seconds = _gps_search_seconds;
        }
        /**
         * In external PHS mode no search is made: the last string from setCoordsPHS is parsed and
         * delivered as a fix, or as null when it does not parse, and nextPosition then schedules
         * the next poll.
         */
        public void run() {
            // Measures the time to the fix; setMessageCoords stops it and nextPosition subtracts
            // it from the next wait.
            chronometer.start();
            if(SettingManager.getBoolean("phs_on", tt.getApplicationContext()) && SettingManager.getString("phs_type", tt.getApplicationContext()).equals("ext")){
                onLocationChanged(parseCoordsPHS(getCoordsPHS()));
                return;
            }
            if(gps_search_seconds<=0)return;
            // requestLocationUpdates delivers callbacks through the calling thread's Looper, so
            // this timer thread gets one, and Looper.loop then blocks it while it serves the
            // listener, until removing the updates quits it.
            Looper.prepare();
            synchronized(listener){
                if(generation!=searchGeneration) return;
                searchLooper=Looper.myLooper();
                try{lm.requestLocationUpdates(provider, gps_search_seconds*1000, 0, listener);}
                catch(SecurityException ex){}
            }
            Looper.loop();
        }
    }

    // used to keep track of how long it takes to receive GPS from LocationManager
    private class Chronometer {
        /**
         * Counts whole seconds with a 1 s fixed-rate timer; stop returns the count since the last
         * start.
         */
        private Timer timer = new Timer();
        private int counter_secs = 0;

        public void start()
        {
            if(timer!=null) timer.cancel();
            timer = new Timer();
            counter_secs = 0;
            TimerTask timerTask = new TimerTask(){
                public void run(){
                    counter_secs++;
                }
            };
            timer.scheduleAtFixedRate(timerTask, 1000, 1000);
        }

        public int stop()
        {
            if(timer!=null) timer.cancel();
            timer = null;
            return counter_secs;
        }
    }
}

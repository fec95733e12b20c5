/*
 * Wraps one SharedPreferences object: load copies every key into fields, setters change only those
 * fields, and store writes them all back in one commit. The constructor loads the saved values and
 * then subscribes to GPS and network location updates. Each fix overwrites latitude and longitude
 * and commits just those two keys through storeGPS. The history is a fixed ten-slot array saved as
 * keys history0 to history9, and addHistoryObject saves every field each time it adds an entry.
 */
package com.quavedor.securedoc.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps settings, the last known location and a ten-entry history in SharedPreferences, and
 * listens for location updates from the moment it is built until stopLocationUpdates.
 */
public class Persistent {

     private int DEFAULT_VALUE = 0;
     private int firstTime = DEFAULT_VALUE ;
     private boolean login = false ;
     private String user;
     private String pass;
     /**
      * Ten slots kept as keys history0 to history9; an empty string marks a free slot.
      */
     private String[] queue = new String[10] ;
     private SharedPreferences settings = null;

//  Setting Propriedades Section
    private boolean sound = true ;

    private boolean vibration = true;

    private String latitude;
    private String longitude;


    private String urlToView = "";

    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * load runs before the location requests, so a fix can only overwrite coordinates that have
     * already been read.
     */
    public Persistent(SharedPreferences Settings,Context c) {
        settings = Settings;

        load();

        // If location permission is missing, the SecurityException ends this block without notice,
        // and a failure on the GPS request also skips the network request.
        try {

            locationListener = new MyLocationListener();
            locationManager = (LocationManager)
                    c.getSystemService(Context.LOCATION_SERVICE);
             // A minimum time and distance of 0 deliver every update the provider produces.
             locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        }
        catch (SecurityException e){}
   }

    /**
     * Ends the location updates that the constructor asked for.
     */
    public void stopLocationUpdates(){
        locationManager.removeUpdates(locationListener);
    }

   public void load(){

       // The value is 0 until store has run once, because store always writes 1.
       firstTime = settings.getInt("FIRST_TIME", DEFAULT_VALUE);

       urlToView = settings.getString("URL_TO_VIEW", "");

       sound = settings.getBoolean("SOUND",true);

       vibration = settings.getBoolean("VIBRATION", true);

       // Coordinates are kept as strings and read as "0" when never saved.
       latitude = settings.getString("LATITUDE", "0");

       longitude = settings.getString("LONGITUDE", "0");

       // Missing keys load as "", so after load every slot holds a string.
       for (int i = 0; i < queue.length; i++)
           queue[i] = settings.getString("history"+i, "");



   }

    public void store(){

        SharedPreferences.Editor editor = settings.edit();

        // FIRST_TIME is written as 1 whatever the firstTime field holds.
        editor.putInt("FIRST_TIME",1) ;

        editor.putString("URL_TO_VIEW", urlToView) ;

        editor.putBoolean("SOUND", sound) ;

        editor.putBoolean("VIBRATION", vibration) ;

        editor.putString("LATITUDE", latitude) ;

        editor.putString("LONGITUDE", longitude) ;

        for (int i = 0; i < queue.length; i++)

        editor.putString("history"+i, queue[i].toString());

        // commit writes synchronously on the calling thread.
        editor.commit() ;
    }

    /**
     * Only the coordinates are saved, so other fields changed in memory stay unsaved until store
     * runs.
     */
    public void storeGPS(){

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("LATITUDE", latitude) ;

        editor.putString("LONGITUDE", longitude) ;

        editor.commit() ;
    }


    /**
     * The array itself is returned, so a caller's changes to it are saved by the next store.
     */
    public String[] getHistoryQueue(){

            return queue;
    }

    /**
     * The entry goes into the first free slot; with slots 0 to 2 filled, it lands in slot 3. When
     * all ten are full, slot 0 is dropped, slots 1 to 9 move down to 0 to 8, and the entry goes
     * into slot 9. Duplicates are added again.
     */
    public void addHistoryObject(String o)
    {
        int i;
        boolean inserted = false;
        for( i = 0; i<queue.length ; i++ )
            if (queue[i] == null || queue[i].equalsIgnoreCase("") )
            {
                queue[i] = o;
                inserted = true;
                store();

                break;
            }

         if (!inserted)
         {
             for (i=0;i<queue.length-1 ; i++)
                queue[i]=queue[i+1];

             queue[9] = o;
             store();
         }

        for( i = 0; i<queue.length ; i++ )
        {
        }
    }


    public void setUrlToView(String url){
        urlToView = url ;
    }

    public String getUrlToView(){
        return urlToView ;
    }


    public void setFirstTime(int first_time){
        firstTime = first_time ;
    }

    public int getFirstTime(){
        return firstTime ;
    }


    public boolean getSound(){

        return sound ;
    }

    public boolean getVibration(){

        return vibration ;
    }


    public void setSound(boolean s){

        sound = s;
    }

    public void setVibration(boolean v){

        vibration = v;
    }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    /**
     * Callbacks arrive on the looper of the thread that built this Persistent.
     */
    class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Each fix is written to preferences right away.
            latitude=String.valueOf(location.getLatitude());
            longitude=String.valueOf(location.getLongitude());
            storeGPS();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

}

/*
 * Keeps an in-memory map of bike-sharing stations, refreshed by a background thread, and hands out
 * sorted and filtered views of it. The single instance from getInstance starts StationUpdater,
 * which every 10 seconds decides whether to request a full station list (when the map is empty) or
 * a status-only update through TurinBikeService.sendRequest, passing itself as callback. The
 * callbacks setStations and updateStations fill or refresh the map, widen the bounding box, store
 * a JSON data source in Preferences and broadcast either a refresh or a network-error intent. The
 * stations map is also the lock that guards these steps and the distance updates made by
 * onPositionUpdate. Selected station, place and route are kept here for other components.
 */
package it.torino.bike.engine;

import android.content.Context;
import android.content.Intent;

import it.torino.bike.interfaces.PositionHandler;
import it.torino.bike.interfaces.StationRequestHandler;
import it.torino.bike.objects.Position;
import it.torino.bike.objects.Station;
import it.torino.bike.util.Log;
import it.torino.bike.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class StationManager implements PositionHandler {
	private static final String LABEL = StationManager.class.getSimpleName();
	private static StationManager innerInstance = null;

	/**
	 * Sentinels meaning no station or place is selected; they are the initial values of currentId
	 * and currentPlace.
	 */
	public static final String NO_STATION = null;
	public static final int NO_PLACE = -1;

	private Context context = null;
	/**
	 * Loop condition of StationUpdater.run; set once in the constructor.
	 */
	private volatile boolean isRunning = false;
	
	//list of all stations
	private volatile HashMap<String, Station> stations = null;
	
	//list of stations whose status passes the filter
	private volatile Vector<Station> allStations = null;
	
	//list of stations with status 0
	private volatile Vector<Station> workingStations = null;
	
	/**
	 * Background thread that fetches and refreshes the stations map.
	 */
	private StationUpdater stationUpdater = null;
	
	/**
	 * Minimums start at the largest latitude and longitude so the first station lowers them,
	 * maximums start at 0 and grow; the bounds only widen, even when the map is cleared.
	 */
	private double minLatitude  =  90;
	private double minLongitude = 180;
	private double maxLatitude  =   0;
	private double maxLongitude =   0;
	
	/**
	 * Selection and route state written and read by other components; volatile so values set on
	 * one thread are seen by others.
	 */
	private volatile String currentId = NO_STATION;
	private volatile int currentPlace = NO_PLACE;
	
	private volatile String   currentRouteSummary= null;
	private volatile String[] currentRouteInstructions = null;
	private volatile Position[] currentRoutePoints = null;

	private boolean stationView = false;

	
	
	/**
	 * The updater thread starts at construction, so the first getInstance call already begins
	 * fetching stations.
	 */
	private StationManager(Context _context){
		context = _context;
		isRunning = true;
		stations  = new HashMap<String, Station>();
		stationUpdater = new StationUpdater(context);
		stationUpdater.start();
		Log.d(LABEL, LABEL + " created");
	}
	
	
	public static StationManager getInstance(Context context) {
		if (innerInstance == null)
			innerInstance = new StationManager (context);
		return innerInstance;
	}

		/**
		 * Rebuilds both lists from the map under its lock by insertion sort: each station goes
		 * before the first element it compares to as less or equal (proximity, name) or greater or
		 * equal (bikes, empty places, latitude). With distances 300 and 100 already placed as
		 * [100,300], a station at 200 stops at index 1, giving [100,200,300]. Stations with status
		 * at most stationFilter go to allStations; only those with STATUS_IN_SERVICE go to
		 * workingStations. Both fields are replaced, so getLastStationList sees this result
		 * afterwards.
		 */
		public Vector<Station> getStationList(int orderMode, boolean full) {
		Station station = null;
		int i = 0;
		int stationFilter = 0x4; 
		synchronized (stations) {
			Iterator<Station> iterator = stations.values().iterator();
			allStations     = new Vector<Station>();
			workingStations = new Vector<Station>();
			switch(orderMode) {
				case Preferences.ORDER_MODE_PROXIMITY:
					while(iterator.hasNext()) {
						station = iterator.next();
						if(station.status<=stationFilter) {
							for(i=0; i<allStations.size(); i++) {
								if(station.distance <= allStations.elementAt(i).distance)
									break;
							}
							allStations.insertElementAt(station, i);
						}
						if(station.status==Station.STATUS_IN_SERVICE) {
							for(i=0; i<workingStations.size(); i++) {
								if(station.distance <= workingStations.elementAt(i).distance)
									break;
							}
							workingStations.insertElementAt(station, i);
						}
					}
					break;
					
				case Preferences.ORDER_MODE_BIKES:
					while(iterator.hasNext()) {
						station = iterator.next();
						if(station.status<=stationFilter) {
							for(i=0; i<allStations.size(); i++) {
								if(station.bikes >= allStations.elementAt(i).bikes)
									break;
							}
							allStations.insertElementAt(station, i);
						}
						if(station.status==Station.STATUS_IN_SERVICE) {
							for(i=0; i<workingStations.size(); i++) {
								if(station.bikes >= workingStations.elementAt(i).bikes)
									break;
							}
							workingStations.insertElementAt(station, i);
						}
					}
					break;
					
				case Preferences.ORDER_MODE_PLACES:
					while(iterator.hasNext()) {
						station = iterator.next();
						if(station.status<=stationFilter) {
							for(i=0; i<allStations.size(); i++) {
								if(station.empty >= allStations.elementAt(i).empty)
									break;
								}
							allStations.insertElementAt(station, i);
						}
						if(station.status==Station.STATUS_IN_SERVICE) {
							for(i=0; i<workingStations.size(); i++) {
								if(station.empty >= workingStations.elementAt(i).empty)
									break;
								}
							workingStations.insertElementAt(station, i);
						}
					}
					break;
					
				case Preferences.ORDER_MODE_ALPHABETIC:
					while(iterator.hasNext()) {
						station = iterator.next();
						if(station.status<=stationFilter) {
							for(i=0; i<allStations.size(); i++) {
								if(station.name.compareTo(allStations.elementAt(i).name)<=0)
									break;
								}
							allStations.insertElementAt(station, i);
						}
						if(station.status==Station.STATUS_IN_SERVICE) {
							for(i=0; i<workingStations.size(); i++) {
								if(station.name.compareTo(workingStations.elementAt(i).name)<=0)
									break;
								}
							workingStations.insertElementAt(station, i);
						}
					}
					break;
					
				case Preferences.ORDER_MODE_NE2SW:
					while(iterator.hasNext()) {
						station = iterator.next();
						if(station.status<=stationFilter) {
							for(i=0; i<allStations.size(); i++) {
								if(station.latitude >= allStations.elementAt(i).latitude)
									break;
								}
							allStations.insertElementAt(station, i);
						}
						if(station.status==Station.STATUS_IN_SERVICE) {
							for(i=0; i<workingStations.size(); i++) {
								if(station.latitude >= workingStations.elementAt(i).latitude)
									break;
							}
							workingStations.insertElementAt(station, i);
						}
					}
					break;
				
			}
		}
		
		
		return full?allStations:workingStations;
	}

		/**
		 * Returns the lists built by the last getStationList call without sorting again; both are
		 * null until that first call.
		 */
		public Vector<Station> getLastStationList(boolean full) {

			return full?allStations:workingStations;
		}
	
	/**
	 * Emptying the map makes the updater's next pass take the full-list branch, and manualTrigger
	 * skips the interval wait; until the reply arrives getStation returns null.
	 */
	public void updateStationList() {
		stationUpdater.manualTrigger = true;
		synchronized (stations) {
			stations.clear();
		}
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	/**
	 * Returns null for an id not in the map; reads without taking the map's lock.
	 */
	public Station getStation(String id) {
		return stations.get(id);
	}

	
	public void setStationView(boolean fromMap) {
		this.stationView = fromMap;
	}
	
	public boolean getStationView() { return stationView; }


	/**
	 * Polls in a loop and receives the request replies through the StationRequestHandler
	 * callbacks.
	 */
	private class StationUpdater extends Thread implements StationRequestHandler {
		private Context context = null;
		private Preferences preferences = null;
		
		/**
		 * Starting at -1 makes the elapsed-time check pass on the first pass.
		 */
		private long lastUpdateTimestamp = -1;
		
		/**
		 * Volatile because updateStationList sets it from another thread; cleared after each
		 * request is sent.
		 */
		public volatile boolean manualTrigger = false;

		public StationUpdater(Context context) {
			this.context     = context;
			preferences = Preferences.getInstance(context);
		}
		
		/**
		 * With an empty map, a full request is sent once the interval has passed or on a manual
		 * trigger, whatever the update mode; with stations loaded, a status-only request is sent
		 * only in auto mode after the interval, or on a manual trigger. A 60 second interval means
		 * 60000 ms since the last request. The timestamp is recorded even when no city is set and
		 * nothing is sent, and the 10 second sleep means a trigger may wait up to that long.
		 */
		public void run() {
			while (isRunning) {
				if (Preferences.getInstance(context).canGetList()) {
					synchronized(stations) {
						boolean update = false;
						if(stations.size() == 0) {
							if(System.currentTimeMillis()-lastUpdateTimestamp > Util.sec2msec(preferences.getUpdateInterval()))
								update = true;
							
							if(manualTrigger)
								update = true;
	
							if(update) {
								Log.d(LABEL, "looking up for stations...");
								String cityId = Preferences.getInstance(context).get(Preferences.CITY_ID);
								if(cityId != null) {
									
									TurinBikeService.sendRequest(context, "ElencoStazioniPerComuneJSON",
												   							this);
								}
								lastUpdateTimestamp = System.currentTimeMillis();
								manualTrigger = false;
							}
						} else {
							if((preferences.getUpdateMode() == Preferences.UPDATE_MODE_AUTO) &&
									(System.currentTimeMillis()-lastUpdateTimestamp > Util.sec2msec(preferences.getUpdateInterval())))
								update = true;
							
							if(manualTrigger)
								update = true;
	
							if(update) {
								Log.d(LABEL, "updating stations...");
								TurinBikeService.sendRequest(context, 
															 "ElencoStazioniSemplicePerComuneJSON",
															 this);
								lastUpdateTimestamp = System.currentTimeMillis();
								manualTrigger = false;
							}
						}
					}
				}
				
				Util.Sleep(10000);
			}
		}

		/**
		 * Each station gets its distance from the best known position if there is one, then is
		 * stored by id, replacing any station with the same id, and widens the bounding box. A
		 * null array means the request failed and only the network-error broadcast is sent.
		 */
		public void setStations(Station[] _stations) {
			if(_stations != null) {
				Position currentPosition = PositionManager.getInstance(context).getBestPosition();
				synchronized (stations) {
					for(int i=0; i<_stations.length; i++) {
						if(currentPosition != null)
							_stations[i].checkDistance(currentPosition);
						stations.put(_stations[i].id, _stations[i]);
						minLatitude  = Math.min(minLatitude,  _stations[i].latitude);
						minLongitude = Math.min(minLongitude, _stations[i].longitude);
						maxLatitude  = Math.max(maxLatitude,  _stations[i].latitude);
						maxLongitude = Math.max(maxLongitude, _stations[i].longitude);
					}
					createMixareDataSource(_stations, context);

				}
				context.sendBroadcast(new Intent("it.torino.bike.ACTION_STATION_REFRESH"));
			} else {
				context.sendBroadcast(new Intent("it.torino.bike.ACTION_NETWORK_ERROR"));
			}
		}

		/**
		 * Builds the JSON text by concatenation: every entry ends with "},\n", and the substring
		 * drops those last two characters before closing the array, so two stations give
		 * num_results 2 and no trailing comma. Nothing is built for an empty array, and the text
		 * is saved only when every station has a name; exceptions are logged and nothing is saved.
		 */
		private void createMixareDataSource(Station[] stations, Context context) {
			Log.d(LABEL, "createMixareDataSource Stations lenght "+stations.length);
			boolean foundError = false;
			if(stations.length==0) {
				Log.d(LABEL, "Stations lenght 0");
				return;
			}
			try {
		      String contentFile = "{\n" +
		      		"\"status\": \"OK\",\n" +
		      		"\"num_results\": "+stations.length+",\n" +
		      		"\"results\": [\n";
		      for(int s=0;s<stations.length;s++){
		    	  
		    	  if(stations[s].name==null) {
		    		  foundError = true;
		    	  }
		    	  String title = stations[s].name;
		    	  contentFile+=
		    		 "{\n" +
		    		 "\"id\": \""+stations[s].id+"\",\n" +
		    		 "\"lat\": \""+stations[s].latitude+"\",\n" +
		    		 "\"lng\": \""+stations[s].longitude+"\",\n" +
		    		 "\"elevation\": \"0\",\n" +
		    		 "\"title\": \""+title+"\",\n" +
		    		 "\"distance\": \""+stations[s].distance+"\",\n" +
		    		 "\"has_detail_page\": \"0\",\n" +
		    		 "\"webpage\": \"\"" +
		    		 "},\n";
		      }
		    contentFile= contentFile.substring(0, contentFile.length()-2)+"]\n}";
		    if(!foundError )
		    	 Preferences.getInstance(context).set(Preferences.MIXARE_DATASOURCE,contentFile);
		      
			} catch (Exception ex) {
				Log.e(LABEL, ex.getMessage(), ex);
			}
		      
		      
		}
		
		/**
		 * Required by StationRequestHandler; route and key replies are ignored here.
		 */
		public void setPath(String summary, String[] instructions, Position[] points) {

		}
		
		public void setKey(String key, String value) {

		}
		


		/**
		 * Only merges into stations already in the map: an id not present makes the lookup return
		 * null, the update throws and the exception is swallowed, so status updates never add
		 * stations. The data source is then rebuilt from the received array.
		 */
		public void updateStations(Station[] _stations) {
			
			if(_stations != null) {
				synchronized (stations) {
					for(int i=0; i<_stations.length; i++) {
							try {stations.get(_stations[i].id).update(_stations[i]);} catch (Exception e) {}
						}
					}
				context.sendBroadcast(new Intent("it.torino.bike.ACTION_STATION_REFRESH"));
			} else {
				context.sendBroadcast(new Intent("it.torino.bike.ACTION_NETWORK_ERROR"));
			}
			
			if(_stations != null)
				createMixareDataSource(_stations, context);

		}
	}

	/**
	 * Recomputes every station's distance; the sorted lists change only on the next getStationList
	 * call.
	 */
	@Override
	public void onPositionUpdate(Position newPosition, boolean accurate) {
		synchronized (stations) {
			Iterator<String> iterator = stations.keySet().iterator();
			while(iterator.hasNext()) {
				stations.get(iterator.next()).checkDistance(newPosition);
			}
		}
	}


	/**
	 * These setters and getters only store and return values; no method of this class reads them.
	 */
	public void setCurrentStation(String newId) {
		currentId = newId;
	}

	public String getCurrentStation() {
		return currentId;
	}

	public void setCurrentPlace(int newPlace) {
		currentPlace = newPlace;
	}
	
	public int getCurrentPlace() {
		return currentPlace;
	}

	public void setCurrentRouteSummary(String newRouteSummary) {
		currentRouteSummary = newRouteSummary;
	}

	public String getCurrentRouteSummary() {
		return currentRouteSummary;
	}

	public void setCurrentRouteInstructions(String[] newRouteInstructions) {
		currentRouteInstructions = newRouteInstructions;
	}

	public String[] getCurrentRouteInstructions() {
		return currentRouteInstructions;
	}

	public void setCurrentRoutePoints(Position[] newRoutePoints) {
		currentRoutePoints = newRoutePoints;
	}

	public Position[] getCurrentRoutePoints() {
		return currentRoutePoints;
	}

}

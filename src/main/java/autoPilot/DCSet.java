package autoPilot;

import java.util.ArrayList;
import java.util.HashMap;

public class DCSet {
	
	/**
	 * A list of allowable DC instances
	 */
	public ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
	
	/**
	 * A hash map of the DC so they can be compared quickly with
	 * DC values also in a hashmap
	 */
	public HashMap<String, String> DCHashMap =  new HashMap<String, String>();
	
	
	/**
	 * Make a String key for a hash map out of 
	 * time, command and value of each DC
	 */
	public void makeHashMap(){
		// Rebuilt from scratch so removed DCs do not linger. The key is time, command and values
		// concatenated. If two DCs share a key, the later one's ids win.
		DCHashMap = new HashMap<String, String>();
		if (DClist.size() > 0){
			for (int i = 0; i < DClist.size(); i++){
				DCFactory dc = DClist.get(i);
				DCHashMap.put(
						dc.time + dc.command + dc.values,
						dc.ids);
			}	
		}
	}
}

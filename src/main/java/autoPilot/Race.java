package autoPilot;

/** One race of the server's race list */
public class Race {
	public int race_id;
	public String name;

	public Race(int race_id, String name) {
		this.race_id = race_id;
		this.name = name;
	}
}
